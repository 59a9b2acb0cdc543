/*
 * Exposes a Bluetooth LE wearable to uni-app JavaScript as a native module. It initializes a
 * shared BleConnectHelper, tracks connection state from its listener events, reads data, battery
 * and auto-test settings, and sends system commands. Results reach JavaScript as strings or JSON
 * through UniJSCallback: invoke answers once, and invokeAndKeepAlive keeps the callback for later
 * events. A firmware update runs in this order: startDfuUpdate stores the file path and address,
 * startScanBoot scans in 20-second rounds, onScanResult stops the scan on a match, and
 * initiateDfuProcess feeds the file to EasyDfu2. The listeners built in getDfu2 clear
 * isDfuUpdating when the update ends.
 */
package com.example.blelibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.goodix.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.goodix.ble.gr.toolbox.app.libfastdfu.EasyDfu2;
import com.goodix.ble.libcomx.ILogger;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.bean.AutoTestConfig;
import com.vanzoo.ble.bean.LastDataBean;
import com.vanzoo.ble.bean.SystemCmd;
import com.vanzoo.ble.helper.BleConnectHelper;
import com.vanzoo.ble.remote.BleCallBack;
import com.vanzoo.ble.remote.BleConnectionListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * Most methods need bleConnectHelper to exist first, so initialize or connect must be called
 * before the query, config and command methods.
 */
public class TestModule extends UniModule {

    /**
     * Static, so every TestModule instance shares one helper, while the connection and DFU flags
     * below belong to each instance.
     */
    private static BleConnectHelper bleConnectHelper;

    // 设备连接状态
    private boolean isConnecting = false; // 标记是否正在连接
    /**
     * Set only from listener events and disConnect; getDeviceLastData and the command methods
     * instead ask the helper's own isConnected.
     */
    private boolean isConnected = false;  // 标记设备是否已成功连接

    /**
     * Replaced on each startDfuUpdate call, so scan, logger and progress messages go to the most
     * recent caller's callback.
     */
    private UniJSCallback dfuCallback;
    private boolean isDfuUpdating = false; // 标记 DFU 升级是否进行中
    /**
     * Runs the 20-second scan timeout on the main thread; removeCallbacksAndMessages(null) on a
     * match clears every pending timer on it.
     */
    private final Handler scanAndStartDfuHandler = new Handler(Looper.getMainLooper());
    private String filePath; // 声明为类成员变量

    /**
     * Called from JavaScript on the UI thread; returns an error string when there is no context or
     * no helper.
     */
    @UniJSMethod(uiThread = true)
    public void initialize(UniJSCallback initializeCallBack) {
        // 获取 Context
        Context context = mUniSDKInstance.getContext();
        if (context != null) {
            // 如果 Context 是 Application 实例
            if (context instanceof Application) {
                // BleApplication.init needs an Application, so any other context is replaced by
                // its application context before the cast.
                BleApplication.init((Application) context);  // 直接使用 context
            } else {
                // 如果 Context 不是 Application，可以通过 getApplicationContext 获取
                BleApplication.init((Application) context.getApplicationContext());
            }
            // 获取并初始化 BleConnectHelper
            BleApplication.setDebugEnable(true);  // 开启调试模式
            // Reassigns the shared helper on every initialize call, so a later call can swap the
            // helper other instances use.
            bleConnectHelper = BleApplication.getBleConnectHelper();
            if (bleConnectHelper == null) {
                initializeCallBack.invoke("Initialization failed: BleConnectHelper is null");
                Log.e("TestModule", "Initialization failed: BleConnectHelper is null");
            } else {
                // 如果设备没有连接并且没有在连接中，才设置连接监听器
                if (!isConnected && !isConnecting) {
                    // The initialize callback becomes the connection listener here, so it later
                    // receives the JSON connection codes as well as the success string.
                    setBleConnectionListener(initializeCallBack);
                }
                // Kept alive because the same callback may also receive connection events
                // registered just above.
                initializeCallBack.invokeAndKeepAlive("Initialization successful");
            }
        } else {
            // Context 为 null 的情况处理
            initializeCallBack.invoke("Context is null, initialization failed.");
            Log.e("TestModule", "Context is null, initialization failed.");
        }
    }

