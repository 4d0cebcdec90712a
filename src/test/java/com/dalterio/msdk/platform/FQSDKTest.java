/*
 * Tests each job as the game calls it through FQSDK, checking two things: the callbacks the game
 * receives and the lines the stub channel logs under "ZKChannel". Before each test, a proxy
 * records callbacks into events and a fresh login server starts; after each test, the server stops
 * and the static billing flag is reset. next() waits on the main looper because login answers are
 * posted there from a worker thread. The later tests cover the failure and default branches.
 */
package com.dalterio.msdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.dalterio.msdk.platform.api.PlatformCallBack;
import com.zk.chameleon.channel.ZKChannelInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import loginserver.LoginServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Each job as the game calls it through FQSDK, then the branches those jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FQSDKTest {
    /**
     * The opening part of the JSON the channel receives for a role report. It is left unclosed so
     * each test appends its own balance, union and vip tail.
     */
    private static final String ROLE_DATA = "{\"server_id\":\"s1\",\"server_name\":\"S1\",\"role_id\":\"r1\","
            + "\"role_name\":\"Hero\",\"role_level\":\"9\",";
    /**
     * Callbacks in arrival order, each as its method name plus the first argument; next() consumes
     * them from the front.
     */
    private final List<String> events = new ArrayList<>();
    private final FQSDK fq = new FQSDK();
    private Activity activity;
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fq.setPlatformCallBack((PlatformCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlatformCallBack.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        server = LoginServer.start();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        // paid is static, so it would otherwise carry into later tests in the same JVM.
        setPaid(false);
    }

    // The jobs

    @Test
    public void appStartsAsFQApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FQApplication);
    }

    @Test
    public void initReachesTheChannelAndSucceeds() throws Exception {
        fq.mInit(activity);
        assertEquals("onInitSuccess", next());
        // The test expects init to forward exactly one channel call, onCreate.
        assertEquals(List.of("onCreate"), channel());
    }

    @Test
    public void loginGetsTheTokenAndUidThatTheServerMade() throws Exception {
        init();
        fq.mUserLogin(activity);
        String login = next();
        // The uid is the server's "rs_" prefix on the stub's "guest_" id, so a uid of this form
        // shows the login went through the server.
        assertTrue(login, login.matches("onLoginSuccess Bundle\\[\\{.*uid=rs_guest_\\w+.*\\}\\]"));
        // 36 characters of hex digits and dashes is the length and alphabet of the UUID string the
        // server builds as the token.
        assertTrue(login, login.matches(".*token=[0-9a-f-]{36}\\W.*"));
    }

    @Test
    public void switchAccountIsReportedAsASwitch() throws Exception {
        init();
        fq.mUserSwitch(activity);
        assertTrue(next().startsWith("onSwitchAccountSuccess Bundle[{"));
    }

    @Test
    public void logoutReachesTheGameThroughTheAccountListener() throws Exception {
        init();
        fq.mUserLogin(activity);
        next();
        // The logout callback comes through the account listener that the channel login
        // registered, so a login has to come first.
        fq.mLogout();
        assertEquals("onLogoutSuccess", next());
    }

    @Test
    public void payIsUnpaidUntilTheBillingStandInIsSetPaid() throws Exception {
        init();
        fq.mUserPay(activity, order());
        // Code 2 and "unpaid" are the stub's answer while paid is false.
        assertEquals("onPayFail 2 - unpaid", next());
        // From order(): trans_no1 is the order id, 600 is the amount and 1 is the count.
        assertEquals(List.of("buy trans_no1 600 product_id1 x1"), channel());
        setPaid(true);
        fq.mUserPay(activity, order());
        assertEquals("onPaySuccess Bundle[{}]", next());
    }

    @Test
    public void roleReportsReachTheChannelWithTheirType() {
        init();
        HashMap<String, String> role = new HashMap<>(Map.of("serverId", "s1", "serverName", "S1", "roleId", "r1",
                "roleName", "Hero", "roleLevel", "9", "balance", "50", "vip", "3", "partyName", "Guild"));
        fq.mRoleEnterGame(role);
        fq.mRoleCreate(role);
        fq.mRoleUpgrade(role);
        String data = ROLE_DATA + "\"balance\":\"50\",\"union\":\"Guild\",\"vip\":\"3\"}";
        // The three report types arrive in call order, with the same data; partyName reaches the
        // channel as "union".
        assertEquals(List.of("uploadInformation ENTER_GAME_SERVER " + data, "uploadInformation ROLE_CREATE " + data,
                "uploadInformation ROLE_LEVEL_UP " + data), channel());
    }

    @Test
    public void exitConfirmReportsSuccessAndCancelReportsNothing() throws Exception {
        init();
        fq.mExitGame(activity);
        // The label check pins which button is clicked; cancel must leave events empty.
        clickExitDialog(AlertDialog.BUTTON_NEGATIVE, "取消");
        assertTrue(events.isEmpty());
        fq.mExitGame(activity);
        clickExitDialog(AlertDialog.BUTTON_POSITIVE, "确定");
        assertEquals("onExitGameSuccess", next());
    }

    @Test
    public void lifecycleReachesTheChannelOnlyAfterInit() {
        // Before init, these calls must log nothing to the channel.
        fq.mOnResume();
        fq.mOnPause();
        assertTrue(channel().isEmpty());
        init();
        fq.mOnStart();
        fq.mOnResume();
        fq.mOnPause();
        fq.mOnStop();
        fq.mOnRestart();
        fq.mOnDestroy();
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop", "onRestart", "onDestroy"), channel());
    }

    // The branches they rest on

    @Test
    public void channelLoginFailureIsALoginOrASwitchFailure() throws Exception {
        // Without init, the stub refuses with -2. The same failure is reported as a login failure
        // or a switch failure depending on which job asked.
        fq.mUserLogin(activity);
        assertEquals("onLoginFail -2 - channel not initialized", next());
        fq.mUserSwitch(activity);
        assertEquals("onSwitchAccountFail -2 - channel not initialized", next());
    }

    @Test
    public void serverDownIsALoginOrASwitchFailure() throws Exception {
        server.stop();
        // Set to null so that tearDown does not stop this server a second time.
        server = null;
        init();
        fq.mUserLogin(activity);
        assertTrue(next().startsWith("onLoginFail login server unreachable"));
        fq.mUserSwitch(activity);
        assertTrue(next().startsWith("onSwitchAccountFail login server unreachable"));
    }

    @Test
    public void payOrderMissingARequiredKeyNeverReachesTheChannel() throws Exception {
        init();
        HashMap<String, String> order = order();
        // JSONObject.put with a null value removes the key, so the order lacks notify_url.
        order.put("order_cch_data", new JSONObject(order.get("order_cch_data")).put("notify_url", null).toString());
        fq.mUserPay(activity, order);
        assertEquals("onPayFail 渠道支付参数解析失败", next());
        // The order is rejected before buy is called, so no "buy" line is logged.
        assertTrue(channel().isEmpty());
    }

    @Test
    public void emptyRoleFieldsReachTheChannelAsDefaults() {
        init();
        fq.mRoleCreate(new HashMap<>(Map.of("serverId", "s1", "serverName", "S1", "roleId", "r1",
                "roleName", "Hero", "roleLevel", "9", "balance", "", "partyName", "")));
        assertEquals(List.of("uploadInformation ROLE_CREATE " + ROLE_DATA
                + "\"balance\":\"0\",\"union\":\"无\",\"vip\":\"0\"}"), channel());
    }

    /** Runs init and forgets what it reported and sent. */
    private void init() {
        fq.mInit(activity);
        // Clears init's own callback and its onCreate log so that the assertions see only what the
        // test itself caused.
        events.clear();
        ShadowLog.clear();
    }

    /** The game's next callback, waiting on the main thread for the server login's answer. */
    private String next() throws InterruptedException {
        // Sleeps, then idles the main looper, up to 500 × 10 ms = 5 s. Robolectric runs posted
        // work only when the looper is idled, so the server's answer waits here.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returning a string instead of throwing lets the failed assertion show "no callback" in
        // its message.
        return events.isEmpty() ? "no callback" : events.remove(0);
    }

    private static List<String> channel() {
        return ShadowLog.getLogsForTag("ZKChannel").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static HashMap<String, String> order() throws Exception {
        JSONObject json = new JSONObject().put("order_amt_cent", "600");
        for (String key : new String[] {"role_id", "role_name", "role_level", "server_id", "server_name",
                "product_id", "product_name", "product_desc", "trans_no", "notify_url"}) {
            // Every required key gets its own name plus "1" as its value, for example trans_no
            // becomes "trans_no1".
            json.put(key, key + "1");
        }
        return new HashMap<>(Map.of("order_cch_data", json.toString()));
    }

    private static void clickExitDialog(int button, String label) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        // Runs any work the click posted to the main looper before the caller checks events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches the billing stand-in; only tests may do this. */
    private static void setPaid(boolean paid) throws Exception {
        // The field is private, so reflection with setAccessible is the only way to reach it;
        // passing null as the target works because the field is static.
        Field field = ZKChannelInterface.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }
}
