// Stand-in for the channel SDK's Application, which is served by no registry; onCreate is the
// Application's.
package com.zk.chameleon.channel;

import android.app.Application;

public class ChannelProxyApplication extends Application {
}
