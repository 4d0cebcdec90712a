/*
 * Serves as the base that a channel adapter extends. The game calls the m* jobs, which do nothing
 * here except mInit, which stores the Context, and a subclass overrides the jobs its channel
 * supports. Results reach the game through the PlatformCallBack set beforehand, and the two
 * handle* helpers use one flag to pick the login or the switch-account callback. loginToServer
 * posts the channel's login fields to the game's login server on a worker thread and answers on
 * the main thread. It reads the server's URL through the Context that mInit stored, so mInit must
 * run before it.
 */
package com.dalterio.msdk.platform.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalterio.framework.callback.RSCLoginCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Framework base of a channel adapter: the game calls the m* jobs, a channel overrides them, and
 * results go back through the game's {@link PlatformCallBack}.
 */
public class PlatformCore {
    private static final String TAG = "PlatformCore";
    /** Manifest meta-data in application that holds the login server's URL. */
    private static final String LOGIN_URL_KEY = "RS_LOGIN_URL";
    /**
     * The game's receiver for results. The handle* helpers call it without a null check, so it
     * must be set before any of them runs.
     */
    private PlatformCallBack platformCallBack;
    /**
     * Set only by mInit and read by loginToServer on its worker thread.
     */
    private Context context;

    public void setPlatformCallBack(PlatformCallBack callBack) {
        platformCallBack = callBack;
    }

    public PlatformCallBack getPlatformCallBack() {
        return platformCallBack;
    }

    public void sendLog(String message) {
        Log.d(TAG, message);
    }

    public void mInit(Context context) {
        this.context = context;
    }

    /**
     * These jobs are empty hooks here; calling one on this base class reports nothing to the game.
     */
    public void mUserLogin(Context context) {
    }

    public void mUserSwitch(Context context) {
    }

    public void mLogout() {
    }

    public void mUserPay(Context context, HashMap<String, String> hashMap) {
    }

    public void mRoleEnterGame(HashMap<String, String> hashMap) {
    }

    public void mRoleCreate(HashMap<String, String> hashMap) {
    }

    public void mRoleUpgrade(HashMap<String, String> hashMap) {
    }

    public void mExitGame(Context context) {
    }

    public void mOnStart() {
    }

    public void mOnResume() {
    }

    public void mOnPause() {
    }

    public void mOnStop() {
    }

    public void mOnRestart() {
    }

    public void mOnDestroy() {
    }

    public void mOnNewIntent(Intent intent) {
    }

    public void mOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * A successful channel login and a successful account switch carry the same bundle; only the
     * flag decides which of the game's callbacks gets it.
     */
    public void handleLoginAndSwitchCallbackBundle(boolean isSwitch, Bundle bundle) {
        if (isSwitch) {
            platformCallBack.onSwitchAccountSuccess(bundle);
        } else {
            platformCallBack.onLoginSuccess(bundle);
        }
    }

    public void handleLoginAndSwitchCallbackFail(boolean isSwitch, String message) {
        if (isSwitch) {
            platformCallBack.onSwitchAccountFail(message);
        } else {
            platformCallBack.onLoginFail(message);
        }
    }

    /**
     * POSTs the map as form fields to the login server named by {@link #LOGIN_URL_KEY}, off the
     * main thread, and answers on the main thread: token, uid and cch_data where the answer's code
     * is 0, else its message.
     */
    public void loginToServer(Map<String, String> params, RSCLoginCallback callback) {
        // The network work runs on a new thread because Android forbids it on the main thread.
        // Both answers are posted through this handler, so the callback always runs on the main
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String failure;
            try {
                // If the app has no meta-data, metaData is null and this throws, and if the key is
                // missing, new URL(null) throws. Either way the catch below turns it into an
                // "unreachable" failure.
                String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString(LOGIN_URL_KEY);
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Only pairs after the first get a leading "&". For example, {user_id="a b",
                    // session_id="s"} becomes "user_id=a+b&session_id=s", in the map's iteration
                    // order. A null value throws inside encode and ends up as a failure.
                    form.append(form.length() == 0 ? "" : "&")
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                JSONObject answer;
                // A status of 400 or more reads the error stream instead, so a JSON body sent with
                // an error status is still parsed.
                try (InputStream in = connection.getResponseCode() < 400
                        ? connection.getInputStream() : connection.getErrorStream()) {
                    answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // A missing or non-numeric code gives -1, so only an explicit code of 0 counts as
                // success.
                if (answer.optInt("code", -1) == 0) {
                    Bundle bundle = new Bundle();
                    // optString gives "" for a missing key, so the bundle always holds all three
                    // keys.
                    bundle.putString("token", answer.optString("token"));
                    bundle.putString("uid", answer.optString("uid"));
                    bundle.putString("cch_data", answer.optString("cch_data"));
                    // The return stops the onFail post below, so each call posts exactly one
                    // answer.
                    main.post(() -> callback.onSuccess(bundle));
                    return;
                }
                // Prefers the server's message. For example, {"code":3} with no message gives
                // "login server code 3".
                failure = answer.optString("message", "login server code " + answer.opt("code"));
            } catch (Exception e) {
                failure = "login server unreachable: " + e;
            }
            // failure is assigned in more than one branch, so the lambda needs this
            // single-assignment copy.
            String message = failure;
            main.post(() -> callback.onFail(message));
        }).start();
    }
}
