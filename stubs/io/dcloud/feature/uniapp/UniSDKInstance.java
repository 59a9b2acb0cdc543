package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stands in for the uni-app runtime's page instance, which no registry serves: it hands a module
 * the Android Context that the host runs in.
 */
public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
