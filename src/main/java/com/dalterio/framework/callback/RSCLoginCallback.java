package com.dalterio.framework.callback;

import android.os.Bundle;

/** Answer of the game's login server: token, uid and cch_data, or why it failed. */
public interface RSCLoginCallback {
    void onSuccess(Bundle bundle);

    void onFail(String message);
}
