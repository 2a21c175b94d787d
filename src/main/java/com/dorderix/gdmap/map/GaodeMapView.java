/*
 * Wraps an AMap MapView in a FrameLayout so a uni-app component can drive it. Callers add, update
 * and remove markers and polylines under string ids, move the camera, and toggle map layers and
 * gestures, while the view sends map events back as JSON. Markers and polylines live in two
 * id-keyed maps that the setters and removers look up, and reusing an id replaces the earlier
 * object on the map. Adds, camera moves and settings first check mMap, which removeMap clears, so
 * after removeMap they do nothing. The MapView receives the host activity's resume, pause, destroy
 * and save-state calls, and the constructor stores the display metrics that every dp conversion
 * reads.
 */
package com.dorderix.gdmap.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorderix.gdmap.GaodeMapManager;
import com.dorderix.gdmap.util.MD5Util;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor registers this view as the listener for each AMap callback it implements, so
 * load, click and camera events arrive here and are turned into JSON events.
 */
public class GaodeMapView extends FrameLayout implements GaodeMapManager.OnActivityListener,
        AMap.OnMapLoadedListener,
        AMap.OnMarkerClickListener,
        AMap.OnPolylineClickListener,
        AMap.OnMapClickListener,
        AMap.OnMapLongClickListener,
        AMap.OnCameraChangeListener {

    /**
     * Receives events only while mMapCallback is null; it is set through setComponent.
     */
    private GaodeMapComponent mComponent = null;

    /**
     * Child view that fills this layout; it must receive the activity lifecycle calls forwarded
     * further down.
     */
    private MapView mMapView = null;

    /**
     * Null when the SDK returned no map or after removeMap; adds, camera moves and settings test
     * it before touching the map.
     */
    private AMap mMap = null;

    /**
     * Maps a caller-visible id to its marker and holds at most one marker per id, so adding under
     * a used id first takes the old marker off the map.
     */
    private Map<String, Marker> mMarkerMap = new HashMap<>();

    /**
     * Same per-id rule as mMarkerMap, for polylines.
     */
    private Map<String, Polyline> mPolylineMap = new HashMap<>();

    /**
     * When set, it receives every event through invokeAndKeepAlive, so one callback object can be
     * invoked repeatedly; removeMap clears it.
     */
    private UniJSCallback mMapCallback = null;

    public GaodeMapView(Context context) {
        this(context, null);
    }

    public GaodeMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here. The display metrics are stored before any dp conversion, and the MapView
     * gets onCreate with the manager's saved state before getMap is used. The metrics field is
     * static, so the most recently constructed view sets it for all of them.
     */
    public GaodeMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Registering here lets the lifecycle methods below forward resume, pause, destroy and
        // save-state calls to the MapView.
        GaodeMapManager.getInstance().addActivityListener(this);
        GaodeMapConverter.sDisplayMetrics = context.getResources().getDisplayMetrics();

        mMapView = new MapView(context);
        addView(mMapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMapView.onCreate(GaodeMapManager.getInstance().getSavedInstanceState());

        // The setup below runs only when getMap returns a map; otherwise every method guarded by
        // mMap does nothing.
        mMap = mMapView.getMap();
        if (mMap != null) {
            //去掉手势旋转和倾斜
            setRotateGesturesEnabled(false);
            setTiltGesturesEnabled(false);

            //去掉放大缩小按钮
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);

            //显示定位位置
            mMap.setMyLocationEnabled(true);
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            //设置定位间隔。
            myLocationStyle.interval(2000);
            //设置定位模式。
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
            mMap.setMyLocationStyle(myLocationStyle);

            //缩放到地图最大缩放级别
            mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getMaxZoomLevel()));

            //设置监听
            mMap.setOnMapLoadedListener(this);

            // Registered so that taps reach onMarkerClick and onPolylineClick, which report ids
            // found in the id maps.
            mMap.setOnMarkerClickListener(this);
            mMap.setOnPolylineClickListener(this);

            mMap.setOnMapClickListener(this);
            mMap.setOnMapLongClickListener(this);

            // Only the finish callback does any work; onCameraChange is empty.
            mMap.setOnCameraChangeListener(this);
        }
    }

    /**
     * While a finger is down, this asks ancestors such as a scrolling page not to take over the
     * gesture, so panning and zooming stay with the map. On ACTION_UP that request is lifted.
     * Returning false means this view never intercepts, so the MapView child still receives every
     * event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //当手指抬起的时候解除父布局view不能拦截触摸事件
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //解除
            this.requestDisallowInterceptTouchEvent(false);
        } else {
            //请求父布局view不要拦截触摸事件
            this.requestDisallowInterceptTouchEvent(true);
        }

        return false;
    }

    /**
     * Claims any event that no child handled, so it does not fall through to the views behind the
     * map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //消费触摸事件
        return true;
    }

    public void setComponent(GaodeMapComponent component) {
        mComponent = component;
    }

    public void setMapCallback(UniJSCallback callback) {
        mMapCallback = callback;
    }

    /* 地图 */
    public void removeMap() {
        // Cleared first so that later adds, camera moves and settings calls become no-ops.
        mMap = null;
        mMapCallback = null;

        //释放图钉和路线
        removeAllMarkers();
        // Each marker and polyline is removed through its own handle, which does not need mMap,
        // and both id maps end up empty.
        removeAllPolylines();
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (mMap != null) {
            mMap.setMyLocationEnabled(enabled);
        }
    }

    public void setMapType(int type) {
        if (mMap != null) {
            mMap.setMapType(type);
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        if (mMap != null) {
            mMap.setTrafficEnabled(enabled);
        }
    }

    /**
     * The accepted JSON shape is decided by GaodeMapConverter; the change is applied at once, with
     * no animation.
     */
    public void moveCamera(JSONObject json) {
        if (mMap != null) {
            CameraUpdate cameraUpdate = GaodeMapConverter.convertToCameraUpdate(json);
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * duration is passed to the SDK in milliseconds, and no finish callback is given.
     */
    public void animateCamera(JSONObject json, int duration) {
        if (mMap != null) {
            CameraUpdate cameraUpdate = GaodeMapConverter.convertToCameraUpdate(json);
            mMap.animateCamera(cameraUpdate, duration, null);
        }
    }

    /**
     * Goes through getUiSettings, so it does nothing while mMap is null; the constructor turns
     * rotate and tilt gestures off, and callers may turn them back on.
     */
    public void setRotateGesturesEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setRotateGesturesEnabled(enabled);
        }
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setZoomGesturesEnabled(enabled);
        }
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setTiltGesturesEnabled(enabled);
        }
    }

    /* 图钉 */
    public void hasMarker(String markerId, UniJSCallback callback) {
        // Checks only this view's registry, not the map itself; after removeMap it reports false
        // for every id.
        boolean has = mMarkerMap.containsKey(markerId);
        if (callback != null) {
            callback.invoke(has);
        }
    }

    /**
     * Returns "" through the callback when the map is gone or the SDK returned no marker. Without
     * a "markerId" key, a generated id is used and returned. A marker that already has the id is
     * removed from the map first.
     */
    public void addMarker(JSONObject json, UniJSCallback callback) {
        // Stays empty unless a marker was actually added.
        String markerId = "";
        if (mMap != null) {
            MarkerOptions markerOptions = GaodeMapConverter.convertToMarkerOptions(getContext(), json);
            Marker marker = mMap.addMarker(markerOptions);
            if (marker != null) {
                if (json != null && json.containsKey("markerId")) {
                    markerId = json.getString("markerId");
                } else {
                    // A generated id is unknown to the caller beforehand, which is why it is
                    // returned through the callback.
                    markerId = MD5Util.random();
                }
                // Takes off the map any marker already under this id. Without this, put would
                // overwrite the entry and leave the old marker drawn but no longer tracked.
                removeMarker(markerId);
                mMarkerMap.put(markerId, marker);
            }
        }

        if (callback != null) {
            callback.invoke(markerId);
        }
    }

    /**
     * Loads imageUrl through Glide and adds the marker only once the image is ready, but returns
     * the id to the callback straight away. If mMap or json is null, the callback is not called.
     * Without imageUrl, the id is still returned but no marker is added.
     */
    public void addCircleMarker(JSONObject json, UniJSCallback callback) {
        if (mMap != null) {
            if (json != null) {
                // Assigned exactly once on either branch, which keeps it effectively final so the
                // inner target can capture it.
                String markerId;
                if (json.containsKey("markerId")) {
                    markerId = json.getString("markerId");
                } else {
                    markerId = MD5Util.random();
                }
                if (json.containsKey("imageUrl")) {
                    String imageUrl = json.getString("imageUrl");
                    // CircleCrop cuts the loaded image to a circle before it reaches
                    // onResourceReady.
                    RequestOptions requestOptions = RequestOptions.bitmapTransform(new CircleCrop());
                    Glide.with(getContext())
                            .load(imageUrl)
                            .apply(requestOptions)
                            .into(new SimpleTarget<Drawable>() {
                                // Runs later on load completion, and reads mMap again at that
                                // point: after removeMap the marker is not added.
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    if (mMap == null) {
                                        return;
                                    }
                                    MarkerOptions markerOptions = GaodeMapConverter.convertToMarkerOptions(getContext(), json);
                                    ImageView imageView = new ImageView(getContext());
                                    // The view gets FrameLayout params first, because
                                    // setViewLayoutParams casts getLayoutParams to that type and
                                    // writes into it.
                                    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    imageView.setLayoutParams(params);
                                    // Size, margins, padding, background and rotation come from
                                    // the same JSON as the marker options, with sizes in dp.
                                    setViewLayoutParams(imageView, json);
                                    imageView.setImageDrawable(resource);
                                    // The ImageView is drawn into a bitmap for the icon and is
                                    // never attached to a window.
                                    markerOptions.icon(BitmapDescriptorFactory.fromView(imageView));
                                    Marker marker = mMap.addMarker(markerOptions);
                                    if (marker != null) {
                                        // Evicts any marker already under this id, including one
                                        // added by an earlier call that used the same id.
                                        removeMarker(markerId);
                                        mMarkerMap.put(markerId, marker);
                                    }
                                }
                            });
                }
                // Runs before the image has loaded, so hasMarker can report false for this id
                // until the load completes.
                if (callback != null) {
                    callback.invoke(markerId);
                }
            }
        }
    }

    /**
     * Builds one options entry per JSON element and adds them all in a single SDK call that also
     * receives moveToCenter. The callback gets the ids in result order, or an empty list when
     * nothing was added.
     */
    public void addMarkers(JSONArray json, boolean moveToCenter, UniJSCallback callback) {
        List<String> markerIds = new ArrayList<>();
        if (mMap != null) {
            if (json != null && json.size() > 0) {
                ArrayList<MarkerOptions> markerOptions = new ArrayList<>();
                for (int i = 0; i < json.size(); i++) {
                    JSONObject j = json.getJSONObject(i);
                    markerOptions.add(GaodeMapConverter.convertToMarkerOptions(getContext(), j));
                }

                ArrayList<Marker> markers = mMap.addMarkers(markerOptions, moveToCenter);
                if (markers != null) {
                    // Result i is paired with JSON element i; if the SDK returns fewer markers
                    // than elements, the remaining elements get no id.
                    for (int i = 0; i < markers.size(); i++) {
                        JSONObject j = json.getJSONObject(i);
                        String markerId;
                        // An element that is null or has no markerId gets a generated id.
                        if (j != null && j.containsKey("markerId")) {
                            markerId = j.getString("markerId");
                        } else {
                            markerId = MD5Util.random();
                        }
                        // For duplicate ids in one array, such as [{markerId:a},{markerId:a}], the
                        // second marker evicts the first, the registry keeps the second, and the
                        // returned list holds a twice.
                        removeMarker(markerId);
                        mMarkerMap.put(markerId, markers.get(i));
                        markerIds.add(markerId);
                    }
                }
            }
        }

        if (callback != null) {
            callback.invoke(markerIds);
        }
    }

    /**
     * Frames every registered marker with a 13 dp edge. For example, at density 2 that is 26 px.
     */
    public void showAllMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Collection<Marker> markers = mMarkerMap.values();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }

        int padding = GaodeMapConverter.dp2px(13);
        if (mMap != null) {
            // Uses the SDK's default animation duration. A circle marker whose image is still
            // loading is not yet registered, so it is left out of the bounds.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
        }
    }

    /**
     * The marker is removed from the map before its entry is dropped; an unknown id is ignored.
     */
    public void removeMarker(String markerId) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.remove();
            mMarkerMap.remove(markerId);
        }
    }

    /**
     * Markers are removed while iterating the values view, and the map is cleared only after the
     * loop, because removing entries during iteration would throw ConcurrentModificationException.
     */
    public void removeAllMarkers() {
        Collection<Marker> markers = mMarkerMap.values();
        for (Marker marker : markers) {
            marker.remove();
        }
        mMarkerMap.clear();
    }

    /**
     * An unknown id is ignored, as in every marker setter below that looks up mMarkerMap.
     */
    public void setMarkerIcon(String markerId, JSONObject json) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setIcon(GaodeMapConverter.convertToBitmapDescriptor(json));
        }
    }

    /**
     * Replaces the icon with text that the converter renders to a bitmap, so any earlier image
     * icon is lost.
     */
    public void setMarkerText(String markerId, JSONObject json) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setIcon(GaodeMapConverter.convertTextToBitmapDescriptor(json));
        }
    }

    public void setCustomMarker(String markerId, JSONObject json) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            // A new view is built on each call, and the icon is a bitmap made from it.
            GaodeCustomView view = new GaodeCustomView(getContext());
            view.setView(json);
            marker.setIcon(BitmapDescriptorFactory.fromView(view));
        }
    }

    public void getMarkerPosition(String markerId, UniJSCallback callback) {
        if (callback != null) {
            Marker marker = mMarkerMap.get(markerId);
            // For an unknown id, null is passed to convertLatLng, and the converter decides what
            // that yields.
            LatLng latLng = marker != null ? marker.getPosition() : null;
            callback.invoke(GaodeMapConverter.convertLatLng(latLng));
        }
    }

    public void setMarkerPosition(String markerId, JSONObject json) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setPosition(GaodeMapConverter.convertToLatLng(json));
        }
    }

    /**
     * The angle goes straight to the SDK's rotate angle, in degrees.
     */
    public void setMarkerAngle(String markerId, float angle) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setRotateAngle(angle);
        }
    }

    public void setMarkerZIndex(String markerId, float index) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setZIndex(index);
        }
    }

    public void setMarkerToTop(String markerId) {
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setToTop();
        }
    }

    /* 路线 */
    public void hasPolyline(String polylineId, UniJSCallback callback) {
        // Looks only at the polyline registry.
        boolean has = mPolylineMap.containsKey(polylineId);
        if (callback != null) {
            callback.invoke(has);
        }
    }

    /**
     * Same rules as addMarker: "" on failure, a generated id when "polylineId" is absent, and a
     * polyline that already has the id removed first.
     */
    public void addPolyline(JSONObject json, UniJSCallback callback) {
        String polylineId = "";
        if (mMap != null) {
            PolylineOptions options = GaodeMapConverter.convertToPolylineOptions(json);
            Polyline polyline = mMap.addPolyline(options);
            if (polyline != null) {
                if (json != null && json.containsKey("polylineId")) {
                    polylineId = json.getString("polylineId");
                } else {
                    polylineId = MD5Util.random();
                }
                // Same eviction as in addMarker: the old polyline under this id leaves the map
                // before its entry is overwritten.
                removePolyline(polylineId);
                mPolylineMap.put(polylineId, polyline);
            }
        }

        if (callback != null) {
            callback.invoke(polylineId);
        }
    }

    /**
     * An unknown id is ignored.
     */
    public void removePolyline(String polylineId) {
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            polyline.remove();
            mPolylineMap.remove(polylineId);
        }
    }

    /**
     * The map is cleared after the loop, for the same reason as in removeAllMarkers.
     */
    public void removeAllPolylines() {
        Collection<Polyline> polylines = mPolylineMap.values();
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        mPolylineMap.clear();
    }

    /**
     * Replaces the whole point list; the polyline's style is kept.
     */
    public void setPolylinePoints(String polylineId, JSONArray json) {
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            polyline.setPoints(GaodeMapConverter.convertToLatLngs(json));
        }
    }

    public void getPolylinePoints(String polylineId, UniJSCallback callback) {
        if (callback != null) {
            Polyline polyline = mPolylineMap.get(polylineId);
            // For an unknown id, null is passed to the converter.
            List<LatLng> points = polyline != null ? polyline.getPoints() : null;
            callback.invoke(GaodeMapConverter.convertLatLngs(points));
        }
    }

    public void setPolylineColor(String polylineId, String color) {
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB or a named color, and throws
            // IllegalArgumentException for any other string.
            polyline.setColor(Color.parseColor(color));
        }
    }

    public void setPolylineTexture(String polylineId, JSONObject json) {
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            polyline.setCustomTexture(GaodeMapConverter.convertToBitmapDescriptor(json));
        }
    }

    public void setPolylineWidth(String polylineId, int width) {
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            // width is in dp; at density 3, a width of 4 becomes 12 px.
            polyline.setWidth(GaodeMapConverter.dp2px(width));
        }
    }

    /* utils */
    protected static void setViewLayoutParams(View view, JSONObject json) {
        // Each property is applied only when its key is present, so a partial JSON leaves the
        // other values unchanged; dp values go through dp2px.
        if (view != null && json != null) {
            // This cast requires the view to already hold FrameLayout params, which
            // addCircleMarker sets before calling here.
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            //宽高
            if (json.containsKey("width")) {
                int width = json.getIntValue("width");
                // Non-negative values are dp, while negative ones pass through as layout constants
                // such as -1 (MATCH_PARENT) or -2 (WRAP_CONTENT). At density 2, width 40 gives 80
                // px, and width -2 stays WRAP_CONTENT. The sign is tested on the int value, but
                // the size is read as a float, so 20.5 dp keeps its fraction.
                params.width = width >= 0 ? dp2px(json.getFloatValue("width")) : width;
            }
            if (json.containsKey("height")) {
                int height = json.getIntValue("height");
                params.height = height >= 0 ? dp2px(json.getFloatValue("height")) : height;
            }
            //gravity
            if (json.containsKey("layoutGravity")) {
                // Takes raw Gravity bit flags, for example 17 for CENTER.
                params.gravity = json.getIntValue("layoutGravity");
            }
            //外边距
            if (json.containsKey("marginLeft")) {
                params.leftMargin = dp2px(json.getFloatValue("marginLeft"));
            }
            if (json.containsKey("marginTop")) {
                params.topMargin = dp2px(json.getFloatValue("marginTop"));
            }
            if (json.containsKey("marginRight")) {
                params.rightMargin = dp2px(json.getFloatValue("marginRight"));
            }
            if (json.containsKey("marginBottom")) {
                params.bottomMargin = dp2px(json.getFloatValue("marginBottom"));
            }
            // Writing the params back makes the size, gravity and margin changes take effect.
            view.setLayoutParams(params);
            //内边距
            view.setPadding(
                    json.containsKey("paddingLeft") ? dp2px(json.getFloatValue("paddingLeft")) : view.getPaddingLeft(),
                    json.containsKey("paddingTop") ? dp2px(json.getFloatValue("paddingTop")) : view.getPaddingTop(),
                    json.containsKey("paddingRight") ? dp2px(json.getFloatValue("paddingRight")) : view.getPaddingRight(),
                    json.containsKey("paddingBottom") ? dp2px(json.getFloatValue("paddingBottom")) : view.getPaddingBottom());
            //可见性
            if (json.containsKey("visible")) {
                boolean visible = json.getBooleanValue("visible");
                // INVISIBLE rather than GONE, so a hidden view keeps its space.
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
            //透明度
            if (json.containsKey("alpha")) {
                view.setAlpha(json.getFloatValue("alpha"));
            }
            //背景色
            if (json.containsKey("backgroundColor")) {
                // Corner radius and border are read only inside this branch, so they have no
                // effect without backgroundColor; the border also needs both borderColor and
                // borderWidth.
                GradientDrawable gradientDrawable = new GradientDrawable();
                //背景圆角
                if (json.containsKey("cornerRadius")) {
                    gradientDrawable.setCornerRadius(dp2px(json.getFloatValue("cornerRadius")));
                }
                //边框
                if (json.containsKey("borderColor") && json.containsKey("borderWidth")) {
                    gradientDrawable.setStroke(dp2px(json.getFloatValue("borderWidth")), Color.parseColor(json.getString("borderColor")));
                }
                gradientDrawable.setColor(Color.parseColor(json.getString("backgroundColor")));
                view.setBackground(gradientDrawable);
            }
            //旋转
            if (json.containsKey("rotation")) {
                // Rotation is in degrees around the view's pivot, which defaults to its centre.
                view.setRotation(json.getFloatValue("rotation"));
            }
            if (json.containsKey("rotationX")) {
                view.setRotationX(json.getFloatValue("rotationX"));
            }
            if (json.containsKey("rotationY")) {
                view.setRotationY(json.getFloatValue("rotationY"));
            }
        }
    }

    /**
     * The float result is cast to int, which truncates: 13 dp at density 1.5 gives 19.5, so 19 px.
     * This relies on sDisplayMetrics, which the constructor sets.
     */
    protected static int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, GaodeMapConverter.sDisplayMetrics);
    }

    private UiSettings getUiSettings() {
        if (mMap != null) {
            return mMap.getUiSettings();
        }

        return null;
    }

    /**
     * Reverse lookup by reference equality over the entries, so the cost grows with the number of
     * markers; returns null for a marker not in the registry.
     */
    private String getMarkerId(Marker marker) {
        Set<String> keySet = mMarkerMap.keySet();
        for (String key : keySet) {
            if (marker == mMarkerMap.get(key)) {
                return key;
            }
        }

        return null;
    }

    /**
     * The same reverse lookup, for polylines.
     */
    private String getPolylineId(Polyline polyline) {
        Set<String> keySet = mPolylineMap.keySet();
        for (String key : keySet) {
            if (polyline == mPolylineMap.get(key)) {
                return key;
            }
        }

        return null;
    }

    /**
     * 有mapCallback时通过它回调，否则通过mComponent.fireEvent发送onMapEvent事件
     */
    private void onKeepAliveCallback(String type, Object data) {
        // The payload is {type, data}; data is left out when it is null, as for onMapLoaded or a
        // click on an unregistered marker.
        JSONObject detail = new JSONObject();
        detail.put("type", type);
        if (data != null) {
            detail.put("data", data);
        }

        if (mMapCallback != null) {
            mMapCallback.invokeAndKeepAlive(detail);
        } else if (mComponent != null) {
            // Component listeners receive the payload wrapped under a detail key.
            Map<String, Object> detailMap = new HashMap<>();
            detailMap.put("detail", detail);
            mComponent.fireEvent("onMapEvent", detailMap);
        }
    }

    //生命周期
    @Override
    public void onActivityResumed() {
        // Keeps the MapView's drawing in step with the host activity resuming.
        mMapView.onResume();
    }

    @Override
    public void onActivityPaused() {
        mMapView.onPause();
    }

    @Override
    public void onActivityStarted() {

    }

    @Override
    public void onActivityStoped() {

    }

    @Override
    public void onActivityDestroyed() {
        // Releases the MapView's resources when the host activity is destroyed.
        mMapView.onDestroy();
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        // Lets the MapView write its state into the activity's outState bundle.
        mMapView.onSaveInstanceState(outState);
    }

    //监听
    @Override
    public void onMapLoaded() {
        onKeepAliveCallback("onMapLoaded", null);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the SDK's default marker-click behaviour does not
        // run; the id is null for a marker not in mMarkerMap.
        onKeepAliveCallback("onMarkerClick", getMarkerId(marker));
        return true;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        // The id is null for a polyline not in mPolylineMap.
        onKeepAliveCallback("onPolylineClick", getPolylineId(polyline));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The tapped position is turned into JSON by the converter.
        onKeepAliveCallback("onMapClick", GaodeMapConverter.convertLatLng(latLng));
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        onKeepAliveCallback("onMapLongClick", GaodeMapConverter.convertLatLng(latLng));
    }

    /**
     * Left empty, so only finished camera moves are reported and not each step along the way.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // A null position sends an empty object rather than omitting data, since json itself is
        // never null.
        JSONObject json = new JSONObject();
        if (cameraPosition != null) {
            json.put("target", GaodeMapConverter.convertLatLng(cameraPosition.target));
            // Zoom, tilt and bearing are copied exactly as the SDK reports them.
            json.put("zoom", cameraPosition.zoom);
            json.put("tilt", cameraPosition.tilt);
            json.put("bearing", cameraPosition.bearing);
            json.put("isAbroad", cameraPosition.isAbroad);
        }
        onKeepAliveCallback("onCameraChangeFinish", json);
    }

}
