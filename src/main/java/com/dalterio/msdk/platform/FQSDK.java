/*
 * Adapts the shared platform lifecycle in PlatformCore to the ZKChannelInterface channel SDK, and
 * reports each channel result back through getPlatformCallBack(). mInit must run first, because it
 * stores the Activity that every later channel call and lifecycle forward uses. A login or an
 * account switch both run the channel login. The channel's user_id and session_id are then passed
 * to loginToServer. The shared isUserSwitchAccount flag decides whether the final outcome is
 * reported as a login or as a switch. Payments and role reports turn the caller's maps into the
 * JSON or argument shapes the channel expects.
 */
package com.dalterio.msdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalterio.framework.callback.RSCLoginCallback;
import com.dalterio.msdk.platform.api.PlatformCore;
import com.zk.chameleon.channel.InfomationType;
import com.zk.chameleon.channel.ZKChannelAccountActionListener;
import com.zk.chameleon.channel.ZKChannelInterface;
import com.zk.chameleon.channel.ZKChannelUnionCallBack;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FQSDK extends PlatformCore {
    /**
     * Prefix placed on log lines and on some failure messages so that entries from this channel
     * can be told apart.
     */
    private static final String CCH_name = "飞趣 -- ";
    /**
     * Set only in mInit; stays null until then, which is why the lifecycle forwards below check it
     * before calling the channel.
     */
    private Activity mActivity;
    private Context mContext;
    /**
     * True only while a switch started by mUserSwitch is in progress. mUserLogin clears it, and
     * each server login result clears it after reporting.
     */
    private boolean isUserSwitchAccount = false;

    @Override
    public void mInit(Context context) {
        super.mInit(context);
        mContext = context;
        // The context must be an Activity, otherwise this cast throws ClassCastException before
        // any channel call is made.
        mActivity = (Activity) context;
        sendLog(CCH_name + "init ");
        // The channel's onCreate is forwarded before init is requested, so init runs against an
        // Activity the channel has already seen.
        ZKChannelInterface.onCreate(mActivity,null);
        sdkInit();
    }

    private void sdkInit(){
        ZKChannelInterface.init(mActivity, new ZKChannelUnionCallBack<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                sendLog(CCH_name + "初始化 onSuccess: " + integer);
                // A successful callback does not mean init succeeded: only code 0 does. For
                // example, onSuccess(2) is reported as onInitFail with "2" in the message.
                if (integer == 0){
                    getPlatformCallBack().onInitSuccess();
                } else {
                    getPlatformCallBack().onInitFail(CCH_name + " Init failed： " + integer);
                }
            }

            @Override
            public void onFailure(int i, String s) {
                sendLog(CCH_name + "初始化 onFailure: " + i + "-" + s);
                getPlatformCallBack().onInitFail(CCH_name + " Init failed: " + i + "-" + s);
            }
        });
    }

    @Override
    public void mUserLogin(Context context) {
        super.mUserLogin(context);
        // Cleared here so that a plain login is reported as a login even if an earlier switch left
        // the flag set.
        isUserSwitchAccount = false;
        sendLog(CCH_name + "login");
        sdkLogin();
    }

    private void sdkLogin(){
        ZKChannelInterface.login(mActivity,
                new ZKChannelUnionCallBack<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        sendLog(CCH_name + "渠道登录成功： " + jsonObject);
                        // optString returns an empty string for a missing key, so the map below
                        // always holds both keys, with empty values rather than null.
                        String uid = jsonObject.optString("user_id");
                        String token = jsonObject.optString("session_id");
                        HashMap<String, String> map = new HashMap<>();
                        map.put("user_id", uid);
                        map.put("session_id", token);
                        login2RSService(map);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        sendLog(CCH_name + "渠道登录失败： " + i + " - " + s);
                        // Channel failures use the current flag, so a failure after mUserSwitch is
                        // reported as a switch failure.
                        handleLoginAndSwitchCallbackFail(isUserSwitchAccount,i + " - " + s);
                    }
                }, new ZKChannelAccountActionListener() {
                    @Override
                    public void onAccountLogout() {
                        sendLog(CCH_name+"渠道账号登出");
                        getPlatformCallBack().onLogoutSuccess();
                    }
                });
    }
    /*切换账号*/
    @Override
    public void mUserSwitch(Context context) {
        super.mUserSwitch(context);
        sendLog(CCH_name + "mUserSwitch");
        // Set before sdkLogin so that both the channel callback and the server callback report
        // this attempt as a switch.
        isUserSwitchAccount = true;
        sdkLogin();
    }

    @Override
    public void mLogout() {
        super.mLogout();
        ZKChannelInterface.logout(mActivity);
    }

    @Override
    public void mUserPay(Context context, HashMap<String, String> hashMap) {
        super.mUserPay(context, hashMap);
        sendLog(CCH_name + "user pay");
        sdkPay(hashMap);
    }

    private void sdkPay(HashMap<String, String> hashMap){
        // The order fields arrive as one JSON string under order_cch_data. Any required key read
        // with getString that is missing throws JSONException, which leads to the onPayFail below.
        String orderCchData = hashMap.get("order_cch_data");
        try {
            JSONObject jsonObject = new JSONObject(orderCchData);
            String roleId               = jsonObject.getString("role_id");
            String roleName             = jsonObject.getString("role_name");
            String roleLevel            = jsonObject.getString("role_level");
            String serverId             = jsonObject.getString("server_id");
            String serverName           = jsonObject.getString("server_name");
            // Optional fields fall back to defaults: one item when buy_number is absent, and an
            // empty extra string.
            int buyNum                  = jsonObject.optInt("buy_number", 1);
            String amount               = jsonObject.getString("order_amt_cent");
            String extension            = jsonObject.optString("extra", "");
            String productId            = jsonObject.getString("product_id");
            String productName          = jsonObject.getString("product_name");
            String productDesc          = jsonObject.getString("product_desc");
            String orderId              = jsonObject.getString("trans_no");
            String callbackUrl          = jsonObject.getString("notify_url");
            sendLog("支付参数： \n" + "roleId = " + roleId + "\nroleName = " + roleName + "\nroleLevel = " + roleLevel
                    + "\nproductDesc = " + productDesc + "\nserverId = " + serverId + "\nserverName = " + serverName
                    + "\nbuyNum = " + buyNum + "\namount = " + amount + "\nextension = " + extension
                    + "\nproductName = " + productName + "\nproductDesc = " + productDesc + "\norderId = " + orderId
                    + "\ncallbackUrl = " + callbackUrl);

            ZKChannelInterface.buy(mActivity,
                    orderId, Integer.parseInt(amount),
                    productId,productName,buyNum,productDesc,
                    roleId,roleName,roleLevel,
                    0,"0","无",
                    serverId,serverName,extension,new ZKChannelUnionCallBack<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            sendLog(CCH_name + "渠道支付成功");
                            // Success carries an empty Bundle; no channel data is passed on.
                            getPlatformCallBack().onPaySuccess(new Bundle());
                        }

                        @Override
                        public void onFailure(int i, String s) {
                            sendLog(CCH_name + "渠道支付失败： " + i + " - " + s);
                            getPlatformCallBack().onPayFail(i + " - " + s);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            sendLog("渠道支付参数解析失败");
            getPlatformCallBack().onPayFail("渠道支付参数解析失败");
        }
    }

    @Override
    public void mRoleEnterGame(HashMap<String, String> hashMap) {
        super.mRoleEnterGame(hashMap);
        // Each role event differs only in the InfomationType passed; here entering a server maps
        // to ENTER_GAME_SERVER.
        submitRoleInfo(InfomationType.ENTER_GAME_SERVER,hashMap);
    }

    @Override
    public void mRoleCreate(HashMap<String, String> hashMap) {
        super.mRoleCreate(hashMap);
        submitRoleInfo(InfomationType.ROLE_CREATE,hashMap);
    }

    @Override
    public void mRoleUpgrade(HashMap<String, String> hashMap) {
        super.mRoleUpgrade(hashMap);
        submitRoleInfo(InfomationType.ROLE_LEVEL_UP,hashMap);
    }

    @Override
    public void mExitGame(Context context) {
        super.mExitGame(context);
        sendLog(CCH_name + "exit");
        sdkExit();
    }

    private void sdkExit(){
        ZKChannelInterface.exit(mActivity, new ZKChannelUnionCallBack<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                getPlatformCallBack().onExitGameSuccess();
            }

            @Override
            public void onFailure(int i, String s) {
                // Failure codes choose the outcome. -1 asks the player to confirm: confirming
                // reports exit success, while cancelling only closes the dialog and reports
                // nothing. 1 reports exit failure and 0 reports exit success. Any other code
                // produces no callback.
                if (i == -1){
                    new AlertDialog.Builder(mActivity)
                            .setTitle("退出")
                            .setMessage("是否退出游戏?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    getPlatformCallBack().onExitGameSuccess();
                                }
                            })
                            .setNegativeButton("取消", null).show();
                } else if (i == 1){
                    getPlatformCallBack().onExitGameFail();
                } else if (i == 0){
                    getPlatformCallBack().onExitGameSuccess();
                }
            }
        });
    }

    /**
     * 执行登录命令
     * */
    private void login2RSService(HashMap<String,String> hashMap){
        // loginToServer comes from PlatformCore and receives the user_id and session_id map built
        // in sdkLogin.
        loginToServer(hashMap, new RSCLoginCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // Only token and uid are copied into the Bundle given to the platform; cch_data
                // from the server is only logged.
                Bundle callBack = new Bundle();
                callBack.putString("token", bundle.getString("token"));
                callBack.putString("uid",bundle.getString("uid"));
                handleLoginAndSwitchCallbackBundle(isUserSwitchAccount,callBack);
                // Reset after the handler call so that the handler still sees whether this attempt
                // was a switch.
                isUserSwitchAccount = false;
                sendLog(CCH_name + "call back info--->" + bundle.getString("cch_data"));
            }

            @Override
            public void onFail(String s) {
                // A server-side failure is reported with the current flag, so a failed switch is
                // reported as a switch failure.
                handleLoginAndSwitchCallbackFail(isUserSwitchAccount,s);
                // Cleared so that the next attempt starts as a plain login unless mUserSwitch sets
                // the flag again.
                isUserSwitchAccount = false;
            }
        });
    }

    @Override
    public void mOnStart() {
        super.mOnStart();
        sendLog(CCH_name+"mOnStart");
        // Lifecycle calls that arrive before mInit find mActivity null and are not forwarded to
        // the channel; the same guard is used in each forward below.
        if (mActivity != null){
            ZKChannelInterface.onStart(mActivity);
        }
    }

    @Override
    public void mOnResume() {
        super.mOnResume();
        sendLog(CCH_name+"mOnResume");
        if (mActivity != null){
            ZKChannelInterface.onResume(mActivity);
        }
    }

    @Override
    public void mOnPause() {
        super.mOnPause();
        sendLog(CCH_name+"mOnPause");
        if (mActivity != null){
            ZKChannelInterface.onPause(mActivity);
        }
    }

    @Override
    public void mOnStop() {
        super.mOnStop();
        sendLog(CCH_name+"mOnStop");
        if (mActivity != null){
            ZKChannelInterface.onStop(mActivity);
        }
    }

    @Override
    public void mOnRestart() {
        super.mOnRestart();
        sendLog(CCH_name+"mOnRestart");
        if (mActivity != null){
            ZKChannelInterface.onRestart(mActivity);
        }
    }

    @Override
    public void mOnDestroy() {
        super.mOnDestroy();
        sendLog(CCH_name+"mOnDestroy");
        if (mActivity != null){
            ZKChannelInterface.onDestroy(mActivity);
        }
    }

    @Override
    public void mOnNewIntent(Intent intent) {
        super.mOnNewIntent(intent);
        // Unlike the other forwards, this one and the permission forward write no log line.
        if (mActivity != null){
            ZKChannelInterface.onNewIntent(mActivity,intent);
        }
    }

    @Override
    public void mOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.mOnActivityResult(requestCode, resultCode, data);
        sendLog(CCH_name+"mOnActivityResult");
        if (mActivity != null){
            ZKChannelInterface.onActivityResult(mActivity,requestCode,resultCode,data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mActivity != null){
            ZKChannelInterface.onRequestPermissionsResult(mActivity,requestCode,permissions,grantResults);
        }
    }

    /**
     * Converts the caller's camelCase role map into the snake_case JSON the channel upload
     * expects. Any exception is only logged, and no platform callback is made.
     */
    private void submitRoleInfo(InfomationType type, HashMap<String, String> hashMap) {
        try{
            String serverId = hashMap.get("serverId");
            String serverName = hashMap.get("serverName");
            String roleName = hashMap.get("roleName");
            String roleId = hashMap.get("roleId");
            String balance = hashMap.get("balance");//余额
            String vip = hashMap.get("vip");//权限等级
            String roleLevel = hashMap.get("roleLevel");// 级别
            String guildName = hashMap.get("partyName");//公会名称

            JSONObject data = new JSONObject();
            // org.json's put with a null value leaves the key out, so a missing serverId,
            // serverName, roleId, roleName or roleLevel is simply absent from the upload.
            data.put("server_id",serverId);
            data.put("server_name",serverName);
            data.put("role_id",roleId);
            data.put("role_name",roleName);
            data.put("role_level",roleLevel);
            // Balance, guild name and vip are never left out: when null or empty they get fixed
            // defaults, for example a missing balance is sent as "0".
            data.put("balance",(TextUtils.isEmpty(balance) ? "0" : balance));
            data.put("union",(TextUtils.isEmpty(guildName) ? "无" : guildName));
            data.put("vip",(TextUtils.isEmpty(vip) ? "0" : vip));

            ZKChannelInterface.uploadInformation(mActivity,type,data);
        } catch (Exception ex){
            sendLog(CCH_name + "组装角色数据时发生异常: " + ex);
        }
    }

}
