/*
 * Shows an overlay window with a caller's number and mark, and ties its lifetime to the call
 * state. A start with ACTION_SHOW_WINDOW adds the view and registers a CallStateListener with the
 * telephony service. The buttons, the listener and onDestroy all lead to closeFloatingWindow,
 * which hands the view to TaskRunnable on the main looper. floatingView doubles as the is-showing
 * flag that limits this to one window and one listener.
 */
package c.team.wastecat

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.callscreen.CallStateListener
import app.callscreen.OpenAppealListener
import app.callscreen.StopWindowListener
import app.callscreen.TaskRunnable

// 来电悬浮窗：显示号码与标记，接通或挂断时关闭
class FloatingWindowService : Service() {
    /**
     * A plain public field, set together with floatingView; the tests extract its shadow to list
     * the shown views.
     */
    @JvmField
    var windowManager: WindowManager? = null
    private var floatingView: View? = null
    private var callStateListener: CallStateListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start while a window is showing is ignored, so no second view or listener is
        // added; missing extras show as empty text.
        if (intent?.action == "ACTION_SHOW_WINDOW" && floatingView == null) {
            val phone = intent.getStringExtra("phone_number") ?: ""
            val mark = intent.getStringExtra("mark_content") ?: ""
            showFloatingWindow(phone, mark)
            val listener = CallStateListener(this)
            (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            callStateListener = listener
        }
        return START_NOT_STICKY
    }

    private fun showFloatingWindow(phone: String, mark: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.floating_window, null)
        view.requireViewById<TextView>(R.id.phone_number).text = phone
        view.requireViewById<TextView>(R.id.mark_content).text = mark
        view.requireViewById<View>(R.id.close_button).setOnClickListener(StopWindowListener(this))
        view.requireViewById<View>(R.id.appeal_button).setOnClickListener(OpenAppealListener(this, phone, mark))
        // FLAG_NOT_FOCUSABLE keeps key input, and touches outside the window, going to whatever
        // lies behind it; the window wraps its content at the top centre.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL }
        val manager = getSystemService(WINDOW_SERVICE) as WindowManager
        manager.addView(view, params)
        windowManager = manager
        // Set last, so a failed addView leaves floatingView null and the next start can try again.
        floatingView = view
    }

    fun closeFloatingWindow() {
        val view = floatingView ?: return
        // Cleared before posting, so a later call, such as the listener followed by onDestroy,
        // posts nothing more.
        floatingView = null
        Handler(Looper.getMainLooper()).post(TaskRunnable(0, this, view))
    }

    override fun onDestroy() {
        // Unregistering with LISTEN_NONE stops call-state callbacks into a destroyed service.
        callStateListener?.let {
            (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).listen(it, PhoneStateListener.LISTEN_NONE)
        }
        closeFloatingWindow()
        super.onDestroy()
    }
}
