package com.dalterio.msdk.platform.api;

import android.os.Bundle;

/** Implemented by the game: each platform job reports its result here. */
public interface PlatformCallBack {
    void onInitSuccess();

    void onInitFail(String message);

    void onLoginSuccess(Bundle bundle);

    void onLoginFail(String message);

    void onSwitchAccountSuccess(Bundle bundle);

    void onSwitchAccountFail(String message);

    void onLogoutSuccess();

    void onPaySuccess(Bundle bundle);

    void onPayFail(String message);

    void onExitGameSuccess();

    void onExitGameFail();
}
