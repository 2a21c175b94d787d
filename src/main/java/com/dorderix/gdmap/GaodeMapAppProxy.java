package com.dorderix.gdmap;

import android.app.Application;

import com.dorderix.gdmap.map.GaodeMapComponent;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

/**
 * Hook class loaded by the uni-app runtime at application start; it hands the activity lifecycle
 * to GaodeMapManager and registers the map component.
 */
public class GaodeMapAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        // Registered before the component so every map view added to the manager hears the
        // activities created after start-up.
        application.registerActivityLifecycleCallbacks(GaodeMapManager.getInstance());
        try {
            // The name "gaode-map" is the tag pages use to show the component.
            UniSDKEngine.registerUniComponent("gaode-map", GaodeMapComponent.class);
        } catch (Exception e) {
            // A failed registration is only printed, and start-up goes on; pages then have no
            // "gaode-map" component.
            e.printStackTrace();
        }
    }
    @Override
    public void onSubProcessCreate(Application application) {

    }
}
