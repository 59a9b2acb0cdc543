package com.vanzoo.ble.bean;

/**
 * Stands in for the ring maker's SDK: how often the ring measures one type by itself.
 */
public class AutoTestConfig {

    private final int type;
    private final int enable;
    private final int interval;

    public AutoTestConfig(int type, int enable, int interval) {
        this.type = type;
        this.enable = enable;
        this.interval = interval;
    }

    public int getType() {
        return type;
    }

    public int getEnable() {
        return enable;
    }

    public int getInterval() {
        return interval;
    }
}