    @UniJSMethod(uiThread = true)
    public void setListenAutoConfig(UniJSCallback autoTestConfigCallback) {
        // Each configuration list reported by the helper is turned into a JSON array string, for
        // example two entries give "[{type,enable,interval},{...}]" in list order.
        bleConnectHelper.listenAutoTestConfig(new BleCallBack<List<AutoTestConfig>>() {
            @Override
            public void result(List<AutoTestConfig> autoTestConfigList) {
                // A null list and an empty list are both reported with the same message instead of
                // an empty array.
                if (autoTestConfigList != null && !autoTestConfigList.isEmpty()) {
                    try {
                        // 将 AutoTestConfig 列表转换为 JSON 数据
                        JSONArray jsonArray = new JSONArray();  // 创建一个 JSONArray 来存储配置数据

                        for (AutoTestConfig autoTestConfig : autoTestConfigList) {
                            JSONObject jsonObject = new JSONObject();  // 为每个 AutoTestConfig 创建一个 JSONObject
                            jsonObject.put("type", autoTestConfig.getType());
                            jsonObject.put("enable", autoTestConfig.getEnable());
                            jsonObject.put("interval", autoTestConfig.getInterval());
                            jsonArray.add(jsonObject);  // 将 JSONObject 添加到 JSONArray 中
                        }

                        // 调用 callback 将 JSONArray 转换为字符串并返回给uniapp端
                        autoTestConfigCallback.invokeAndKeepAlive(jsonArray.toString());
                    } catch (Exception e) {
                        // 异常处理
                        autoTestConfigCallback.invokeAndKeepAlive("解析配置列表失败：" + e.getMessage());
                    }
                } else {
                    // The callback stays alive, so the empty-list message and later lists reach
                    // the same JavaScript handler.
                    autoTestConfigCallback.invokeAndKeepAlive("配置列表为空");
                }
            }
        });
    }

