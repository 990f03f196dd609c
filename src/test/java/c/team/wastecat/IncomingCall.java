/*
 * Runs one call through the app under Robolectric and prints what the app did with it. System
 * properties supply the inputs: prefs and numbers give JSON file paths, and contacts, phone,
 * direction and window give the remaining inputs. The method loads the settings into
 * FlutterSharedPreferences, starts NumberServer and writes its URL to wastecat.api.base, fills
 * ContactsProvider, marks the phone as ringing, and only then hands the call to
 * MyCallScreeningService. It then prints the screening response, notifications, counters, Flutter
 * calls and server requests. After five simulated seconds it starts whatever service the app
 * started as FloatingWindowService, applies the chosen window action, and follows any activity
 * that action started into MainActivity.
 */
package c.team.wastecat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.ContactsProvider;
import standin.NumberServer;

/**
 * The start: does the host's part for one call (see README) and prints what the app did. Run by
 * `mvn -q test -Dtest=IncomingCall -Dphone=...`; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCall {

    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 1. the settings, as the Flutter UI stores them
        SharedPreferences.Editor editor = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        // Without -Dprefs the settings are an empty object, so nothing is written and the app sees
        // no stored settings.
        JSONObject prefs = new JSONObject(read("prefs", "{}"));
        for (Iterator<String> keys = prefs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = prefs.get(key);
            // Every JSON number is stored as a long, so 2.7 becomes 2; strings, arrays and objects
            // are stored as their text, and JSONObject.NULL as the string "null".
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) editor.putLong(key, ((Number) value).longValue());
            else editor.putString(key, value.toString());
        }
        // commit writes synchronously, so the settings are in place before the service reads them
        // later in this method.
        editor.commit();

        // 2. the number-lookup server stand-in on this machine
        NumberServer server = new NumberServer(0, read("numbers", "{}"));
        // Port 0 lets the OS choose a free port, and baseUrl reports the one it chose; the
        // property is set before the call is screened.
        System.setProperty("wastecat.api.base", server.baseUrl());

        // 3. the address book
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // An unset property splits into one empty string, which the blank check skips; trim
        // accepts lists like "123, 456". Numbers must match the phone exactly, because the
        // provider compares strings.
        for (String number : System.getProperty("contacts", "").split(",")) {
            if (!number.isBlank()) contacts.numbers.add(number.trim());
        }
        // Granted in Robolectric's application, so a permission check for contacts passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        // 4. the telecom host binds the service and hands it the call
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String phone = System.getProperty("phone", "");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, phone);
        // Any value other than exactly "outgoing", including no value, makes the call incoming.
        boolean outgoing = "outgoing".equals(System.getProperty("direction"));
        MyCallScreeningService service = Robolectric.buildService(MyCallScreeningService.class).create().bind().get();
        service.onScreenCall(CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", phone, null))
                .setCallDirection(outgoing ? Call.Details.DIRECTION_OUTGOING : Call.Details.DIRECTION_INCOMING)
                .build());

        // 5. what the app did
        ShadowCallScreeningService screening = Shadow.extract(service);
        // The Optional is empty if the service never called respondToCall, which prints "none".
        System.out.println("response: " + screening.getLastRespondToCallInput()
                .map(input -> describe(input.getCallResponse())).orElse("none"));
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(notification).getContentTitle() + " | " + shadowOf(notification).getContentText());
        }
        SharedPreferences stored = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // getAll().get gives null for a key that was never written, so a counter the app never
        // touched prints as null.
        System.out.println("flutter.todayCalls: " + stored.getAll().get("flutter.todayCalls")
                + ", flutter.todayIntercepts: " + stored.getAll().get("flutter.todayIntercepts"));
        // Starting at 0 prints every Flutter call recorded so far.
        printFlutterCalls(0);
        // Polls until the request count holds still across one 200 ms sleep, for at most 30 rounds
        // (about 6 s). seen starts at -1, so the first round always runs. Sizes 0, 1, 1 end the
        // loop on the third check.
        for (int seen = -1, i = 0; seen != server.received.size() && i < 30; i++) {
            seen = server.received.size();
            Thread.sleep(200);
        }
        for (String request : server.received) System.out.println("server received: " + request);

        // 6. the floating window, 5 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Takes the oldest intent the app passed to startService, or null if none. The window
        // service is built from that intent.
        Intent windowIntent = shadowOf(app).getNextStartedService();
        if (windowIntent == null) {
            System.out.println("floating window: not started");
        } else {
            // create then startCommand with flags 0 and start id 1, as a host starting the service
            // would.
            FloatingWindowService window = Robolectric.buildService(FloatingWindowService.class, windowIntent).create().startCommand(0, 1).get();
            View view = shownWindow(window);
            System.out.println("floating window shows: " + ((TextView) view.findViewById(R.id.phone_number)).getText()
                    + " | " + ((TextView) view.findViewById(R.id.mark_content)).getText());
            // Counted before the action, so only Flutter calls caused by the action and
            // MainActivity are printed below.
            int calls = DartExecutor.RECEIVED.size();
            // An empty or unknown action does nothing, so the window is reported as it was first
            // shown.
            String action = System.getProperty("window", "");
            switch (action) {
                case "close": view.findViewById(R.id.close_button).performClick(); break;
                case "appeal": view.findViewById(R.id.appeal_button).performClick(); break;
                case "offhook": shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, phone); break;
                case "idle": shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, phone); break;
                case "ringing": shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, phone); break;
                default: break;
            }
            // shownWindow idles the looper first, so a removal the action posted is already
            // applied.
            System.out.println("after '" + action + "': window shown: " + (shownWindow(window) != null)
                    + ", service stopped: " + shadowOf(window).isStoppedBySelf());
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("MainActivity started with: " + started.getAction() + " " + started.getExtras());
                // The intent is passed through so MainActivity gets its action and extras. create
                // runs the FlutterActivity onCreate, which builds an engine and calls
                // configureFlutterEngine.
                Robolectric.buildActivity(MainActivity.class, started).create();
                // Runs tasks posted during creation, so their channel calls reach RECEIVED before
                // printing.
                shadowOf(Looper.getMainLooper()).idle();
                printFlutterCalls(calls);
            }
        }
        server.stop();
    }

    /**
     * Returns the file named by the property, decoded as UTF-8, or the fallback when the property
     * is unset or empty; a missing file throws.
     */
    private static String read(String property, String otherwise) throws Exception {
        String path = System.getProperty(property);
        return path == null || path.isEmpty() ? otherwise : new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    /**
     * Silence is checked first and wins over the other flags. An allowed call prints no skip
     * flags. Disallow without reject gives, for example, "disallowed, skip call log: true, skip
     * notification: false".
     */
    private static String describe(CallResponse response) {
        if (response.getSilenceCall()) return "silenced";
        if (!response.getDisallowCall()) return "allowed";
        return (response.getRejectCall() ? "rejected" : "disallowed")
                + ", skip call log: " + response.getSkipCallLog()
                + ", skip notification: " + response.getSkipNotification();
    }

    /**
     * from equal to the current size prints nothing. RECEIVED is static, so calls from every
     * executor appear in one list.
     */
    private static void printFlutterCalls(int from) {
        for (DartExecutor.Call call : DartExecutor.RECEIVED.subList(from, DartExecutor.RECEIVED.size())) {
            System.out.println("flutter received: " + call);
        }
    }

    /**
     * Idles the main looper, then returns the first view added through the service's
     * windowManager, or null when none is attached.
     */
    private static View shownWindow(FloatingWindowService window) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(window.windowManager);
        return windowManager.getViews().isEmpty() ? null : windowManager.getViews().get(0);
    }
}
