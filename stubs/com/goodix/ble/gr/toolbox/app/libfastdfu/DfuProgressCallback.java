package com.goodix.ble.gr.toolbox.app.libfastdfu;

/**
 * Stands in for the DFU library's progress listener, which no registry serves.
 */
public interface DfuProgressCallback {

    void onDfuStart();

    void onDfuProgress(int percent);

    void onDfuComplete();

    void onDfuError(String message, Error error);
}
