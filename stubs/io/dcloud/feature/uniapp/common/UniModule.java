// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: the base of
// a script module; the runtime sets the page instance that required it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
