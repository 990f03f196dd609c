/*
 * Reacts to phone call state changes on behalf of the floating window service. Ringing only logs
 * and keeps the window. The off-hook state and the idle state both close the floating window and
 * then stop the service. Any other state value matches no case and does nothing.
 */
package app.callscreen;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import c.team.wastecat.FloatingWindowService;

/**
 * 通话状态监听器
 */
public final class CallStateListener extends PhoneStateListener {

    public final FloatingWindowService service;

    public CallStateListener(FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        // Only state drives the choice; incomingNumber is passed to the superclass and not used
        // here.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING://来电状态
                Log.d("FloatingWindowService", "来电响铃，保持悬浮窗显示");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK://接通状态（拨号或通话中）
                Log.d("FloatingWindowService", "通话接通，关闭悬浮窗");
                // Off-hook and idle run the same two steps, so the window goes away when a call is
                // answered or dialled and again whenever the phone returns to idle.
                service.closeFloatingWindow();
                service.stopSelf();
                break;
            case TelephonyManager.CALL_STATE_IDLE://空闲状态（来电结束/去电挂断）
                Log.d("FloatingWindowService", "通话结束，关闭悬浮窗");
                service.closeFloatingWindow();
                service.stopSelf();
                break;
        }
    }

}
