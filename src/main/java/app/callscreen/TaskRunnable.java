package app.callscreen;

import D0.v_2;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;

import c.team.wastecat.FloatingWindowService;
import c.team.wastecat.MainActivity;
import c.team.wastecat.MyCallScreeningService;

import h.t;

import java.util.HashMap;

import t0.o_2;

import x1.m_2;

/**
 * 任务Runnable
 */
public final class TaskRunnable implements Runnable {

    public final int kind;

    public final Object arg1;

    public final Object arg2;

    public TaskRunnable(int kind, Object arg1, Object arg2) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {

        // kind selects the task; arg1 and arg2 are its inputs
        switch (kind) {
            // The removal is skipped when windowManager is null. Any removal exception is only
            // logged.
            case 0:
                final FloatingWindowService service = (FloatingWindowService) arg1;
                View floatingView = (View) arg2;

                try {
                    ViewManager windowManager = service.windowManager;
                    if (windowManager != null) {
                        windowManager.removeView(floatingView);
                    }
                } catch (Exception e) {
                    Log.e("FloatingWindowService", "移除悬浮窗失败: " + e.getMessage());
                }
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) arg1;
                HashMap arguments = (HashMap) arg2;
                o_2 methodChannel = mainActivity.methodChannel;
                // Before methodChannel exists, the appeal arguments are dropped without notice.
                if (methodChannel != null) {
                    methodChannel.a("openPhoneAppeal", arguments, null);
                }
                break;
            case 2:
                ((MyCallScreeningService) arg1).startService((Intent) arg2);
                break;
            case 3:
                ((t) arg1).b((Typeface) arg2);
                break;
            // Kind 4 and the default both send arg2 as the "value" entry of an audio.onLog
            // message.
            case 4:
                w1.i_2 audioHandler = (w1.i_2) arg1;
                String message = (String) arg2;
                audioHandler.f.M("audio.onLog", v_2.y(new C0.c_2("value", message)));
                break;
            // Every kind other than 0 to 4 lands here and needs an m_2 in arg1.
            default:
                ((m_2) arg1).b.M("audio.onLog", v_2.y(new C0.c_2("value", (String) arg2)));

        }

    }

}
