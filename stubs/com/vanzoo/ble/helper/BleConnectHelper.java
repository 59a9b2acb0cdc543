package com.vanzoo.ble.helper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.bean.AutoTestConfig;
import com.vanzoo.ble.bean.LastDataBean;
import com.vanzoo.ble.bean.SystemCmd;
import com.vanzoo.ble.remote.BleCallBack;
import com.vanzoo.ble.remote.BleConnectionListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the ring maker's SDK, which no registry serves, and for the ring itself: the one
 * ring in range is read from the JSON file that -Dring names (stubs/ring.json when unset). The ring
 * answers only over the link, on the main looper, after the call that asked.
 */
public class BleConnectHelper {

    private static final String TAG = "BleConnectHelper";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Application application;
    private final String address;
    private final int batteryLevel;
    private LastDataBean lastData;
    private final List<AutoTestConfig> autoTestConfigs = new ArrayList<>();
    private boolean connected = false;
    private BleConnectionListener bleConnectionListener;
    private BleCallBack<Integer> batteryLevelListener;
    private BleCallBack<List<AutoTestConfig>> autoTestConfigListener;

    public BleConnectHelper(Application application) {
        this.application = application;
        JSONObject ring;
        try {
            ring = JSON.parseObject(Files.readString(Paths.get(System.getProperty("ring", "stubs/ring.json"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        address = ring.getString("address");
        batteryLevel = ring.getIntValue("batteryLevel");
        lastData = JSON.parseObject(ring.getString("lastData"), LastDataBean.class, Feature.SupportNonPublicField);
        autoTestConfigs.addAll(JSON.parseArray(ring.getString("autoTestConfigs"), AutoTestConfig.class));
    }

    public void setBleConnectionListener(BleConnectionListener listener) {
        bleConnectionListener = listener;
    }

    public void connection(String mac) {
        log("connection " + mac);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        boolean inRange = adapter != null && adapter.isEnabled() && address.equals(mac);
        handler.post(() -> {
            if (!inRange) {
                bleConnectionListener.onConnectionFail();
                return;
            }
            connected = true;
            bleConnectionListener.onConnectionSuccess();
            bleConnectionListener.discoveredServices();
            if (batteryLevelListener != null) {
                batteryLevelListener.result(batteryLevel);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disConnection() {
        log("disConnection");
        dropLink();
    }

    public void getLastData(BleCallBack<LastDataBean> callBack) {
        log("getLastData");
        answer(() -> callBack.result(lastData));
    }

    public void getBatteryLevel(BleCallBack<Integer> callBack) {
        log("getBatteryLevel");
        answer(() -> callBack.result(batteryLevel));
    }

    /**
     * Reports the level now and on each new connection; null cancels.
     */
    public void listenBatteryLevel(BleCallBack<Integer> callBack) {
        log("listenBatteryLevel");
        batteryLevelListener = callBack;
        if (callBack != null) {
            answer(() -> callBack.result(batteryLevel));
        }
    }

    public void listenAutoTestConfig(BleCallBack<List<AutoTestConfig>> callBack) {
        log("listenAutoTestConfig");
        autoTestConfigListener = callBack;
        reportAutoTestConfigs(callBack);
    }

    /**
     * One config a type: a known type is replaced, a new one added.
     */
    public void setAutoTestConfig(AutoTestConfig config) {
        log("setAutoTestConfig " + config.getType());
        autoTestConfigs.replaceAll(known -> known.getType() == config.getType() ? config : known);
        if (!autoTestConfigs.contains(config)) {
            autoTestConfigs.add(config);
        }
        if (autoTestConfigListener != null) {
            reportAutoTestConfigs(autoTestConfigListener);
        }
    }

    /**
     * FORMAT clears the readings and the auto-test configs; BOOT restarts the ring, which drops
     * the link.
     */
    public void setSystemCmd(int cmd) {
        log("setSystemCmd " + cmd);
        if (cmd == SystemCmd.INSTANCE.getSYSTEM_FORMAT()) {
            lastData = null;
            autoTestConfigs.clear();
        } else if (cmd == SystemCmd.INSTANCE.getSYSTEM_BOOT()) {
            dropLink();
        }
    }

    /**
     * Connected: true, and the ring drops the link to restart in boot mode. Else false.
     */
    public void switchToBoot(BleCallBack<Boolean> callBack) {
        log("switchToBoot");
        boolean switched = connected;
        handler.post(() -> callBack.result(switched));
        if (switched) {
            dropLink();
        }
    }

    private void reportAutoTestConfigs(BleCallBack<List<AutoTestConfig>> callBack) {
        List<AutoTestConfig> configs = new ArrayList<>(autoTestConfigs);
        answer(() -> callBack.result(configs));
    }

    private void answer(Runnable answer) {
        if (connected) {
            handler.post(answer);
        }
    }

    private void dropLink() {
        connected = false;
        handler.post(bleConnectionListener::disConnection);
    }

    private void log(String command) {
        if (BleApplication.isDebugEnable()) {
            Log.d(TAG, command);
        }
    }
}
