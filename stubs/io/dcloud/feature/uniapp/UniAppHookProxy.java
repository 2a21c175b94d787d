// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: only what
// the plug-ins call. The runtime calls a plug-in's hook class when the application starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
