/*
 * Hosts a bottom-navigation app whose five top-level screens share one Pure Data audio engine and
 * a banner ad area. On creation it checks the record-audio permission, and the patch is unpacked,
 * opened and played only after that permission is granted. onStart retries the load if needed and
 * restarts audio each time the activity becomes visible, onStop stops the metronome and audio, and
 * onDestroy releases libpd. The PdUiDispatcher created in loadPd is handed to every fragment
 * through the listener methods, so fragments get null until loading has started. Ads follow a
 * separate path: initAdMob builds the views and animations, adMobConsent picks personalized or
 * non-personalized requests, and loadAdMob asks for a banner whose listener swaps between the real
 * ad and a dummy image.
 */
package jp.elvirex.android.music.bendingtrainer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File
import java.io.IOException
import java.net.URL

import jp.elvirex.android.music.bendingtrainer.ui.bending.BendingFragmentListener
import jp.elvirex.android.music.bendingtrainer.ui.half.HalfFragmentListener
import jp.elvirex.android.music.bendingtrainer.ui.keyboard.KeyboardFragmentListener
import jp.elvirex.android.music.bendingtrainer.ui.over.OverFragmentListener
import jp.elvirex.android.music.bendingtrainer.ui.tuner.TunerFragmentListener

import org.puredata.android.io.AudioParameters
import org.puredata.android.io.PdAudio
import org.puredata.android.utils.PdUiDispatcher
import org.puredata.core.PdBase
import org.puredata.core.utils.IoUtils

/**
 * Each of the five fragment listener interfaces is satisfied by returning the same _dispatcher
 * field, so every screen talks to one patch.
 */
