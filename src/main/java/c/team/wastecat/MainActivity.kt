/*
 * Hosts the Flutter UI and forwards an appeal started from the floating window to Flutter.
 * configureFlutterEngine opens methodChannel on the engine's messenger. onCreate and onNewIntent
 * both pass the current intent to openPhoneAppeal, which ignores other actions and posts the phone
 * and mark to TaskRunnable on the main looper.
 */
package c.team.wastecat

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.callscreen.TaskRunnable
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

// Flutter 主界面：悬浮窗申诉时把号码交给 Flutter
class MainActivity : FlutterActivity() {
    @JvmField
    var methodChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "c.team.wastecat.MethodChannelFlutter")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openPhoneAppeal(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this appeal rather than the
        // launch intent.
        setIntent(intent)
        openPhoneAppeal(intent)
    }

    private fun openPhoneAppeal(intent: Intent?) {
        if (intent?.action != "c.team.wastecat.action.OPEN_PHONE_APPEAL") return
        val arguments = hashMapOf(
            "appeal_phone" to intent.getStringExtra("appeal_phone"),
            "appeal_mark_content" to intent.getStringExtra("appeal_mark_content")
        )
        // Posting defers the hand-off to a later main-looper turn; absent extras go through as
        // null map values.
        Handler(Looper.getMainLooper()).post(TaskRunnable(1, this, arguments))
    }
}
