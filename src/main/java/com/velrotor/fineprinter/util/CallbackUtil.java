package com.velrotor.fineprinter.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Reports an event to a script listener that stays registered for later events.
 */
public class CallbackUtil {
    public static void onCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject detail = new JSONObject();
            detail.put("type", type);
            if (data != null) {
                detail.put("data", data);
            }
            // Keeps the callback usable for later events. With null data the "data" key is left
            // out, not set to null.
            callback.invokeAndKeepAlive(detail);
        }
    }
}
