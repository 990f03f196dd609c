/*
 * Checks FloatingWindowService and the appeal path under Robolectric. setUp marks a call as
 * ringing, then starts the service with ACTION_SHOW_WINDOW, a number and a mark. Each test then
 * acts on the window or the call state, and checks the window manager's views and whether the
 * service stopped itself. The last test runs TaskRunnable directly with three library callbacks
 * and checks what each receives.
 */
package c.team.wastecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.callscreen.TaskRunnable;

import audio.AudioPlayer;
import audio.AudioPlayerPlugin;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 8 to 10: the floating window, the appeal, and the library callbacks of TaskRunnable. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    Application app;
    FloatingWindowService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DartExecutor.RECEIVED.clear();
        // Ringing is set first; since an idle state closes the window, this keeps the state the
        // service starts under from being idle.
        callState(TelephonyManager.CALL_STATE_RINGING);
        Intent intent = new Intent(app, FloatingWindowService.class).setAction("ACTION_SHOW_WINDOW")
                .putExtra("phone_number", "13900139000").putExtra("mark_content", "快递外卖");
        ServiceController<FloatingWindowService> controller = Robolectric.buildService(FloatingWindowService.class, intent);
        service = controller.create().startCommand(0, 1).get();
    }

    List<View> shownViews() {
        // Idling runs the removal that closeFloatingWindow posts, so a closed window is already
        // gone from the list.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.windowManager);
        return windowManager.getViews();
    }

    void callState(int state) {
        // The shadow passes the new state to the registered call-state listener, as a real change
        // of call state would.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "13900139000");
    }

    @Test
    public void windowShowsNumberAndMarkAndCloseButtonStopsIt() {
        View window = shownViews().get(0);
        assertEquals("13900139000", ((TextView) window.findViewById(R.id.phone_number)).getText().toString());
        assertEquals("快递外卖", ((TextView) window.findViewById(R.id.mark_content)).getText().toString());
        window.findViewById(R.id.close_button).performClick();
        assertTrue(shownViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ringingKeepsTheWindowAndAnsweringClosesIt() {
        assertEquals(1, shownViews().size());
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(shownViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endingTheCallClosesTheWindow() {
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(shownViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void appealOpensMainActivityWhichHandsItToFlutter() {
        // The appeal click also closes the window, and MainActivity is started with the appeal
        // action.
        shownViews().get(0).findViewById(R.id.appeal_button).performClick();
        assertTrue(shownViews().isEmpty());
        Intent appeal = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), appeal.getComponent().getClassName());
        assertEquals("c.team.wastecat.action.OPEN_PHONE_APPEAL", appeal.getAction());

        // Creating the activity with that intent runs openPhoneAppeal, and idling delivers the
        // posted openPhoneAppeal call with the same number and mark.
        Robolectric.buildActivity(MainActivity.class, appeal).create();
        shadowOf(Looper.getMainLooper()).idle();
        DartExecutor.Call call = DartExecutor.RECEIVED.get(0);
        assertEquals("openPhoneAppeal", call.method);
        assertEquals("13900139000", ((Map<?, ?>) call.arguments).get("appeal_phone"));
        assertEquals("快递外卖", ((Map<?, ?>) call.arguments).get("appeal_mark_content"));
    }

    @Test
    public void libraryCallbacksReachTheirTargets() {
        Typeface[] retrieved = new Typeface[1];
        // Run directly on the test thread, not posted, so each callback has fired by the time run
        // returns; kind 3 passes the typeface to onFontRetrieved.
        new TaskRunnable(3, new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                retrieved[0] = typeface;
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
            }
        }, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, retrieved[0]);

        MethodChannel channel = new MethodChannel(new DartExecutor(), "audio");
        // Kinds 4 and 7 each send one audio.onLog call with the line under value; toString shows
        // channel, method and arguments.
        new TaskRunnable(4, new AudioPlayerPlugin(channel), "plugin line").run();
        new TaskRunnable(7, new AudioPlayer(channel), "player line").run();
        assertEquals("audio audio.onLog {value=plugin line}", DartExecutor.RECEIVED.get(0).toString());
        assertEquals("audio audio.onLog {value=player line}", DartExecutor.RECEIVED.get(1).toString());
        // Only the two log calls are sent, nothing more.
        assertFalse(DartExecutor.RECEIVED.size() > 2);
    }
}
