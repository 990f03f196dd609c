/*
 * Exercises MyCallScreeningService under Robolectric. Each test writes the Flutter-side
 * preferences and screens one call through a freshly bound service. It then checks the
 * CallResponse, the notification, the counters, the calls recorded in DartExecutor.RECEIVED, the
 * reports NumberServer receives and any floating-window start. setUp points wastecat.api.base at a
 * NumberServer serving NUMBERS and turns on the master switch and cloud reporting with a valid
 * key. Each test then changes only the preferences it is about.
 */
package c.team.wastecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import io.flutter.embedding.engine.dart.DartExecutor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;

import standin.ContactsProvider;
import standin.NumberServer;

/** Jobs 1 to 7: MyCallScreeningService as the telecom host binds it. */
@RunWith(RobolectricTestRunner.class)
public class CallScreeningTest {

    /**
     * One hundred characters, the length cloud reports need; a 99-character key sends none.
     */
    static final String KEY = "k".repeat(100);
    /**
     * Lookup data per number: province, area and category text. 13800138000 has no category, while
     * the other two differ in theirs, which the lookup and report tests rely on.
     */
    static final String NUMBERS = "{"
            + "\"13800138000\": {\"Province\": \"广东\", \"AreaZone\": \"广州\", \"Text\": \"\"},"
            + "\"13900139000\": {\"Province\": \"北京\", \"AreaZone\": \"北京\", \"Text\": \"快递外卖\"},"
            + "\"13700137000\": {\"Province\": \"北京\", \"AreaZone\": \"北京\", \"Text\": \"骚扰电话\"}}";

    Application app;
    SharedPreferences prefs;
    NumberServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The Flutter shared_preferences plugin keeps its values in this file under keys prefixed
        // with flutter., so these are the settings the Flutter side writes.
        prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        server = new NumberServer(0, NUMBERS);
        System.setProperty("wastecat.api.base", server.baseUrl());
        // Cleared so each test sees only its own method-channel calls.
        DartExecutor.RECEIVED.clear();
        prefs("flutter.isSwitchAll", true, "flutter.isCloudConnected", true, "flutter.cloudKey", KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes key, value pairs. Booleans and Integers are stored as such, and anything else is cast
     * to String. commit writes synchronously, so the service sees the values when the next call is
     * screened.
     */
    void prefs(Object... keyValues) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        editor.commit();
    }

    static String list(String... phones) {
        StringBuilder json = new StringBuilder("[");
        for (String phone : phones) {
            // A comma goes before every entry after the first, because the builder is longer than
            // one character by then. For example, list("1", "2") gives
            // [{"phone":"1","remark":""},{"phone":"2","remark":""}].
            json.append(json.length() > 1 ? "," : "").append("{\"phone\":\"").append(phone).append("\",\"remark\":\"\"}");
        }
        return json.append("]").toString();
    }

    CallResponse screen(String phone, int direction) {
        // A new service for every screening, so nothing carries over between calls except
        // preferences and DartExecutor.RECEIVED.
        MyCallScreeningService service = Robolectric.buildService(MyCallScreeningService.class).create().bind().get();
        Call.Details details = CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", phone, null))
                .setCallDirection(direction)
                .build();
        service.onScreenCall(details);
        ShadowCallScreeningService shadow = Shadow.extract(service);
        // Read right after onScreenCall returns, so only a response given within that call counts;
        // no response, as for outgoing calls, gives null.
        return shadow.getLastRespondToCallInput().map(ShadowCallScreeningService.RespondToCallInput::getCallResponse).orElse(null);
    }

    boolean blocked(String phone) {
        CallResponse response = screen(phone, Call.Details.DIRECTION_INCOMING);
        assertNotNull(phone + " gets a response", response);
        return response.getDisallowCall();
    }

    JSONObject awaitReport() throws InterruptedException {
        // Reports arrive in the background, so this polls for about 2 seconds (100 × 20 ms) and
        // returns the newest.
        for (int i = 0; i < 100 && server.reports.isEmpty(); i++) Thread.sleep(20);
        assertFalse("a report reached the server", server.reports.isEmpty());
        return server.reports.get(server.reports.size() - 1);
    }

    Intent floatingWindowIntent() {
        // Runs main-looper work due within the next 5 seconds so a delayed window start has
        // happened; null means no service was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void protectionOffLetsTheCallThrough() {
        prefs("flutter.isSwitchAll", false, "flutter.blackList", list("13700137000"));
        assertFalse(blocked("13700137000"));
    }

