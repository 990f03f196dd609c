/*
 * Bundles several small jobs into one Runnable and picks one by the integer kind, casting arg1 and
 * arg2 to the types that job needs. Kind 0 removes a view from the floating service's window
 * manager, 1 asks Flutter to open the phone appeal screen, 2 starts a service, 3 hands a typeface
 * to a font callback, and 4 sends a log line over an audio plugin channel. The casts are checked
 * only when run executes, so a kind paired with the wrong argument types throws ClassCastException
 * at that point.
 */
package app.callscreen;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;

import androidx.core.content.res.ResourcesCompat;

import audio.AudioPlayer;
import audio.AudioPlayerPlugin;

import c.team.wastecat.FloatingWindowService;
import c.team.wastecat.MainActivity;
import c.team.wastecat.MyCallScreeningService;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * 任务Runnable
 */
public final class TaskRunnable implements Runnable {

    /**
     * Expected pairings for arg1 and arg2: 0 FloatingWindowService and View, 1 MainActivity and
     * HashMap, 2 MyCallScreeningService and Intent, 3 FontCallback and Typeface, 4
     * AudioPlayerPlugin and String.
     */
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
            case 0:
                final FloatingWindowService service = (FloatingWindowService) arg1;
                View floatingView = (View) arg2;

                try {
                    ViewManager windowManager = service.windowManager;
                    // With no window manager the view is left in place; any exception from
                    // removeView is logged and not rethrown.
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
                MethodChannel methodChannel = mainActivity.methodChannel;
                // Without a method channel the appeal request is dropped with no log.
                if (methodChannel != null) {
                    // A null result callback means no reply from Flutter is awaited.
                    methodChannel.invokeMethod("openPhoneAppeal", arguments, null);
                }
                break;
            // Starts the service in arg2 from the call screening service's context; the returned
            // component name is ignored.
            case 2:
                ((MyCallScreeningService) arg1).startService((Intent) arg2);
                break;
            case 3:
                ((ResourcesCompat.FontCallback) arg1).onFontRetrieved((Typeface) arg2);
                break;
            case 4:
                AudioPlayerPlugin audioHandler = (AudioPlayerPlugin) arg1;
                String message = (String) arg2;
                // The log is sent as a map with one key, value, holding the message.
                audioHandler.channel.invokeMethod("audio.onLog", MapsKt.mapOf(new Pair("value", message)));
                break;
            // Every kind other than 0 to 4 lands here and needs an AudioPlayer in arg1.
            default:
                ((AudioPlayer) arg1).channel.invokeMethod("audio.onLog", MapsKt.mapOf(new Pair("value", (String) arg2)));

        }

    }

}
