/*
 * Exposes a map view to uni-app JavaScript as a native component. The framework builds the
 * component, then calls initComponentHostView to create a full-size GaodeMapView that holds a
 * reference back to this component. Every @UniJSMethod passes its arguments unchanged to that host
 * view, and any result comes back through the UniJSCallback argument rather than a return value.
 * After the view is created the component fires "onViewCreated". Both activity destroy and
 * component destroy end by calling removeMap.
 */
package com.dorderix.gdmap.map;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class GaodeMapComponent extends UniComponent<GaodeMapView> {
    public GaodeMapComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

    }
    @Override
    public GaodeMapView initComponentHostView(Context context) {
        // The host view is created fresh on each call and receives a reference to this component
        // before the framework gets it.
        GaodeMapView map_view = new GaodeMapView(context);
        map_view.setComponent(this);
        // MATCH_PARENT in both dimensions makes the map fill whatever frame the component is
        // given.
        map_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return map_view;
    }

    @Override
    public void onActivityDestroy() {
        // The framework teardown runs first, and removeMap then reaches the view through
        // getHostView, so the host view must still be available at that point.
        super.onActivityDestroy();
        removeMap();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Component destruction ends with the same removeMap call as activity destruction, so
        // either teardown path reaches the host view's removeMap.
        removeMap();
    }

    @Override
    public void createViewImpl() {
        super.createViewImpl();
        // Fired only after super.createViewImpl has returned, so JavaScript listeners get this
        // event once the native view exists.
        fireEvent("onViewCreated");
    }

    @UniJSMethod
    public void setMapCallback(UniJSCallback cb) {
        // The callback object is handed to the host view as is; when and what it reports is
        // decided there.
        getHostView().setMapCallback(cb);
    }
    @UniJSMethod
    public void removeMap() {
        // Also callable from JavaScript, so the map can be removed before the component itself is
        // destroyed.
        getHostView().removeMap();
    }
    @UniJSMethod
    public void setMyLocationEnabled(boolean enabled) {
        getHostView().setMyLocationEnabled(enabled);
    }
    @UniJSMethod
    public void setMapType(int type) {
        getHostView().setMapType(type);
    }
    @UniJSMethod
    public void setTrafficEnabled(boolean enabled) {
        getHostView().setTrafficEnabled(enabled);
    }

    @UniJSMethod
    public void moveCamera(JSONObject options) {
        getHostView().moveCamera(options);
    }
    @UniJSMethod
    public void animateCamera(JSONObject options, int duration) {
        // Duration is forwarded as a raw int; its unit and meaning are up to the host view.
        getHostView().animateCamera(options, duration);
    }
    @UniJSMethod
    public void setRotateGesturesEnabled(boolean enabled) {
        getHostView().setRotateGesturesEnabled(enabled);
    }
    @UniJSMethod
    public void setZoomGesturesEnabled(boolean enabled) {
        getHostView().setZoomGesturesEnabled(enabled);
    }
    @UniJSMethod
    public void setTiltGesturesEnabled(boolean enabled) {
        getHostView().setTiltGesturesEnabled(enabled);
    }

    /**
     * Query methods such as this one, getMarkerPosition and getPolylinePoints return nothing here;
     * their answers arrive only through cb.
     */
    @UniJSMethod
    public void hasMarker(String id, UniJSCallback cb) {
        getHostView().hasMarker(id, cb);
    }
    @UniJSMethod
    public void addMarker(JSONObject options, UniJSCallback cb) {
        getHostView().addMarker(options, cb);
    }

    @UniJSMethod
    public void addCircleMarker(JSONObject options, UniJSCallback cb) {
        getHostView().addCircleMarker(options, cb);
    }

    @UniJSMethod
    public void addMarkers(JSONArray options, boolean moveToCenter, UniJSCallback cb) {
        // The whole array and the moveToCenter flag go to the host view in one call, which then
        // reports through the single cb.
        getHostView().addMarkers(options, moveToCenter, cb);
    }
    @UniJSMethod
    public void showAllMarkers() {
        getHostView().showAllMarkers();
    }
    @UniJSMethod
    public void removeMarker(String markerId) {
        getHostView().removeMarker(markerId);
    }
    @UniJSMethod
    public void removeAllMarkers() {
        getHostView().removeAllMarkers();
    }
    @UniJSMethod
    public void setMarkerIcon(String id, JSONObject options) {
        getHostView().setMarkerIcon(id, options);
    }
    @UniJSMethod
    public void setMarkerText(String id, JSONObject options) {
        getHostView().setMarkerText(id, options);
    }
    @UniJSMethod
    public void setCustomMarker(String id, JSONObject options) {
        getHostView().setCustomMarker(id, options);
    }
    @UniJSMethod
    public void getMarkerPosition(String markerId, UniJSCallback cb) {
        getHostView().getMarkerPosition(markerId, cb);
    }
    @UniJSMethod
    public void setMarkerPosition(String id, JSONObject options) {
        getHostView().setMarkerPosition(id, options);
    }
    @UniJSMethod
    public void setMarkerAngle(String markerId, float value) {
        // Angle and z-index arrive as floats straight from JavaScript, with no range check in this
        // class.
        getHostView().setMarkerAngle(markerId, value);
    }
    @UniJSMethod
    public void setMarkerZIndex(String markerId, float zIndex) {
        getHostView().setMarkerZIndex(markerId, zIndex);
    }
    @UniJSMethod
    public void setMarkerToTop(String markerId) {
        getHostView().setMarkerToTop(markerId);
    }
    @UniJSMethod
    public void hasPolyline(String id, UniJSCallback cb) {
        getHostView().hasPolyline(id, cb);
    }
    @UniJSMethod
    public void addPolyline(JSONObject options, UniJSCallback cb) {
        getHostView().addPolyline(options, cb);
    }
    @UniJSMethod
    public void removePolyline(String id) {
        getHostView().removePolyline(id);
    }
    @UniJSMethod
    public void removeAllPolylines() {
        getHostView().removeAllPolylines();
    }
    @UniJSMethod
    public void setPolylinePoints(String id, JSONArray points) {
        // The point list is passed through as a JSONArray; its element format is interpreted by
        // the host view.
        getHostView().setPolylinePoints(id, points);
    }

    @UniJSMethod
    public void getPolylinePoints(String id, UniJSCallback cb) {
        getHostView().getPolylinePoints(id, cb);
    }

    @UniJSMethod
    public void setPolylineColor(String id, String colorStr) {
        // The color stays a string here; any parsing of it happens in the host view.
        getHostView().setPolylineColor(id, colorStr);
    }

    @UniJSMethod
    public void setPolylineTexture(String id, JSONObject options) {
        getHostView().setPolylineTexture(id, options);
    }
    @UniJSMethod
    public void setPolylineWidth(String id, int width) {
        getHostView().setPolylineWidth(id, width);
    }
}
