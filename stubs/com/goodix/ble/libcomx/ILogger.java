package com.goodix.ble.libcomx;

/**
 * Stands in for the DFU library's logger, which no registry serves; the caller implements it.
 */
public interface ILogger {

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable t);
}
