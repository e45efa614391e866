/*
 * Robolectric tests of the About, Legal and Help screens. About and Legal are checked through the
 * texts their visible views show and through their buttons. About's reset button reopens the ad
 * consent dialog, whose answer is stored as two preference flags, "is changed" and "personal"; "is
 * changed" depends on the status the consent library already holds. Help is checked through its
 * WebView: the shipped page it loads, how its client handles the English link, outside links and a
 * link that no app can open, and the up arrow.
 */
package jp.elvirex.android.music.bendingtrainer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    private inline fun <reified T : Activity> start(): T = Robolectric.buildActivity(T::class.java).setup().get()

    /** The texts of the TextViews (not buttons) the screen shows. */
    private fun shownTexts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, so the walk stops there.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        // Buttons are TextViews too, so they are left out and only labels remain.
        view is TextView && view !is Button -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun ActivityAbout.chooseConsent(button: Int) {
        // Reopens the consent dialog, answers it, then runs the posted work that stores the
        // answer.
        click(R.id.about_reset_eae_button)
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * A flag that was never written reads as false.
     */
    private fun consentPreference(key: String) = preferences().getBoolean("key of admob consent status $key", false)

    @Test
    fun aboutShowsVersion_opensLegal_resetConsentStoresChoice_closes() {
        val about = start<ActivityAbout>()
        val texts = shownTexts(about.window.decorView)
        assertTrue(texts.contains("Bending Trainer"))
        assertEquals(" 1.0", about.findViewById<TextView>(R.id.about_version).text.toString())
        assertEquals(" 1", about.findViewById<TextView>(R.id.about_build).text.toString())
        about.click(R.id.about_licenses_button)
        assertEquals(ActivityLegal::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
        val reset = about.findViewById<Button>(R.id.about_reset_eae_button)
        // The reset button must be usable: enabled, fully opaque and on screen.
        assertTrue(reset.isEnabled && reset.alpha == 1f && reset.isShown)
        about.chooseConsent(AlertDialog.BUTTON_POSITIVE)
        // Choosing personalised with no earlier status counts as a change.
        assertTrue(consentPreference("is changed"))
        assertTrue(consentPreference("personal"))
        about.click(R.id.about_close_button)
        assertTrue(about.isFinishing)
    }

    @Test
    fun sameConsentAgainIsNoChange_nonPersonalisedIsNotPersonal() {
        // Presets the consent library's status before the screen starts, so the first positive
        // answer matches it.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED)
        val about = start<ActivityAbout>()
        about.chooseConsent(AlertDialog.BUTTON_POSITIVE)
        // Repeating the held status is no change, yet personal is still stored.
        assertFalse(consentPreference("is changed"))
        assertTrue(consentPreference("personal"))
        about.chooseConsent(AlertDialog.BUTTON_NEGATIVE)
        // Switching to non-personalised is a change and clears personal.
        assertTrue(consentPreference("is changed"))
        assertFalse(consentPreference("personal"))
    }

    @Test
    fun legalShowsNotes_closes() {
        val legal = start<ActivityLegal>()
        assertTrue(shownTexts(legal.window.decorView).any { it.contains("Pure Data and libpd") })
        legal.click(R.id.legal_close_button)
        assertTrue(legal.isFinishing)
    }

    @Test
    fun helpTitleUpArrow_loadsShippedPage_linksGoWhereTheyShould() {
        val help = start<ActivityHelp>()
        assertEquals("Help", help.supportActionBar!!.title.toString())
        // The action bar must show the up arrow.
        assertTrue(help.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val webView = help.findViewById<WebView>(R.id.wvHelp)
        val url = help.getString(R.string.url_help)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // Reads the shipped page from assets and takes its first href as the English link.
        val page = help.assets.open(url.removePrefix("file:///android_asset/")).reader().readText()
        // The relative href is resolved against the folder of the page's URL.
        val english = url.substringBeforeLast('/') + "/" + Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]

        val client = shadowOf(webView).webViewClient
        // True means the client handled the link itself, here by loading the English page into the
        // same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, english))
        assertEquals(help.getString(R.string.url_help_english), shadowOf(webView).lastLoadedUrl)
        // Opening the asset proves the English page ships; a missing file throws.
        help.assets.open(help.getString(R.string.url_help_english).removePrefix("file:///android_asset/")).close()
        // Outside links leave the app: web and store links through ACTION_VIEW, mail links through
        // ACTION_SENDTO, each carrying the link as data.
        mapOf("https://www.example.org/" to Intent.ACTION_VIEW, "market://details?id=x" to Intent.ACTION_VIEW,
            "mailto:help@example.org" to Intent.ACTION_SENDTO).forEach { (link, action) ->
            client.shouldOverrideUrlLoading(webView, link)
            val intent = shadowOf(help).nextStartedActivity
            assertEquals(action, intent.action)
            assertEquals(Uri.parse(link), intent.data)
        }
        // With activity checking on, an intent that nothing resolves throws; the client must
        // absorb it, still report the link as handled and keep the screen open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app handles a link
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.org"))
        assertFalse(help.isFinishing)

        // The up arrow finishes the screen.
        shadowOf(help).clickMenuItem(android.R.id.home)
        assertTrue(help.isFinishing)
    }
}
