package jp.elvirex.android.music.bendingtrainer

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.puredata.android.utils.PdUiDispatcher
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts ActivityMain as the system would, RECORD_AUDIO granted unless told otherwise. */
fun startMain(granted: Boolean = true): ActivityController<ActivityMain> {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
    ShadowLooper.idleMainLooper()
    return controller
}

/** Shows the tab of the bottom navigation item [itemId], as a tap on it does. */
fun ActivityMain.showTab(itemId: Int) {
    findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = itemId
    ShadowLooper.idleMainLooper()
}

/** The dispatcher through which the Pd engine hands messages to the tabs. */
val ActivityMain.dispatcher: PdUiDispatcher get() = passPdUiDispatcherToBendingFragment()!!

/** Hands the tabs what the engine sends on [symbol], then lets the posted view work run. */
fun ActivityMain.pd(symbol: String, value: Float) {
    dispatcher.receiveFloat(symbol, value)
    ShadowLooper.idleMainLooper()
}

/** Lets [ms] milliseconds of the main looper's time pass (animations, posted work). */
fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** Hands [view] a touch of [action] at (x, y), then lets the posted view work run. */
fun touch(view: View, action: Int, x: Float, y: Float) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    ShadowLooper.idleMainLooper()
}

/** What the app sent to the Pd engine, as "symbol: value" lines (the stand-in logs them). */
fun pdMessages(): List<String> = ShadowLog.getLogsForTag("PdBase").map { it.msg }

fun preferences(): SharedPreferences = RuntimeEnvironment.getApplication()
    .getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
