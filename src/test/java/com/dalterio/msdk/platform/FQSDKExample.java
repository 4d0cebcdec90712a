/*
 * Plays the game's side against a live local login server under Robolectric, running each job in
 * the order a game would and printing every callback along with what the channel logged. A proxy
 * counts each callback as it arrives, and run uses that count to decide when a job has answered.
 * The exit job answers only once its dialog is clicked, so that click is run as its own step.
 */
package com.dalterio.msdk.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.dalterio.msdk.platform.api.PlatformCallBack;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import loginserver.LoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays the game's part: calls each job in turn, printing each callback and what reached the channel. */
@RunWith(RobolectricTestRunner.class)
public class FQSDKExample {
    /**
     * Counts every callback so far; run compares it before and after a job.
     */
    private int callbacks;

    @Test
    public void play() throws Exception {
        LoginServer server = LoginServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FQSDK fq = new FQSDK();
        // The dynamic proxy serves every PlatformCallBack method with this one handler and prints
        // only the first argument, or nothing for a method that takes none.
        fq.setPlatformCallBack((PlatformCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlatformCallBack.class}, (proxy, method, args) -> {
                    callbacks++;
                    System.out.println("callback " + method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        // The pay job gets this JSON as the string value of "order_cch_data", not as separate map
        // entries.
        String order = "{\"role_id\":\"42\",\"role_name\":\"Hero\",\"role_level\":\"10\",\"server_id\":\"1\","
                + "\"server_name\":\"S1\",\"order_amt_cent\":\"600\",\"product_id\":\"gems60\",\"product_name\":\"60 gems\","
                + "\"product_desc\":\"60 gems\",\"trans_no\":\"T1\",\"notify_url\":\"http://localhost/notify\"}";
        HashMap<String, String> role = new HashMap<>(Map.of("serverId", "1", "serverName", "S1", "roleId", "42",
                "roleName", "Hero", "roleLevel", "10", "balance", "100", "vip", "2", "partyName", "Guild"));
        // true marks jobs that answer with a callback; role reports and lifecycle calls only reach
        // the channel.
        run(true, () -> fq.mInit(activity));
        run(true, () -> fq.mUserLogin(activity));
        run(true, () -> fq.mUserSwitch(activity));
        run(true, () -> fq.mUserPay(activity, new HashMap<>(Map.of("order_cch_data", order))));
        run(false, () -> fq.mRoleEnterGame(role));
        run(false, () -> fq.mRoleCreate(role));
        run(false, () -> fq.mRoleUpgrade(role));
        run(false, fq::mOnResume);
        run(false, fq::mOnPause);
        run(true, fq::mLogout);
        // Exit is not waited for, because its answer comes from the dialog click on the next line.
        run(false, () -> fq.mExitGame(activity));
        // Clicks confirm on the latest dialog, which is the one the exit job showed, and waits for
        // its callback.
        run(true, () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        server.stop();
    }

    /** Runs one job, waits for its callback where it has one, and prints what reached the channel. */
    private void run(boolean answers, Runnable job) throws InterruptedException {
        int before = callbacks;
        job.run();
        // The main looper always gets at least one idle pass (i == 0). When answers is true, the
        // loop keeps going until the count changes or 500 × 10 ms = 5 s pass.
        for (int i = 0; i < 500 && (i == 0 || answers && callbacks == before); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Prints the stub channel's log for this job, then clears it so the next job prints only
        // its own lines.
        ShadowLog.getLogsForTag("ZKChannel").forEach(item -> System.out.println("channel " + item.msg));
        ShadowLog.clear();
    }
}
