package com.example.blelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the uni-app host's part, with Robolectric as the phone: loads TestModule, switches
 * Bluetooth on and plays the calls in the file that -Dcalls names, one a line: a @UniJSMethod's
 * name and its argument (JSON for a JSONObject parameter, plain text for a String one), or
 * "advertise ADDRESS", which the radio delivers to each active scan. Each callback prints
 * "methodName -> value", until the callback is dropped. Surefire's default names leave it out of
 * the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    @Test
    public void run() throws Exception {
        TestModule module = new TestModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        shadowOf(adapter()).setEnabled(true);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split(" ", 2);
            String argument = call.length > 1 ? call[1] : null;
            if (call[0].equals("advertise")) {
                advertise(argument);
            } else if (!call[0].isEmpty()) {
                call(module, call[0], argument);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void call(UniModule module, String name, String argument) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] arguments = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        arguments[i] = new PageCallback(data -> System.out.println(name + " -> " + data));
                    } else if (types[i] == JSONObject.class) {
                        arguments[i] = JSON.parseObject(argument);
                    } else {
                        arguments[i] = argument;
                    }
                }
                method.invoke(module, arguments);
            }
        }
    }

    static void advertise(String address) {
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), null, -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The page's side of a callback: after invoke the page drops it, and later answers reach no one.
     */
    static class PageCallback implements UniJSCallback {

        private final Consumer<Object> page;
        private boolean dropped;

        PageCallback(Consumer<Object> page) {
            this.page = page;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            dropped = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!dropped) {
                page.accept(data);
            }
        }
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
