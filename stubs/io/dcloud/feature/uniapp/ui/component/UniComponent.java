// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: the base of
// a native component shown in a page, with only what the plug-ins call.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance mInstance;
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        mInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public void createViewImpl() {
        mHost = initComponentHostView(mInstance.getContext());
    }

    /** The view stays after destroy, as the runtime keeps it until the page lets it go. */
    public T getHostView() {
        return mHost;
    }

    public void destroy() {
    }

    public void onActivityDestroy() {
    }

    public void fireEvent(String type) {
        fireEvent(type, null);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(type, params);
    }
}
