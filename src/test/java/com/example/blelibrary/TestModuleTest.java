/*
 * Runs TestModule's page-facing methods under Robolectric and checks each answer the page would
 * get. The BleConnectHelper stub plays the ring, which these tests read from its default file
 * since they set no ring property. Each call gets a fresh PageCallback from callback(), and all of
 * them append to replies in arrival order. The stub posts its answers to the main looper, so a
 * test must call idle() before a reply can arrive. Replies a test expects before any idle() show
 * the module answering at once. setUp clears the static helper and switches Bluetooth on before
 * each test.
 */
package com.example.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives TestModule against the ring in stubs/ring.json, with Bluetooth on.
 */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {

    /**
     * initializeThenConnect expects success with this address. The stub connects only when the
     * address equals the ring file's address.
     */
    private static final JSONObject RING = JSON.parseObject("{\"macAddress\":\"C8:47:8C:10:20:30\"}");
    /**
     * DFU tests advertise this address. Advertising any other address, such as the one ending in
     * 32, brings no reply.
     */
    private static final String BOOT = "C8:47:8C:10:20:31";
    /**
     * These are compared as whole strings with String.valueOf of each answer, so key order and
     * spacing must match exactly.
     */
    private static final String SUCCESS = "{\"code\":\"onConnectionSuccess\"}";
    private static final String SERVICES = "{\"code\":\"discoveredServices\"}";
    private static final String FAIL = "{\"code\":\"onConnectionFail\"}";
    private static final String DISCONNECTION = "{\"code\":\"disConnection\"}";

    /**
     * Holds the firmware and calls files, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TestModule module = new TestModule();
    /**
     * Every assertion on the whole list fails on a single extra or missing reply.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The helper is static, so it would outlive each test's application.
        Field helper = TestModule.class.getDeclaredField("bleConnectHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // The stub fails every connection while the adapter is off.
        shadowOf(UniAppHost.adapter()).setEnabled(true);
    }

    /**
     * A PageCallback passes nothing on after its first invoke, but it keeps passing answers on
     * through invokeAndKeepAlive.
     */
    private static UniJSCallback into(List<String> list) {
        return new UniAppHost.PageCallback(data -> list.add(String.valueOf(data)));
    }

    /**
     * Runs every task posted so far, including the stub's answers and the DFU stub's progress.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page passes a new callback with each call. */
    private UniJSCallback callback() {
        return into(replies);
    }

    private String last() {
        return replies.get(replies.size() - 1);
    }

    /**
     * After idle the link is up, and clearing the list leaves only the answers that follow.
     */
    private void connect() {
        module.initialize(callback());
        module.connect(RING, callback());
        idle();
        replies.clear();
    }

    /**
     * A new connection makes the stub report the battery level to whatever listener is set.
     */
    private void reconnect() {
        module.disConnect(callback());
        idle();
        module.connect(RING, callback());
        idle();
    }

    /**
     * fluentPut keeps a path with backslashes or quotes from breaking the JSON text.
     */
    private static JSONObject dfu(String filePath) {
        return JSON.parseObject("{\"device\":\"" + BOOT + "\"}").fluentPut("filePath", filePath);
    }

    @Test
    public void initializeThenConnect() {
        module.initialize(callback());
        module.connect(RING, callback());
        idle();
        // The second connect is answered without idle, because the link is already up.
        module.connect(RING, callback());
        assertEquals(List.of("Initialization successful", "正在连接...", SUCCESS, SERVICES, "设备已经连接"), replies);
    }

    @Test
    public void connectBeforeInitializeInitializesFirst() {
        // Without initialize, the module replies that it reinitializes before it starts
        // connecting.
        module.connect(RING, callback());
        idle();
        assertEquals(List.of("重新初始化", "正在连接中...", SUCCESS, SERVICES), replies);
    }

    @Test
    public void connectFailsForAnotherAddressOrWithBluetoothOff() {
        module.initialize(callback());
        // This address differs from the ring's, so the connection fails. The next connect fails
        // even with RING because Bluetooth is off.
        module.connect(JSON.parseObject("{\"macAddress\":\"C8:47:8C:10:20:99\"}"), callback());
        idle();
        shadowOf(UniAppHost.adapter()).setEnabled(false);
        module.connect(RING, callback());
        idle();
        assertEquals(List.of("Initialization successful", "正在连接...", FAIL, "正在连接...", FAIL), replies);
    }

    @Test
    public void disConnect() {
        connect();
        module.disConnect(callback());
        idle();
        // The second disConnect is answered at once, after the posted disconnection event.
        module.disConnect(callback());
        assertEquals(List.of("断开成功", DISCONNECTION, "未连接"), replies);
    }

    @Test
    public void getDeviceLastData() {
        module.initialize(callback());
        // Before a connection, the module answers at once, with no idle.
        module.getDeviceLastData("shose", callback());
        assertEquals("设备未连接", last());
        connect();
        // "shose" keeps three keys. "ring" gives all 14, one for each field of LastDataBean.
        module.getDeviceLastData("shose", callback());
        module.getDeviceLastData("ring", callback());
        idle();
        JSONObject shoes = JSON.parseObject(replies.get(0));
        assertEquals(Set.of("step", "totalcalorie", "totalDistance"), shoes.keySet());
        assertEquals(4512, shoes.getIntValue("step"));
        JSONObject all = JSON.parseObject(replies.get(1));
        assertEquals(14, all.size());
        assertEquals(98, all.getIntValue("bloodoxygen"));
        assertEquals(36.5, all.getDoubleValue("bodyTemperature"), 0.01);
    }

    @Test
    public void batteryLevelIsReportedOnEachConnectionUntilCancelled() {
        connect();
        List<String> levels = new ArrayList<>();
        // levels trace: getBatteryLevel and the immediate listen answer give two entries. The
        // first reconnect adds a third through the listener. After the cancel, the second
        // reconnect adds none.
        module.getBatteryLevel(into(levels));
        module.listenBatteryLevel(into(levels));
        idle();
        reconnect();
        module.cancellistenBatteryLevel(callback());
        reconnect();
        assertEquals(List.of("87", "87", "87"), levels);
        assertTrue(replies.contains("停止电量监听成功"));
    }

    @Test
    public void setAutoTestConfig() {
        module.initialize(callback());
        // This is answered at once because no link is up yet.
        module.setAutoTestConfig(JSON.parseObject("{\"type\":1,\"enabled\":true,\"interval\":30}"), callback());
        assertEquals("设备未连接，请先连接设备", last());
        connect();
        module.setListenAutoConfig(callback());
        module.setAutoTestConfig(JSON.parseObject("{\"type\":10,\"enabled\":true,\"interval\":60}"), callback());
        module.setAutoTestConfig(JSON.parseObject("{\"type\":1,\"enabled\":false,\"interval\":15}"), callback());
        idle();
        // get(0) is the listener's report from before either change. get(2) shows type 1 replaced
        // where it stood and the new type appended. The boolean enabled is reported as enable 1 or
        // 0.
        assertEquals(JSON.parseArray("[{\"type\":1,\"enable\":1,\"interval\":30}]"), JSON.parseArray(replies.get(0)));
        assertEquals(JSON.parseArray("[{\"type\":1,\"enable\":0,\"interval\":15},{\"type\":143,\"enable\":1,\"interval\":60}]"),
                JSON.parseArray(replies.get(2)));
        // Format clears the stub's configs, so the next listener report is empty.
        module.systemFormat(null, callback());
        module.setListenAutoConfig(callback());
        idle();
        assertEquals("配置列表为空", last());
    }

    @Test
    public void systemFormatAndReboot() {
        module.initialize(callback());
        module.systemReboot(null, callback());
        assertEquals("设备未连接，请先连接设备", last());
        connect();
        // Format also clears the readings, so the later data request gets the null message.
        module.systemFormat(null, callback());
        module.getDeviceLastData("ring", callback());
        idle();
        // The stub drops the link on reboot, which brings the disconnection event after the
        // command's reply.
        module.systemReboot(null, callback());
        idle();
        assertEquals(List.of("系统格式化命令已发送", "deviceLastData is null", "系统重启命令已发送", DISCONNECTION), replies);
    }

    @Test
    public void switchToBootAndScan() {
        connect();
        // The first switch answers true and drops the link. The second finds no link and answers
        // at once.
        module.switchToBootAndScan(callback());
        idle();
        module.switchToBootAndScan(callback());
        assertEquals(List.of("true", DISCONNECTION, "设备未连接或 BleConnectHelper 未初始化"), replies);
    }

    @Test
    public void startDfuUpdateSendsTheFileToTheBootDevice() throws Exception {
        File firmware = folder.newFile();
        // The DFU stub sends 1024-byte chunks, so 2500 bytes are sent as 1024, 2048 and 2500. That
        // gives 1024*100/2500 = 40, 2048*100/2500 = 81 (truncated from 81.92) and 100 percent.
        Files.write(firmware.toPath(), new byte[2500]);
        module.startDfuUpdate(dfu(firmware.getPath()), callback());
        UniAppHost.advertise("C8:47:8C:10:20:32");
        assertEquals(List.of(), replies);
        // Only the boot address starts the update. The second start, before idle, finds it already
        // running.
        UniAppHost.advertise(BOOT);
        module.startDfuUpdate(dfu(firmware.getPath()), callback());
        idle();
        assertEquals(List.of("EasyDfu2 实例化成功", "开始 DFU 升级...", "DFU 升级已在进行中", "DFU 升级开始",
                "[INFO] device " + BOOT, "[INFO] image size 2500 bytes",
                "升级进度：40%", "升级进度：81%", "升级进度：100%", "DFU 升级完成"), replies);
    }

    @Test
    public void startDfuUpdateReportsBadInput() throws Exception {
        // Without filePath, the first reply is the input error.
        module.startDfuUpdate(JSON.parseObject("{\"device\":\"" + BOOT + "\"}"), callback());
        module.startDfuUpdate(dfu("missing.bin"), callback());
        UniAppHost.advertise(BOOT);
        // An empty file makes the stub's startDfu return false, which gives the start-failure
        // message.
        module.startDfuUpdate(dfu(folder.newFile().getPath()), callback());
        UniAppHost.advertise(BOOT);
        assertEquals("文件路径或设备地址为空，请检查输入参数", replies.get(0));
        assertTrue(replies.get(2).startsWith("文件加载失败或升级异常："));
        assertEquals("DFU 升级启动失败，请检查连接状态或设备支持情况", last());
        // With no advertisement, the scan is stopped and its callbacks removed within sixty
        // seconds of looper time.
        module.startDfuUpdate(dfu("missing.bin"), callback());
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        assertTrue(shadowOf(UniAppHost.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals("未找到 Boot 设备，已停止扫描", last());
    }

    @Test
    public void hostPlaysACallsFile() throws Exception {
        File calls = folder.newFile();
        // The empty line checks that the host skips blank lines. RING prints as compact JSON.
        Files.writeString(calls.toPath(), "initialize\nconnect " + RING + "\n\ngetDeviceLastData shose\n");
        System.setProperty("calls", calls.getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swaps in a capture stream, and the finally block restores the real one even if run
        // throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new UniAppHost().run();
        } finally {
            System.setOut(out);
        }
        // The trailing newline checks that the whole answer ends the printed line.
        assertTrue(printed.toString("UTF-8").contains("connect -> " + SUCCESS + "\n"));
        assertTrue(printed.toString("UTF-8").contains("getDeviceLastData -> {"));
    }
}
