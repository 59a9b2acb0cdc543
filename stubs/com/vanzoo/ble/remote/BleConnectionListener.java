package com.vanzoo.ble.remote;

/**
 * Stands in for the ring maker's SDK: the events of the link to the ring.
 */
public interface BleConnectionListener {

    void disConnection();

    void discoveredServices();

    void onConnectionFail();

    void onConnectionSuccess();
}
