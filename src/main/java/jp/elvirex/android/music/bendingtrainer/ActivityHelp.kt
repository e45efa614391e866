package jp.elvirex.android.music.bendingtrainer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * This "Activity" is to show the help page.
 *
 */
class ActivityHelp() : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setTitle(R.string.options_menu_help)
        setContentView(R.layout.activity_help)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val webView = findViewById<WebView>(R.id.wvHelp)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.setWebViewClient(HelpWebViewClient())
        val url = resources.getString(R.string.url_help)
        webView.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's up arrow just closes this screen.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /*
     * Class to manage URL in the webView
     */
    private inner class HelpWebViewClient : WebViewClient() {
        /**
         * Returning true for every URL means the WebView never navigates by itself. English help
         * asset links are redirected to url_help_english, http and market links open an external
         * app, and mailto opens a mail composer. Any other scheme, or a link that no app on the
         * device handles, is dropped.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A null url becomes the text "null", which matches no prefix and is ignored.
            val url = url.toString()
            if (url.startsWith("file:///android_asset/help/en/")) {
                val newUrl = resources.getString(R.string.url_help_english)
                view?.loadUrl(newUrl)
            } else if (url.startsWith("http") || url.startsWith("market:")) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            } else if (url.startsWith("mailto:")) {
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            }
            return true
        }
    }

}
