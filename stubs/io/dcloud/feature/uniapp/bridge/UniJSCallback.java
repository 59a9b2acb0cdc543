package io.dcloud.feature.uniapp.bridge;

/**
 * Stands in for the uni-app runtime's callback into a page's JavaScript; the host implements it.
 */
public interface UniJSCallback {

    void invoke(Object data);
}
