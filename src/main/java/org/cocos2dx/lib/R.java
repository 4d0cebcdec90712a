package org.cocos2dx.lib;

/**
 * Class for accessing Android resources
 */
public final class R {

    private R() {
    }

    public static final class string {
        public static final int done = 0x7f0b0028;
        public static final int go = 0x7f0b0029;
        public static final int next = 0x7f0b002a;
        public static final int search = 0x7f0b013f;
        public static final int send = 0x7f0b0141;

        private string(){}

    }

}