    /**
     * Every event is sent as a JSON object whose only key is "code", holding the event name, and
     * the callback is kept alive for the next event.
     */
    @UniJSMethod(uiThread = true)
    public void setBleConnectionListener(UniJSCallback connectionCallback) {
        // 设置连接状态监听器
        bleConnectHelper.setBleConnectionListener(new BleConnectionListener() {
            @Override
            public void disConnection() {
                // A disconnect clears both flags so that the next connect call starts a new
                // attempt instead of answering "already connected" or "connecting".
                isConnected = false;
                isConnecting = false;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "disConnection");
                connectionCallback.invokeAndKeepAlive(jsonObject);
            }

            // Service discovery leaves both flags unchanged; only success, failure and disconnect
            // move them.
            @Override
            public void discoveredServices() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "discoveredServices");
                connectionCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onConnectionFail() {
                isConnected = false;
                isConnecting = false;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "onConnectionFail");
                connectionCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onConnectionSuccess() {
                // Clearing isConnecting here ends the "正在连接中..." state that blocks repeated
                // connect calls.
                isConnected = true;
                isConnecting = false;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "onConnectionSuccess");
                connectionCallback.invokeAndKeepAlive(jsonObject);
            }
        });
    }

    /**
     * Expects option.macAddress; its toString() value is passed as the address to
     * helper.connection.
     */
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject option, UniJSCallback connectCallback) {
        Object macAddress = option.get("macAddress");
        // When the helper is missing, it is created, a connection is started and isConnecting is
        // set; control then falls to the checks below, which see isConnecting and answer
        // "正在连接中..." without a second attempt.
        if (bleConnectHelper == null) {
            BleApplication.init((Application) mUniSDKInstance.getContext().getApplicationContext());
            bleConnectHelper = BleApplication.getBleConnectHelper();
            isConnecting = true;  // 标记设备正在连接中
            setBleConnectionListener(connectCallback);
            bleConnectHelper.connection(macAddress.toString());
            connectCallback.invokeAndKeepAlive("重新初始化");
        }

        // Order matters: an established connection wins over one in progress, and only when
        // neither flag is set is a new attempt made.
        if (bleConnectHelper != null) {
            // 如果设备已经连接，直接反馈给uniapp端
            if (isConnected) {
                connectCallback.invoke("设备已经连接");  // 返回给uniapp端
                return;  // 结束方法
            }

            // 如果设备正在连接中，避免重复连接
            if (isConnecting) {
                // The callback stays alive so the listener events of the attempt already running
                // still reach this caller.
                connectCallback.invokeAndKeepAlive("正在连接中...");  // 返回给uniapp端
                return;  // 结束方法
            }

            // 设备未连接且没有在连接中，才进行连接
            isConnecting = true;  // 标记设备正在连接中
            // Registers this caller's callback for connection events before connecting, so the
            // result of this attempt is delivered to it.
            setBleConnectionListener(connectCallback);
            bleConnectHelper.connection(macAddress.toString());
            connectCallback.invokeAndKeepAlive("正在连接...");  // 返回给uniapp端
        } else {
            connectCallback.invoke("BleConnectHelper 初始化失败");  // 返回给uniapp端
        }
    }

    /**
     * deviceType "shose" returns only step, totalcalorie and totalDistance; any other value, for
     * example "ring", returns all 14 fields.
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceLastData(String deviceType, UniJSCallback lastDataCallBack) {
        if (bleConnectHelper != null) {
            // Uses the helper's connection state, not the module's isConnected flag, so it still
            // works when the connection was made outside connect.
            if (bleConnectHelper.isConnected()) {
                bleConnectHelper.getLastData(new BleCallBack<LastDataBean>() {
                    @Override
                    public void result(LastDataBean deviceLastData) {
                        // 使用 JSONObject 来返回结构化的 JSON 数据
                        JSONObject jsonObject = new JSONObject();

                        if (deviceLastData != null) {
                            // The comparison is exact and case-sensitive, so "Shose" falls to the
                            // full 14-field branch.
                            if (deviceType.equals("shose")) {
                                jsonObject.put("step", deviceLastData.getStep());
                                jsonObject.put("totalcalorie", deviceLastData.getTotalCalorie());
                                jsonObject.put("totalDistance", deviceLastData.getTotalDistance());
                            } else {
                                jsonObject.put("bloodHighPressure", deviceLastData.getBloodHighPressure());
                                jsonObject.put("bloodLowPressure", deviceLastData.getBloodLowPressure());
                                jsonObject.put("bloodoxygen", deviceLastData.getBloodOxygen());
                                jsonObject.put("ecg", deviceLastData.getEcg());
                                jsonObject.put("hrv", deviceLastData.getHrv());
                                jsonObject.put("bodyTemperature", deviceLastData.getBodyTemperature());
                                jsonObject.put("distance", deviceLastData.getDistance());
                                jsonObject.put("heartRate", deviceLastData.getHeartRate());
                                jsonObject.put("pressure", deviceLastData.getPressure());
                                jsonObject.put("sleepTime", deviceLastData.getSleepTime());
                                jsonObject.put("sportType", deviceLastData.getSportType());
                                jsonObject.put("step", deviceLastData.getStep());
                                jsonObject.put("totalcalorie", deviceLastData.getTotalCalorie());
                                jsonObject.put("totalDistance", deviceLastData.getTotalDistance());
                            }

                            // 将 JSONObject 返回给uniapp端
                            if (lastDataCallBack != null) {
                                lastDataCallBack.invoke(jsonObject);
                            }
                        } else {
                            // 如果数据为空，返回错误信息
                            Log.e("TestModule", "deviceLastData is null");
                            if (lastDataCallBack != null) {
                                lastDataCallBack.invoke("deviceLastData is null");
                            }
                        }
                    }
                });
            } else {
                lastDataCallBack.invoke("设备未连接");  // 返回给uniapp端的提示
            }
        } else {
            Log.e("TestModule", "BleConnectHelper is null");
            if (lastDataCallBack != null) {
                lastDataCallBack.invoke("BleConnectHelper is null");
            }
        }
    }

    /**
     * Each battery level the helper reports is passed to JavaScript as an Integer through the
     * kept-alive callback.
     */
    @UniJSMethod(uiThread = true)
    public void listenBatteryLevel(UniJSCallback batteryLevelChangeCallback) {
        if (bleConnectHelper != null) {
            bleConnectHelper.listenBatteryLevel(new BleCallBack<Integer>() {
                @Override
                public void result(Integer batteryLevel) {
                    batteryLevelChangeCallback.invokeAndKeepAlive(batteryLevel);
                }
            });

        } else {
            batteryLevelChangeCallback.invoke("bleConnectHelper 未初始化");
        }
    }

    /**
     * With no helper the callback is never invoked, so the JavaScript side gets no answer.
     */
    @UniJSMethod(uiThread = true)
    public void getBatteryLevel(UniJSCallback batteryLevelCallback) {
        if (bleConnectHelper != null) {
            bleConnectHelper.getBatteryLevel(new BleCallBack<Integer>() {
                @Override
                public void result(Integer batteryLevel) {
                    batteryLevelCallback.invoke(batteryLevel);
                }
            });
        }
    }

    /**
     * Passes null in place of a listener and reports success right away; when the helper is
     * missing, nothing is invoked.
     */
    @UniJSMethod(uiThread = true)
    public void cancellistenBatteryLevel(UniJSCallback cancelListenLevel) {
        if (bleConnectHelper !=null) {
            bleConnectHelper.listenBatteryLevel(null);
            cancelListenLevel.invoke("停止电量监听成功");
        }
    }

    @UniJSMethod(uiThread = true)
    public void disConnect(UniJSCallback disConnectCallback) {
        if (bleConnectHelper != null && bleConnectHelper.isConnected()) {
            bleConnectHelper.disConnection();
            // The flags are cleared in both branches so a stale isConnecting cannot block the next
            // connect call.
            isConnected = false;
            isConnecting = false;
            disConnectCallback.invoke("断开成功");
        } else {
            isConnected = false;
            isConnecting = false;
            disConnectCallback.invoke("未连接");
        }
    }

    /**
     * Only asks the helper to switch the device to boot mode and returns true or an error message;
     * scanning for the boot device happens in startDfuUpdate.
     */
    @UniJSMethod(uiThread = true)
    public void switchToBootAndScan(UniJSCallback switchToBootAndScanCallback) {
        // 尝试获取设备信息，检查是否已经连接到设备
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            switchToBootAndScanCallback.invoke("设备未连接或 BleConnectHelper 未初始化");
            return;
        }
        // 设置设备为 Boot 模式
        bleConnectHelper.switchToBoot(new BleCallBack<Boolean>() {
            @Override
            public void result(Boolean success) {
                // The Boolean result is unboxed here, so the helper is expected to report true or
                // false.
                if (success) {
                    switchToBootAndScanCallback.invoke(true); // 切换成功，返回 true
                } else {
                    switchToBootAndScanCallback.invoke("切换到 Boot 模式失败"); // 切换失败，返回错误信息
                }
            }
        });
    }

    /**
     * Expects options.filePath and options.device; both are stored on the module because the scan
     * callback reads them later, after this method has returned.
     */
    @UniJSMethod(uiThread = true)
    public void startDfuUpdate(JSONObject options, UniJSCallback startDfuUpdateCallback) {
        System.gc();
        System.runFinalization();
        filePath = options.getString("filePath");        // 直接赋值给类变量
        mBootMacAddress = options.getString("device");  // 直接赋值给类变量
        // Stored before validation so the parameter error below is also reported through it.
        dfuCallback = startDfuUpdateCallback;
        // 验证参数
        if (filePath == null || mBootMacAddress == null) {
            dfuCallback.invoke("文件路径或设备地址为空，请检查输入参数");
            return;
        }
        // isDfuUpdating is set only once the boot device is found. A repeated call while still
        // scanning gives the scan its full number of rounds again and reaches startScanBoot, which
        // returns early because isScanning is already true.
        if (!isDfuUpdating) {
            scanRestarts = 0;
            startScanBoot();
        } else {
            dfuCallback.invoke("DFU 升级已在进行中");
        }
    }

    /**
     * Returns null when the adapter is missing or disabled; otherwise Android builds a device
     * object for the address without checking that it is in range.
     */
    public BluetoothDevice getDeviceByMacAddress(String macAddress) {
        // 获取默认的蓝牙适配器实例
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 检查设备是否支持蓝牙
        if (bluetoothAdapter == null) {
            return null; // 设备不支持蓝牙
        }

        // 检查蓝牙是否启用
        if (!bluetoothAdapter.isEnabled()) {
            return null; // 蓝牙未启用
        }

        // 通过 MAC 地址获取远程蓝牙设备
        return bluetoothAdapter.getRemoteDevice(macAddress);
    }

    /**
     * Runs from onScanResult after the scan has stopped; isDfuUpdating is set before EasyDfu2
     * starts so that a second match or call is turned away.
     */
    private void initiateDfuProcess(String bootMacAddress) {
        if (isDfuUpdating) {
            dfuCallback.invoke("DFU 升级已在进行中");
            return;
        }
        // DFU 升级逻辑
        BluetoothDevice deviceFromMacAddress = getDeviceByMacAddress(bootMacAddress);
        // Every early exit below puts this flag back to false; after a successful start only
        // onDfuComplete or onDfuError clear it.
        isDfuUpdating = true;
        EasyDfu2 dfu2 = getDfu2(dfuCallback);
        if (dfu2 == null) {
            dfuCallback.invoke("DFU 实例化失败");
            isDfuUpdating = false;
            return;
        }

        // try-with-resources closes the firmware stream when startDfu returns or throws, and a
        // missing file surfaces as an IOException handled below.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            dfuCallback.invokeAndKeepAlive("开始 DFU 升级...");
            // A false return means the update did not start, so the flag is cleared and the error
            // callback ends the session.
            boolean started = dfu2.startDfu(mUniSDKInstance.getContext(), deviceFromMacAddress, inputStream);
            if (!started) {
                isDfuUpdating = false;
                dfuCallback.invoke("DFU 升级启动失败，请检查连接状态或设备支持情况");
            }
        } catch (IOException e) {
            dfuCallback.invoke("文件加载失败或升级异常：" + e.getMessage());
            isDfuUpdating = false;
        }
    }

    /**
     * True from the start of a scan until a match, a timeout, or an adapter failure; it makes
     * startScanBoot ignore calls while a scan runs.
     */
    private boolean isScanning = false;
    private int scanRestarts = 0; // 本次扫描已重新开始的次数
    /**
     * Trace: the first timeout raises scanRestarts to 1 and the second to 2, both of which rescan;
     * the third gives 3, which exceeds 2 and ends with the failure message, so there are three
     * 20-second rounds.
     */
    private static final int MAX_SCAN_RESTARTS = 2; // 最多扫描三轮，共一分钟
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner mBleScanner;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Overwritten by startDfuUpdate before any scan begins, and compared with each scanned device
     * address.
     */
    private String mBootMacAddress = "目标设备MAC地址";

    /**
     * Receives results only for devices that match the name filters set in startScanBoot; the
     * address check then picks the device the caller asked for.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i("YourPlugin", "onScanResult --> result = " + result);
            // The comparison is case-sensitive, so the device option must be written the way
            // BluetoothDevice.getAddress returns it.
            if (result != null && result.getDevice() != null) {
                // 直接使用类级变量 mBootMacAddress
                if (result.getDevice().getAddress().equals(mBootMacAddress)) {
                    // Stopping the scan and clearing isScanning before starting DFU keeps a later
                    // result from starting a second update. The pending 20-second timer is removed,
                    // so it cannot cut short a scan that a later startDfuUpdate begins.
                    mBleScanner.stopScan(this); // 停止扫描
                    isScanning = false; // 更新扫描状态
                    scanAndStartDfuHandler.removeCallbacksAndMessages(null);
                    // 调用初始化 DFU 升级进程的方法
                    initiateDfuProcess(mBootMacAddress);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logs; isScanning stays true, so the pending timer still stops and restarts the
            // scan when its 20 seconds end.
            Log.i("YourPlugin", "onScanFailed --> errorCode = " + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only counted in the log, because the scan uses no report delay and
            // delivers matches one at a time through onScanResult.
            Log.i("YourPlugin", "onBatchScanResults --> results.size = " + (results != null ? results.size() : 0));
        }
    };

    /**
     * Only one scan runs at a time. Without an enabled adapter, neither a scan nor a timer is
     * started, and the DFU callback is told.
     */
    private void startScanBoot() {
        // Called by startDfuUpdate with scanRestarts reset to 0, and again from its own timeout
        // for each new round.
        Log.i("YourPlugin", "startScanBoot --> isScanning = " + isScanning);
        if (isScanning) {
            return;
        }

        // 标记设备正在扫描设备
        isScanning = true;

        // 启动设备扫描
        mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched again each round, so turning Bluetooth off between rounds ends
        // the scan with the message below.
        bluetoothAdapter = mBluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // 蓝牙不可用或未打开，未开始扫描
            isScanning = false;
            dfuCallback.invoke("蓝牙不可用或未打开");
            return;
        }

        // 获取 BluetoothLeScanner
        mBleScanner = bluetoothAdapter.getBluetoothLeScanner();

        // 配置扫描过滤器
        List<ScanFilter> filters = new ArrayList<>();
        // A list of ScanFilters matches a device that passes any one of them, so advertisements
        // named either HXZ_BOOT or RING_BOOT are delivered.
        ScanFilter filter1 = new ScanFilter.Builder().setDeviceName("HXZ_BOOT").build();
        ScanFilter filter2 = new ScanFilter.Builder().setDeviceName("RING_BOOT").build();
        filters.add(filter1);
        filters.add(filter2);

        // 创建扫描设置
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)  // 设置扫描模式
                .build();

        // 开始扫描
        mBleScanner.startScan(filters, scanSettings, mScanCallback);

        // 扫描超时后停止并重新开始扫描，最多 MAX_SCAN_RESTARTS 次，之后停止并告知
        scanAndStartDfuHandler.postDelayed(() -> {
            // When a match has cleared isScanning, the timer does nothing; removing it in
            // onScanResult normally keeps it from running at all.
            if (isScanning) {
                mBleScanner.stopScan(mScanCallback);
                isScanning = false;
                // The prefix increment counts this timeout before the comparison, which is what
                // limits the scan to three rounds.
                if (++scanRestarts <= MAX_SCAN_RESTARTS) {
                    startScanBoot();
                } else {
                    dfuCallback.invoke("未找到 Boot 设备，已停止扫描");
                }
            }
        }, 20000);
    }

    /**
     * Builds an EasyDfu2 whose log and progress events are all forwarded to the given callback;
     * returns null when construction throws.
     */
    private EasyDfu2 getDfu2(UniJSCallback dfuCallback) {
        try {
            EasyDfu2 easyDfu2 = new EasyDfu2();
            dfuCallback.invokeAndKeepAlive("EasyDfu2 实例化成功");
            // Verbose messages are dropped; the debug, info, warning and error levels reach
            // JavaScript with a "[LEVEL]" prefix.
            easyDfu2.setLogger(new ILogger() {
                @Override
                public void v(String tag, String msg) {
                }

                @Override
                public void d(String tag, String msg) {
                    dfuCallback.invokeAndKeepAlive("[DEBUG] " + msg);
                }

                @Override
                public void i(String tag, String msg) {
                    dfuCallback.invokeAndKeepAlive("[INFO] " + msg);  // 返回给 uniapp 端信息
                }

                @Override
                public void w(String tag, String msg) {
                    dfuCallback.invokeAndKeepAlive("[WARN] " + msg);  // 返回给 uniapp 端警告
                }

                @Override
                public void e(String tag, String msg) {
                    dfuCallback.invokeAndKeepAlive("[ERROR] " + msg);  // 返回给 uniapp 端错误
                }

                @Override
                public void e(String tag, String msg, Throwable t) {
                    dfuCallback.invokeAndKeepAlive("[ERROR] " + msg + " - " + t.getMessage());  // 返回给 uniapp 端错误和异常信息
                }
            });

            easyDfu2.setListener(new DfuProgressCallback() {
                @Override
                public void onDfuStart() {
                    dfuCallback.invokeAndKeepAlive("DFU 升级开始");
                }

                @Override
                public void onDfuProgress(int percent) {
                    dfuCallback.invokeAndKeepAlive("升级进度：" + percent + "%");
                }

                @Override
                public void onDfuComplete() {
                    // Completion and errors use invoke rather than invokeAndKeepAlive, so each is
                    // the final message sent on this callback.
                    isDfuUpdating = false;
                    dfuCallback.invoke("DFU 升级完成");
                }

                @Override
                public void onDfuError(String message, Error error) {
                    // Clearing the flag lets a new startDfuUpdate call scan and update again.
                    isDfuUpdating = false;  // 重置 DFU 升级状态
                    dfuCallback.invoke("DFU 升级失败：" + message + " - " + (error != null ? error.getMessage() : "未知错误"));
                }
            });
            return easyDfu2;
        } catch (Exception e) {
            dfuCallback.invokeAndKeepAlive("[ERROR] EasyDfu2 实例化失败：" + e.getMessage());
            e.printStackTrace();  // 打印完整堆栈
        }
        return null;
    }

    /**
     * Reads type, enabled and interval from the JSON argument; the callback is invoked only when
     * the device is not connected or the helper call throws.
     */
    @UniJSMethod(uiThread = true)
    public void setAutoTestConfig(JSONObject autoTestConfig, UniJSCallback setAutoTestConfigCallback) {
        int type = autoTestConfig.getInteger("type");
        boolean enabled = autoTestConfig.getBoolean("enabled");
        int interval = autoTestConfig.getIntValue("interval");
        // The device takes an int flag, so true becomes 1 and false becomes 0.
        int enable = enabled ? 1 : 0;

        int typeConstant = 0;
        // Types 0 to 5 pass through unchanged, type 10 becomes 0x8F, and any other value becomes
        // 0; for example, type 7 is sent as 0.
        switch (type) {
            case 0:
                typeConstant = 0;
                break;
            case 1:
                typeConstant = 1;
                break;
            case 2:
                typeConstant = 2;
                break;
            case 3:
                typeConstant = 3;
                break;
            case 4:
                typeConstant = 4;
                break;
            case 5:
                typeConstant = 5;
                break;
            case 10:
                typeConstant = 0x8F;
                break;
            default:
                typeConstant = 0;  // 默认值（如果 type 未知）
        }

        // 检查设备是否已连接
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            setAutoTestConfigCallback.invoke("设备未连接，请先连接设备");
            return;
        }

        // 创建 AutoTestConfig 实例
        AutoTestConfig config = new AutoTestConfig(typeConstant, enable, interval);

        // 设置自动测试配置
        try {
            // Exceptions thrown by the helper are reported as a failure message; a call that
            // returns normally sends nothing back.
            bleConnectHelper.setAutoTestConfig(config);
        } catch (Exception e) {
            setAutoTestConfigCallback.invoke("自动测试配置设置失败");
        }
    }

    /**
     * The JSON argument is not read; the command goes out only when the helper reports a
     * connection.
     */
    @UniJSMethod(uiThread = true)
    public void systemFormat(JSONObject jsonObject, UniJSCallback systemFormatCallback) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            systemFormatCallback.invoke("设备未连接，请先连接设备");
            return;
        }

        // The format command comes from the SystemCmd singleton and is handed to the helper in one
        // call.
        bleConnectHelper.setSystemCmd(SystemCmd.INSTANCE.getSYSTEM_FORMAT());
        // This reports that the command was handed to the helper, not that the device carried it
        // out.
        systemFormatCallback.invoke("系统格式化命令已发送");
    }

    /**
     * The same connection check as systemFormat, followed by the boot command from SystemCmd.
     */
    @UniJSMethod(uiThread = true)
    public void systemReboot(JSONObject jsonObject, UniJSCallback systemRebootCallBack) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            systemRebootCallBack.invoke("设备未连接，请先连接设备");
            return;
        }

        // As with systemFormat, the reply follows the helper call directly, without waiting for a
        // device response.
        bleConnectHelper.setSystemCmd(SystemCmd.INSTANCE.getSYSTEM_BOOT());
        systemRebootCallBack.invoke("系统重启命令已发送");
    }

}
