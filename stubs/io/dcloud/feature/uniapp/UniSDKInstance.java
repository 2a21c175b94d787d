// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: only what
// the plug-ins call. A page instance: it gives the context and receives the components' events.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {
    private final Context mContext;
    private final List<Map<String, Object>> mEvents = new ArrayList<>();

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The page's side of UniComponent.fireEvent: each event is kept as {"type", "params"}. */
    public void fireEvent(String type, Map<String, Object> params) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("params", params);
        mEvents.add(event);
    }

    public List<Map<String, Object>> getEvents() {
        return mEvents;
    }
}
