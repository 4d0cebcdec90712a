// Stand-in for the channel SDK, which is served by no registry: a local guest login, a billing
// stand-in that answers unpaid, no exit screen, and a log (tag "ZKChannel") of the purchases, the
// logouts and the calls that only report.
package com.zk.chameleon.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZKChannelInterface {
    private static final String TAG = "ZKChannel";
    private static final Set<Activity> initialized = Collections.newSetFromMap(new WeakHashMap<>());
    private static ZKChannelAccountActionListener accountListener;
    /** Billing stand-in: every purchase is unpaid; only a test may set this. */
    private static boolean paid = false;

    public static void init(Activity activity, ZKChannelUnionCallBack<Integer> callBack) {
        initialized.add(activity);
        callBack.onSuccess(0);
    }

    public static void login(Activity activity, ZKChannelUnionCallBack<JSONObject> callBack,
                             ZKChannelAccountActionListener listener) {
        if (activity == null || !initialized.contains(activity)) {
            callBack.onFailure(-2, "channel not initialized");
            return;
        }
        accountListener = listener;
        SharedPreferences prefs = activity.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
        String guest = prefs.getString("guest", null);
        if (guest == null) {
            guest = "guest_" + UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString("guest", guest).apply();
        }
        try {
            callBack.onSuccess(new JSONObject().put("user_id", guest)
                    .put("session_id", UUID.randomUUID().toString()));
        } catch (JSONException e) {
            callBack.onFailure(-3, e.toString());
        }
    }

    public static void logout(Activity activity) {
        log("logout");
        if (accountListener != null) {
            accountListener.onAccountLogout();
        }
    }

    public static void buy(Activity activity, String orderId, int amount, String productId,
                           String productName, int buyNum, String productDesc, String roleId,
                           String roleName, String roleLevel, int balance, String vip, String union,
                           String serverId, String serverName, String extension,
                           ZKChannelUnionCallBack<Integer> callBack) {
        log("buy " + orderId + " " + amount + " " + productId + " x" + buyNum);
        if (paid) {
            callBack.onSuccess(0);
        } else {
            callBack.onFailure(2, "unpaid");
        }
    }

    public static void exit(Activity activity, ZKChannelUnionCallBack<Integer> callBack) {
        callBack.onFailure(-1, "no exit screen");
    }

    public static void uploadInformation(Activity activity, InfomationType type, JSONObject data) {
        log("uploadInformation " + type + " " + data);
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        log("onCreate");
    }

    public static void onStart(Activity activity) {
        log("onStart");
    }

    public static void onResume(Activity activity) {
        log("onResume");
    }

    public static void onPause(Activity activity) {
        log("onPause");
    }

    public static void onStop(Activity activity) {
        log("onStop");
    }

    public static void onRestart(Activity activity) {
        log("onRestart");
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent " + intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult " + requestCode);
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }
}
