package io.dcloud.feature.uniapp.bridge;

/**
 * Stands in for the uni-app runtime's callback into a page's JavaScript; the host implements it.
 * invoke answers once, and the page then drops the callback; invokeAndKeepAlive keeps it for more.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