class ActivityMain : AppCompatActivity(),
    BendingFragmentListener, OverFragmentListener,
    HalfFragmentListener, TunerFragmentListener,
    KeyboardFragmentListener {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this request; the two sites
     * only need to agree on the value.
     */
    private val PERMISSIONS_REQUEST_RECORD_AUDIO = 9001

    /**
     * Set early in loadPd, before extraction, so it can be non-null even when the patch failed to
     * open; a later loadPd call replaces it with a new instance.
     */
    private var _dispatcher: PdUiDispatcher? = null

    // pd patch loaded?
    private var isLoadPd = false

    /**
     * The same two animation instances are reused for whichever banner enters or leaves; being
     * lateinit, they must not be touched before initAdMob runs.
     */
    private lateinit var adBannerDisplay : Animation
    private lateinit var adBannerDismiss: Animation
    private lateinit var ivDummyBanner: ImageView
    private lateinit var adViewContainer : FrameLayout
    /**
     * Built in code rather than inflated, and attached to adViewContainer only after its first
     * successful load.
     */
    private lateinit var admobmAdView : AdView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display from sleeping while this window is visible.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // Needs the layout set above, so setContentView must come first.
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(R.id.navigation_bending,
                R.id.navigation_over, R.id.navigation_half,
                R.id.navigation_tuner, R.id.navigation_keyboard))

        // Because all five destinations are top level, none of them shows an up arrow in the
        // action bar.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)


        // check the permission for recording audio,
        // which Android requires after Android 6 (Marshmallow),
        // then setup the PdAudio engine and the patch
        if (! isPermissions()){
            // We have no permission to record an audio
            // request a permission
            requestPermissions()
        } else {
            // We have a permission!
            loadPd()
        }

        // initAdMob has to run before adMobConsent, because the consent callbacks call loadAdMob,
        // which uses the lateinit admobmAdView.
        initAdMob()
        adMobConsent()
    }

    override fun onStart() {
        super.onStart()

        // On a normal launch loadPd already ran in onCreate, so only audio starts here; if the
        // permission was granted in system settings while the activity was stopped, this is where
        // the patch first loads.
        if (isPermissions()) {
            if (!isLoadPd) {
                loadPd()
            }
            // Pairs with stopAudioGlue in onStop, so audio runs only while the activity is
            // visible.
            startAudioGlue()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the banner only when the consent-changed flag in preferences is set.
        reloadAdsByConsentstatus()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // assert metronome stop before an activity is terminated
        sendPdStart(false)
        // sendPdStart also stores false for the playing flag, so the saved state agrees with the
        // stopped metronome.
        stopAudioGlue()
    }

    override fun onDestroy() {
        // Tears down in reverse order of setup: dispatcher, then audio, then the Pd core, before
        // the activity itself is destroyed.
        releasePd()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuOptionAbout -> {
                // Built from applicationContext but started from this activity, so the new screen
                // joins the current task.
                val intent = Intent(applicationContext, ActivityAbout::class.java)
                startActivity(intent)
            }
            R.id.menuOptionHelp -> {
                val intent = Intent(applicationContext, ActivityHelp::class.java)
                startActivity(intent)
            }

            else -> {
            }
        }
        // The when block does not consume the event, so the superclass decides the return value
        // for every item.
        return super.onOptionsItemSelected(item)
    }

    private fun isPermissions(): Boolean {
        // Below API 23 permissions are granted at install time, so the check is true without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions() {
        val permissions = listOf(Manifest.permission.RECORD_AUDIO)
        // Does not block: onCreate carries on and the answer arrives later in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSIONS_REQUEST_RECORD_AUDIO)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            // An interrupted request delivers empty arrays, hence the size check; index 0 is
            // RECORD_AUDIO because it is the only permission requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission is granted.
                loadPd()
                // onStart already ran without permission, so audio has to be started here.
                startAudioGlue()
            } else {
                // permission is denied
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.alert_dialog_title_no_permission_record_audio)
                builder.setMessage(R.string.alert_dialog_message_no_permission_record_audio)
                builder.setPositiveButton(R.string.label_open_settings){ _, _ ->
                    val packageUri = Uri.parse("package:" + applicationContext.packageName)
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        packageUri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                builder.setNegativeButton(R.string.label_close){ _, _ ->
                    // do nothing here
                }
                builder.show()
            }
        }
    }

    private fun loadPd() {
        try {
            // One input channel, two output channels and eight Pd ticks per buffer; with Pd's
            // 64-sample block that is 512 frames, about 11.6 ms at 44100 Hz, and the last argument
            // restarts audio if it was already running.
            PdAudio.initAudio(AudioParameters.suggestSampleRate(), 1, 2, 8, true)

            // start a UI dispatcher
            _dispatcher = PdUiDispatcher()
            // The receiver is registered before the patch opens, so messages sent while it loads
            // reach the dispatcher.
            PdBase.setReceiver(_dispatcher)

            val patchDir  = filesDir

            // Lets the patch find compiled externals packaged with the app's native libraries.
            PdBase.addToSearchPath(applicationInfo.nativeLibraryDir)
            // Unzips on every load with overwrite on, so the files in filesDir always match the
            // raw resource; the path below assumes the zip holds a bending_trainer folder.
            IoUtils.extractZipResource(resources.openRawResource(R.raw.bending_trainer), patchDir, true)
            PdBase.openPatch(File(patchDir, "bending_trainer/bending_trainer.pd").absolutePath)

            // every thing is done successfully
            isLoadPd = true

        } catch (e: IOException) {
            // On failure isLoadPd stays false, so the next onStart tries loadPd again.
            Log.e("libpd", "IOException: " + e.toString());
        }
    }

    private fun startAudioGlue() {
        // onStart and the permission callback can both reach this, so the running check keeps
        // audio from being started twice.
        if (!PdAudio.isRunning()) {
            PdAudio.startAudio(this)
        }
    }

    private fun stopAudioGlue() {
        // Guarded the same way, so onStop is harmless when audio never started.
        if (PdAudio.isRunning()) {
            PdAudio.stopAudio()
        }
    }

    private fun releasePd() {
        // Safe call because the dispatcher is null when loadPd never ran.
        _dispatcher?.release()
        PdAudio.release()
        PdBase.release()
    }

    private fun sendPdStart(v: Boolean) {
        // These receiver names have to match the ones used inside the patch.
        if (v) PdBase.sendBang("metronome_start")
        else PdBase.sendBang("metronome_stop")

        // The file name and key are plain strings that any reader of this flag must repeat
        // exactly; commit writes synchronously, so the value is stored before onStop returns.
        getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)?.let {
            val editor = it.edit()
            editor?.putBoolean("metronome is playing", v)
            editor?.commit()
        }
    }


    //
    // interface for passing the pd dispatcher to fragments
    //
    override fun passPdUiDispatcherToBendingFragment(): PdUiDispatcher? {
        // The five pass methods return the same instance, or null before loadPd has run.
        return _dispatcher
    }

    override fun passPdUiDispatcherToOverFragment(): PdUiDispatcher? {
        return _dispatcher
    }


    override fun passPdUiDispatcherToHalfFragment(): PdUiDispatcher? {
        return _dispatcher
    }

    override fun passPdUiDispatcherToTunerFragment(): PdUiDispatcher? {
        return _dispatcher
    }
    override fun passPdUiDispatcherToKeyboardFragment(): PdUiDispatcher? {
        return _dispatcher
    }



    // ad banner animation
    private fun showDummyAdBanners() {
        // The dummy image slides in while the real ad slides out; showAdMobAdBanners does the
        // reverse with the same two animations.
        ivDummyBanner.startAnimation(adBannerDisplay)
        admobmAdView.startAnimation(adBannerDismiss)
    }

    private fun showAdMobAdBanners() {
        ivDummyBanner.startAnimation(adBannerDismiss)
        admobmAdView.startAnimation(adBannerDisplay)
    }

    private fun adMobConsent() {
        val consentInformation = ConsentInformation.getInstance(this)

        val publisherIds = arrayOf("pub-0000000000000000")
        // The answer arrives asynchronously in one of the two callbacks below.
        consentInformation.requestConsentInfoUpdate(
            publisherIds,
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                    // User's consent status successfully updated.
                    if (consentInformation.isRequestLocationInEeaOrUnknown) {
                        // EEA users
                        when (consentStatus) {

                            ConsentStatus.PERSONALIZED -> {
                                loadAdMob(true)
                            }
                            ConsentStatus.NON_PERSONALIZED -> {
                                loadAdMob(false)
                            }
                            ConsentStatus.UNKNOWN -> {
                                showAdMobConsentForm()
                            }
                            else -> {}
                        }
                    } else {
                        // Non-EEA users
                        loadAdMob(true)
                    }
                }

                // Nothing is loaded on this path; the only other route to an ad is the preference
                // check in onResume.
                override fun onFailedToUpdateConsentInfo(reason: String) {
                    // User's consent status failed to update.
                    Log.e("AdMob", "ActivityMain: onFailedToUpdateConsentInfo() reason: " + reason)
                }
            })

    }

    private fun showAdMobConsentForm() {
        // Declared before the builder so the listener can refer to it; by the time
        // onConsentFormLoaded fires after load(), form has been assigned.
        var form: ConsentForm? = null

        val privacyUrl = URL("https://consent.example/a/en/")

        form = ConsentForm.Builder(this, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    // Consent form loaded successfully.
                    form?.show()
                }

                override fun onConsentFormOpened() {
                    // Consent form was displayed.
                    // nothing to do

                }

                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus?,
                    userPrefersAdFree: Boolean?
                ) {
                    // If the form closes with any other status, including null or UNKNOWN, no ad
                    // is requested.
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> {

                            loadAdMob(true)
                        }
                        ConsentStatus.NON_PERSONALIZED -> {
                            loadAdMob(false)
                        }
                        else -> {}
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                    super.onConsentFormError(errorDescription)
                    Log.e(
                        "AdMob",
                        "AdMob: onConsentFormError() reason: " + errorDescription
                    )
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
        // Loading is asynchronous; the form is shown from onConsentFormLoaded.
        form?.load()
    }

    private fun reloadAdsByConsentstatus() {
        val preferences = getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)

        // Works as a one-shot: for example, a stored changed flag of true with personal false
        // sends a non-personalized request, then the flag is reset to false so later resumes skip
        // the reload.
        if (preferences.getBoolean("key of admob consent status is changed", false)) {
            val isPersonalized = preferences.getBoolean("key of admob consent status personal", false)
            loadAdMob(isPersonalized)

            val editor = preferences.edit()
            editor.putBoolean("key of admob consent status is changed", false)
            editor.commit()
        }
    }


    private fun initAdMob() {

        val context = this

        adBannerDisplay = AnimationUtils.loadAnimation(context, R.anim.ad_banner_display_animation)
        adBannerDismiss = AnimationUtils.loadAnimation(context, R.anim.ad_banner_dismiss_animation)

        ivDummyBanner = findViewById<ImageView>(R.id.main_dummy_ad_image)
        adViewContainer = findViewById<FrameLayout>(R.id.main_ad_view_container)


        // The empty completion callback means nothing waits for initialization before loadAdMob
        // runs.
        MobileAds.initialize(context) {}

        admobmAdView = AdView(context)
        admobmAdView.adUnitId ="ca-app-pub-0000000000000000/0000000000"

        admobmAdView.adListener = (object: AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (admobmAdView.parent == null) adViewContainer.addView(admobmAdView)
                showAdMobAdBanners()
            }

            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                // Code to be executed when an ad fails to load request.
                admobmAdView.alpha = 0f
                adViewContainer.removeAllViews()
                showDummyAdBanners()
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        })
    }


    private fun loadAdMob(isPersonalized: Boolean) {
        // non-personalized requests carry the "npa" extra
        var adRequest: AdRequest?
        if (isPersonalized) {
            adRequest = AdRequest.Builder().build()
        } else {
            val extras = Bundle()
            // The extras are attached to AdMobAdapter, so only that network receives the "npa"
            // value of "1".
            extras.putString("npa", "1")

            adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        }

        // request
        admobmAdView.adSize = AdSize.BANNER
        // The outcome is reported to the listener set in initAdMob, which shows either the ad or
        // the dummy banner.
        admobmAdView.loadAd(adRequest)
    }
}
