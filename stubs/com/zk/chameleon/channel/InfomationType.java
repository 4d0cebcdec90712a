// Stand-in for the channel SDK's role report types, which are served by no registry.
package com.zk.chameleon.channel;

public enum InfomationType {
    ENTER_GAME_SERVER, ROLE_CREATE, ROLE_LEVEL_UP
}