    @Test
    public void blockRespondsNotifiesCountsAndSendsTheRecord() throws Exception {
        prefs("flutter.blackList", list("13800138000"));
        CallResponse response = screen("13800138000", Call.Details.DIRECTION_INCOMING);
        assertTrue(response.getDisallowCall() && response.getRejectCall());
        assertTrue(response.getSkipCallLog() && response.getSkipNotification());

        // Notification id 1 carries the block notice. Status 1 in the report marks a blocked call,
        // while the passing call in the cloud test reports 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("拦截了新号码", shadowOf(notification).getContentTitle());
        assertEquals(1, prefs.getInt("flutter.todayIntercepts", 0));
        DartExecutor.Call record = DartExecutor.RECEIVED.get(0);
        assertEquals("c.team.wastecat.MethodChannelFlutter", record.channel);
        assertEquals("interceptRecord", record.method);
        assertEquals("黑名单", ((Map<?, ?>) record.arguments).get("text"));
        assertTrue(DartExecutor.RUNNING.isEmpty());
        JSONObject report = awaitReport();
        assertEquals(1, report.getInt("status"));
        assertEquals("13800138000", report.getString("phone"));
    }

    @Test
    public void interceptModeChoosesTheResponse() {
        prefs("flutter.blackList", list("13800138000"), "flutter.interceptMode", "mode2");
        CallResponse mode2 = screen("13800138000", Call.Details.DIRECTION_INCOMING);
        // mode2 disallows without rejecting, mode3 only silences, and an unknown mode falls back
        // to disallow and reject.
        assertTrue(mode2.getDisallowCall() && !mode2.getRejectCall());

        prefs("flutter.interceptMode", "mode3");
        CallResponse mode3 = screen("13800138000", Call.Details.DIRECTION_INCOMING);
        assertTrue(mode3.getSilenceCall() && !mode3.getDisallowCall());

        prefs("flutter.interceptMode", "other");
        CallResponse other = screen("13800138000", Call.Details.DIRECTION_INCOMING);
        assertTrue(other.getDisallowCall() && other.getRejectCall());
    }

