/*
 * Shows the legal notes layout with a single close button and keeps the screen on while it is
 * visible. The only behaviour is closing: the button's listener matches its view id and finishes
 * the activity, which returns to the screen that opened it.
 */
package jp.elvirex.android.music.bendingtrainer

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

/**
 * This class shows how to get all the legal notes of the libraries used by this app.
 *
 */
class ActivityLegal() : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_legal)

        var btClose = findViewById<Button>(R.id.legal_close_button)

        btClose.setOnClickListener(buttonClickListner())
    }

    /**
     * buttonClickListener
     */
    private inner class buttonClickListner : View.OnClickListener {

        override fun onClick(v: View?) {

            // Any id other than the close button's is ignored.
            when (v?.id) {
                R.id.legal_close_button -> {
                    finish()
                }
                else -> {
                }
            }
        }
    }
}
