/*
 * Application class whose startup work is entirely the inherited channel proxy application's
 * onCreate.
 */
package com.dalterio.msdk.platform;

import com.zk.chameleon.channel.ChannelProxyApplication;

public class FQApplication extends ChannelProxyApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
