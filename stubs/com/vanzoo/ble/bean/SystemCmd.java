package com.vanzoo.ble.bean;

/**
 * Stands in for the ring maker's SDK: the system commands, a Kotlin object as Java sees it.
 */
public final class SystemCmd {

    public static final SystemCmd INSTANCE = new SystemCmd();

    private SystemCmd() {
    }

    public int getSYSTEM_FORMAT() {
        return 1;
    }

    public int getSYSTEM_BOOT() {
        return 2;
    }
}
