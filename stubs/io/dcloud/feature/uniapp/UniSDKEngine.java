// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: only what
// the plug-ins call. It keeps what the hook classes register by name and creates it for a page, as
// the runtime does when a script requires a module or a page shows a component.
package io.dcloud.feature.uniapp;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<?>> sRegistered = new HashMap<>();

    public static void registerUniModule(String name, Class<? extends UniModule> moduleClass) {
        sRegistered.put(name, moduleClass);
    }

    public static void registerUniComponent(String name, Class<? extends UniComponent> componentClass) {
        sRegistered.put(name, componentClass);
    }

    public static UniModule createModule(String name, UniSDKInstance instance) throws Exception {
        UniModule module = (UniModule) sRegistered.get(name).getConstructor().newInstance();
        module.mUniSDKInstance = instance;
        return module;
    }

    /** Creates the component and its host view, with no parent container and no data. */
    public static UniComponent<?> createComponent(String name, UniSDKInstance instance) throws Exception {
        UniComponent<?> component = (UniComponent<?>) sRegistered.get(name)
                .getConstructors()[0].newInstance(instance, null, null);
        component.createViewImpl();
        return component;
    }
}
