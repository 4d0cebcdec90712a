// Stand-in for the channel SDK's account listener, which is served by no registry.
package com.zk.chameleon.channel;

public interface ZKChannelAccountActionListener {
    void onAccountLogout();
}