    @Test
    public void repeatModeLetsASecondCallWithinThreeMinutesThrough() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Times use this pattern in the default zone and locale. One minute ago falls inside the
        // repeat window and five minutes ago does not; the exact boundary is not pinned here.
        String oneMinuteAgo = format.format(new Date(System.currentTimeMillis() - 60_000));
        String fiveMinutesAgo = format.format(new Date(System.currentTimeMillis() - 300_000));
        prefs("flutter.isSwitchRepeat", true, "flutter.blackList", list("13800138000", "13900139000"),
                "flutter.interceptRecord", "[{\"phone\":\"13800138000\",\"time\":\"" + oneMinuteAgo + "\"},"
                        + "{\"phone\":\"13900139000\",\"time\":\"" + fiveMinutesAgo + "\"}]");
        assertFalse(blocked("13800138000"));
        assertTrue(blocked("13900139000"));
    }

    @Test
    public void lookupCategoryBlocksWhenListedElseShowsTheWindow() {
        // Only listed categories block. 13700137000's category is listed, and its record text is
        // that category with a prefix. 13900139000's category is not listed, so the call passes
        // and its mark goes to the floating window.
        prefs("flutter.cloudNumberList", "[\"骚扰电话\"]");
        assertTrue(blocked("13700137000"));
        assertEquals("号码库-骚扰电话", ((Map<?, ?>) DartExecutor.RECEIVED.get(0).arguments).get("text"));

        assertFalse(blocked("13900139000"));
        Intent window = floatingWindowIntent();
        assertEquals("ACTION_SHOW_WINDOW", window.getAction());
        assertEquals("13900139000", window.getStringExtra("phone_number"));
        assertEquals("快递外卖", window.getStringExtra("mark_content"));
    }

    @Test
    public void failedLookupLetsTheCallThroughWithoutWindow() {
        prefs("flutter.cloudNumberList", "[\"骚扰电话\"]");
        // With the server down the lookup fails, the call passes and no window is started.
        server.stop();
        assertFalse(blocked("13700137000"));
        assertNull(floatingWindowIntent());
    }

    @Test
    public void cloudReportNeedsConnectionAndAKeyOfAHundredCharacters() throws Exception {
        assertFalse(blocked("13900139000"));
        JSONObject report = awaitReport();
        assertEquals(0, report.getInt("status"));
        assertEquals("快递外卖", report.getString("text"));
        assertEquals(KEY, report.getString("key"));

        server.reports.clear();
        // A 99-character key, and then a full key with the connection off, each send nothing. The
        // 300 ms sleep gives a stray report time to arrive, since an absence cannot be awaited.
        prefs("flutter.cloudKey", "k".repeat(99));
        blocked("13900139000");
        prefs("flutter.cloudKey", KEY, "flutter.isCloudConnected", false);
        blocked("13900139000");
        Thread.sleep(300);
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void dailyCountersResetOnANewDay() {
        // lastStatsDate is in the past, so the first call resets both counters before counting: 5
        // calls and 3 intercepts become 1 and 1. The second call, which is not blocked, raises
        // only calls, to 2, so the date was moved forward.
        prefs("flutter.lastStatsDate", "2000-01-01", "flutter.todayCalls", 5, "flutter.todayIntercepts", 3,
                "flutter.blackList", list("13800138000"));
        blocked("13800138000");
        assertEquals(1, prefs.getInt("flutter.todayCalls", 0));
        assertEquals(1, prefs.getInt("flutter.todayIntercepts", 0));
        blocked("13900139000");
        assertEquals(2, prefs.getInt("flutter.todayCalls", 0));
        assertEquals(1, prefs.getInt("flutter.todayIntercepts", 0));
    }

    @Test
    public void outgoingCallsGetNoResponseAndFailuresLetTheCallThrough() {
        assertNull(screen("13800138000", Call.Details.DIRECTION_OUTGOING));
        // A blacklist that is not JSON makes screening fail, and the call is let through with a
        // response rather than left without one.
        prefs("flutter.blackList", "not a list");
        assertFalse(blocked("13800138000"));
    }

    @Test
    public void unknownNumbersFollowTheirSwitch() {
        assertFalse(blocked(""));
        prefs("flutter.isSwitchUnknown", true);
        assertTrue(blocked(""));
    }

    @Test
    public void whitelistAndContactsComeBeforeTheBlockingRules() {
        // The whitelist entry 0013800 lets +8613800138000 through although the blacklist holds it;
        // how the two forms match is decided in the service.
        prefs("flutter.blackList", list("+8613800138000", "13900139000"), "flutter.whiteList", list("0013800"));
        assertFalse(blocked("+8613800138000"));
        assertTrue(blocked("13900139000"));

        // Once the number is a contact and READ_CONTACTS is granted, it passes despite the
        // blacklist. With isSwitchAddressBook on, the same contact is blocked.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.numbers.add("13900139000");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertFalse(blocked("13900139000"));

        prefs("flutter.isSwitchAddressBook", true, "flutter.blackList", "[]");
        assertTrue(blocked("13900139000"));
    }

    @Test
    public void strangersAreBlockedOnlyWhenTheContactsAnswer() {
        prefs("flutter.isSwitchStranger", true);
        // With no contacts provider or permission the call passes, so strangers are blocked only
        // once the contacts can be read.
        assertFalse("contacts unavailable", blocked("13900139000"));
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).numbers.add("13800138000");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(blocked("13900139000"));
        assertFalse(blocked("13800138000"));
    }

    @Test
    public void oneKeyProtectionPassesShortNumbersAndMobilesOfTheProvince() {
        // With otherPlacesMode set to a province, 10086 passes although it starts with the
        // numberList entry 100, and mobiles of that province pass. A mobile from elsewhere and a
        // landline are blocked. Once the server is down, a mobile whose province cannot be looked
        // up is blocked too.
        prefs("flutter.otherPlacesMode", "广东", "flutter.numberList", list("100"));
        assertFalse(blocked("10086"));
        assertFalse(blocked("+8613800138000"));
        assertTrue(blocked("13900139000"));
        assertTrue(blocked("02088886666"));
        server.stop();
        assertTrue(blocked("13800138000"));
    }

    @Test
    public void eachLocalRuleBlocksItsNumbers() {
        // Each rule alone: one number it blocks and one it passes, plus three more blocked numbers
        // for isSwitchHAT. phoneAreaCodes matches the province the server returns.
        assertRule("flutter.numberList", list("1380013"), "13800138000", "13900139000");
        assertRule("flutter.areaCodes", "[\"020\"]", "02088886666", "01088886666");
        assertRule("flutter.phoneAreaCodes", "[\"北京\"]", "13900139000", "13800138000");
        assertRule("flutter.isSwitchHAT", true, "+85291234567", "+8613800138000", "0085361234567", "+886912345678");
        assertRule("flutter.isSwitchAbroad", true, "+14155550123", "+8613800138000");
        assertRule("flutter.isSwitchVirtualOperator", true, "17012345678", "13800138000");
        assertRule("flutter.isSwitch400", true, "4008123123", "13800138000");
        assertRule("flutter.isSwitchCornet", true, "95588", "10086");
    }

    void assertRule(String key, Object value, String hit, String miss, String... moreHits) {
        prefs(key, value);
        assertTrue(key + " blocks " + hit, blocked(hit));
        assertFalse(key + " passes " + miss, blocked(miss));
        for (String more : moreHits) assertTrue(key + " blocks " + more, blocked(more));
        // Removed so the next rule is checked without this one.
        prefs.edit().remove(key).commit();
    }
}
