package com.goodix.ble.gr.toolbox.app.libfastdfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.goodix.ble.libcomx.ILogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for the DFU library, which no registry serves. startDfu reads the whole image before
 * it returns, then sends it in fixed-size chunks on the main looper; the ring's end is a plain
 * stand-in that receives nothing.
 */
public class EasyDfu2 {

    private static final String TAG = "EasyDfu2";
    private static final int CHUNK_SIZE = 1024;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ILogger logger;
    private DfuProgressCallback listener;

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setListener(DfuProgressCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns false with no device or an empty image.
     */
    public boolean startDfu(Context context, BluetoothDevice device, InputStream image) throws IOException {
        byte[] bytes = image.readAllBytes();
        if (device == null || bytes.length == 0) {
            return false;
        }
        handler.post(() -> {
            listener.onDfuStart();
            logger.i(TAG, "device " + device.getAddress());
            logger.i(TAG, "image size " + bytes.length + " bytes");
        });
        for (int sent = 0; sent < bytes.length; ) {
            sent = Math.min(sent + CHUNK_SIZE, bytes.length);
            int percent = (int) (sent * 100L / bytes.length);
            handler.post(() -> listener.onDfuProgress(percent));
        }
        handler.post(listener::onDfuComplete);
        return true;
    }
}
