package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stands in for the uni-app runtime's module base class, which no registry serves. The host sets
 * mUniSDKInstance before a page calls the module.
 */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
