/*
 * Robolectric tests of the main screen, each starting ActivityMain through startMain and then
 * following one path. The paths are bottom-navigation tabs and titles, Pd patch unpacking and
 * audio start when RECORD_AUDIO is granted, the denial dialog leading to the app's settings page,
 * the options menu, the ad consent dialog and ad request, and the metronome stop on pause and
 * stop. The private helpers reach into the activity for the current tab fragment, the ad view and
 * an animation's final alpha. Pd traffic is read back with pdMessages, and preferences are read
 * and written directly to set up or check state.
 */
package jp.elvirex.android.music.bendingtrainer

import android.Manifest
import android.app.AlertDialog as PlainAlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import jp.elvirex.android.music.bendingtrainer.ui.bending.BendingFragment
import jp.elvirex.android.music.bendingtrainer.ui.half.HalfFragment
import jp.elvirex.android.music.bendingtrainer.ui.keyboard.KeyboardFragment
import jp.elvirex.android.music.bendingtrainer.ui.over.OverFragment
import jp.elvirex.android.music.bendingtrainer.ui.tuner.TunerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.puredata.android.io.PdAudio
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {

    /**
     * The shown tab is the nav host's primary navigation fragment; the !! fails the test when
     * navigation has not set one.
     */
    private fun ActivityMain.tab(): Fragment =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    /**
     * The ad view is read from a private field by reflection, so renaming admobmAdView in
     * ActivityMain makes this helper throw NoSuchFieldException.
     */
    private fun ActivityMain.adView(): AdView =
        ActivityMain::class.java.getDeclaredField("admobmAdView").apply { isAccessible = true }.get(this) as AdView

    /** The alpha an animation leaves its view at, kept after the end. */
    private fun Animation.endAlpha(): Float {
        // Only an animation that keeps its transformation after ending leaves the view at this
        // alpha, so the check guards what the returned value means.
        assertTrue(fillAfter)
        val t = Transformation()
        // With the start at 0, sampling at duration + 1 lands just past the end and yields the
        // final values; a 300 ms fade, for example, is sampled at 301 ms.
        startTime = 0
        getTransformation(duration + 1, t)
        return t.alpha
    }

    private fun chooseConsent(button: Int) {
        // Clicks a button of the newest dialog, then runs the posted work that the choice
        // triggers, such as the ad request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bendingTabFirst_eachItemShowsItsTabAndTitle() {
        val activity = startMain().get()
        assertTrue(activity.tab() is BendingFragment)
        assertEquals("Bending", activity.supportActionBar!!.title.toString())
        // Visits every tab and ends on Bending again, so the last step also checks going back to
        // the first tab.
        mapOf(
            R.id.navigation_over to (OverFragment::class.java to "Over"),
            R.id.navigation_half to (HalfFragment::class.java to "Half-valved"),
            R.id.navigation_tuner to (TunerFragment::class.java to "Tuner"),
            R.id.navigation_keyboard to (KeyboardFragment::class.java to "Keyboard"),
            R.id.navigation_bending to (BendingFragment::class.java to "Bending")
        ).forEach { (item, expected) ->
            activity.showTab(item)
            assertEquals(expected.first, activity.tab().javaClass)
            assertEquals(expected.second, activity.supportActionBar!!.title.toString())
            // requireView throws if the fragment has no view; isShown also needs it attached and
            // visible.
            assertTrue(activity.tab().requireView().isShown)
        }
    }

    @Test
    fun granted_patchUnpackedAndOpened_audioRuns_tabsGetDispatcher() {
        val activity = startMain().get()
        val patch = File(activity.filesDir, "bending_trainer/bending_trainer.pd")
        assertTrue(patch.isFile)
        // The message must name the absolute path of the file unpacked into filesDir.
        assertTrue(pdMessages().contains("openPatch " + patch.absolutePath))
        assertTrue(PdAudio.isRunning())
        // Both tabs get a dispatcher only on the granted path; the denial test below expects null.
        assertNotNull(activity.passPdUiDispatcherToBendingFragment())
        assertNotNull(activity.passPdUiDispatcherToKeyboardFragment())
    }

    @Test
    fun denied_dialogOpensAppDetailsSettings() {
        val activity = startMain(granted = false).get()
        // Without a grant, the activity asks for exactly one permission, the microphone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Answers with the request code the activity used, as the system would.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(activity.passPdUiDispatcherToBendingFragment())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Microphone not allowed",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Bending Trainer listens"))
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // Drops the activities started so far, so the next one read is the one started by the
        // positive button.
        shadowOf(activity).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data is "package:" plus this app's package name, which addresses the app's own
        // details page.
        assertEquals(Uri.parse("package:" + activity.packageName), intent.data)
    }

    @Test
    fun optionsMenuOpensAboutAndHelp() {
        val activity = startMain().get()
        // The action bar is a Toolbar here, so its menu is read straight off the view.
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        assertEquals("About", menu.findItem(R.id.menuOptionAbout).title.toString())
        assertEquals("Help", menu.findItem(R.id.menuOptionHelp).title.toString())
        menu.performIdentifierAction(R.id.menuOptionAbout, 0)
        assertEquals(ActivityAbout::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.menuOptionHelp, 0)
        assertEquals(ActivityHelp::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun consentFormThenNpaAd_failedLoadShowsDummy_changedConsentAppliedOnResume() {
        val controller = startMain()
        val activity = controller.get()
        // The consent dialog is up on first start, and no ad has been requested before a choice is
        // made.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(activity.adView().lastAdRequest)
        chooseConsent(PlainAlertDialog.BUTTON_NEGATIVE)
        // The negative choice adds an AdMob network extras bundle with npa set to "1".
        assertEquals("1", activity.adView().lastAdRequest.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        // The test's ad load fails, so the dummy image fades in to full alpha while the ad view
        // fades out to zero.
        val dummy = activity.findViewById<ImageView>(R.id.main_dummy_ad_image)
        assertTrue(dummy.isShown)
        assertEquals(1f, dummy.animation.endAlpha())
        assertEquals(0f, activity.adView().animation.endAlpha())

        // Stores what a consent change on the About screen stores: the change flag and personal =
        // true.
        preferences().edit().putBoolean("key of admob consent status is changed", true)
            .putBoolean("key of admob consent status personal", true).commit()
        // The pause and resume must pick up the flag: the new request carries no extras bundle,
        // and the flag is reset to false.
        controller.pause().resume()
        assertNull(activity.adView().lastAdRequest.getNetworkExtrasBundle(AdMobAdapter::class.java))
        assertFalse(preferences().getBoolean("key of admob consent status is changed", true))
    }

    @Test
    fun stopSendsMetronomeStop_storesNotPlaying_stopsAudio() {
        val controller = startMain()
        // Marks the metronome as playing, as ActivityMetronome does on play, so that stopping has
        // something to turn off.
        preferences().edit().putBoolean("metronome is playing", true).commit()
        assertTrue(PdAudio.isRunning())
        controller.pause().stop()
        // The stop must be the last message sent to Pd.
        assertEquals("metronome_stop: bang", pdMessages().last())
        assertFalse(preferences().getBoolean("metronome is playing", true))
        assertFalse(PdAudio.isRunning())
    }
}
