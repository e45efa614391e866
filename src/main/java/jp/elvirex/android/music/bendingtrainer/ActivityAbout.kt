/*
 * Shows the app's version name and build number, and offers buttons that open the legal notes,
 * reopen the AdMob consent form, or close the screen. The consent reset button starts disabled and
 * invisible; an asynchronous consent-info request reveals it only when the request location is in
 * the EEA or unknown, and stores the status returned at that moment. Reopening the form loads it
 * asynchronously, shows it once loaded, and on close saves two flags to private preferences:
 * whether the choice differs from the stored status, and whether it is personalized. One click
 * listener class handles all three buttons by view id.
 */
package jp.elvirex.android.music.bendingtrainer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

import java.net.URL

/**
 * This "Activity" shows the version information.
 * And it has buttons to view license / to view and revoke the AdMob consents.
 *
 */
class ActivityAbout() : AppCompatActivity() {

    /**
     * Kept as a field because the asynchronous consent callback enables it after onCreate has
     * returned.
     */
    private lateinit var btResetGDPR: Button
    /**
     * Holds the consent status received when the reset button was enabled; stays null if the
     * location is outside the EEA or the request fails.
     */
    var status: ConsentStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_about)

        var tvVersion = findViewById<TextView>(R.id.about_version)
        var tvBuild = findViewById<TextView>(R.id.about_build)
        var btLicense = findViewById<Button>(R.id.about_licenses_button)
        btResetGDPR = findViewById<Button>(R.id.about_reset_eae_button)
        var btClose = findViewById<Button>(R.id.about_close_button)

        // 画面に表示する Version の文字列を作成する
        try {
            // The version name and version code come from the package info; each gets a leading
            // space so it reads apart from the label next to it.
            var pkgInfo = this.getPackageManager().getPackageInfo(opPackageName, PackageManager.GET_META_DATA)
            val versionName = " " + pkgInfo.versionName
            val versionCode = " " + pkgInfo.versionCode
            tvVersion.text = versionName
            tvBuild.text = versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            tvVersion.text = ""
            tvBuild.text = "0"
        }

        btLicense.setOnClickListener(buttonClickListner())

        // The reset button stays hidden until the user is known to be in the EEA (or unknown)
        btResetGDPR.isEnabled = false
        // Alpha 0 keeps the button's space in the layout while making it invisible, so the layout
        // does not shift when it appears.
        btResetGDPR.alpha = 0.0F
        adMobConsent()
        btClose.setOnClickListener(buttonClickListner())
    }

    /**
     * get AdMob consent status and set buttonResetGDPR enabled
     */
    private fun adMobConsent() {

        val consentInformation = ConsentInformation.getInstance(this)

        val publisherIds = arrayOf("pub-XXXXXXXXXXXXXXXX")

        // The request completes asynchronously; until a callback arrives, the reset button stays
        // disabled and invisible.
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // User's consent status successfully updated.

                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    // Storing the status here lets onConsentFormClosed tell whether the user's new
                    // choice differs from the one in force before the form opened.
                    status = consentStatus
                    btResetGDPR.isEnabled = true
                    btResetGDPR.alpha = 1.0F
                    btResetGDPR.setOnClickListener(buttonClickListner())
                }
            }

            // On failure, the reset button is never revealed and status stays null.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                // User's consent status failed to update.
                Log.e("AdMob", "ActivityAbout: onFailedToUpdateConsentInfo() reason: " + errorDescription)
            }
        })
    }

    private fun showAdMobConsentForm() {

        val url = URL("https://www.developer.example/bendingtrainer/a/en/")
        // Declared nullable before the builder runs so the listener's onConsentFormLoaded can
        // refer to the form; it calls show() only after load() has finished.
        var form: ConsentForm? = null
        form = ConsentForm.Builder(this, url)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        form?.show()
                    }

                    override fun onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // For example, if status was PERSONALIZED and the user picks NON_PERSONALIZED,
                    // both saved flags are false; picking PERSONALIZED again saves false and true.
                    override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                        // Consent form was closed.
                        setPreference(status != consentStatus, consentStatus == ConsentStatus.PERSONALIZED)
                    }

                    override fun onConsentFormError(errorDescription: String) {
                        // Consent form error.

                        super.onConsentFormError(errorDescription)
                        Log.e("AdMob", "ActivityAbout: AdMob onConsentFormError() reason: " + errorDescription)
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()

        form?.load()
    }

    private fun setPreference(isStatusChanged: Boolean, isPersonalized: Boolean) {
        val prefs = getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)

        val editor = prefs.edit()
        editor.putBoolean("key of admob consent status is changed", isStatusChanged)
        editor.putBoolean("key of admob consent status personal", isPersonalized)
        // commit() writes synchronously, so the flags are on disk before this method returns.
        editor.commit()
    }

    /**
     * buttonClickListener
     */
    private inner class buttonClickListner : View.OnClickListener {

        /**
         * Each button gets its own listener instance, and the choice is made by view id; a null
         * view or an unknown id does nothing.
         */
        override fun onClick(v: View?) {

            when (v?.id) {

                R.id.about_licenses_button -> {
                    val intent = Intent(getApplicationContext(), ActivityLegal::class.java)
                    startActivity(intent)
                }
                R.id.about_reset_eae_button -> {
                    showAdMobConsentForm()
                }
                R.id.about_close_button -> {
                    finish()
                }
                else -> {
                }
            }
        }
    }
}
