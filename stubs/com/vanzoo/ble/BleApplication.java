package com.vanzoo.ble;

import android.app.Application;

import com.vanzoo.ble.helper.BleConnectHelper;

/**
 * Stands in for the ring maker's SDK entry point, which no registry serves: one BleConnectHelper
 * for each Application that it is initialised with.
 */
public class BleApplication {

    private static Application application;
    private static BleConnectHelper bleConnectHelper;
    private static boolean debugEnable = false;

    public static void init(Application app) {
        if (app != application) {
            application = app;
            bleConnectHelper = new BleConnectHelper(app);
        }
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static boolean isDebugEnable() {
        return debugEnable;
    }

    public static BleConnectHelper getBleConnectHelper() {
        return bleConnectHelper;
    }
}
