package com.vanzoo.ble.remote;

/**
 * Stands in for the ring maker's SDK: receives the ring's answer to one command.
 */
public interface BleCallBack<T> {

    void result(T t);
}
