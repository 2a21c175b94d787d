/*
 * Robolectric tests drive GaodeMapComponent the way the uni-app runtime does. setUp runs the app
 * hook, builds a page, creates the component by its registered name, and then swaps the SDK's map
 * delegates for recording proxies. Each test calls the component's script-facing methods with JSON
 * parsed from text and checks three things: the answers its callbacks received, the calls that
 * reached the SDK, and the marker and polyline maps read by reflection from the host view. Where
 * work is posted to Robolectric's main looper, as with Glide's image delivery, the test idles the
 * looper by hand.
 */
package com.dorderix.gdmap.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.interfaces.IGlOverlayLayer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.dorderix.gdmap.GaodeMapAppProxy;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each job from the host's start: the hook registers "gaode-map", the component is created for a
 * page as the runtime creates it, and the real AMap SDK draws nothing but keeps the overlays. The
 * SDK's map delegate is wrapped to see what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class GaodeMapComponentTest {
    /**
     * Equals LatLng(39.9, 116.4) in the assertions; it serves as marker position, camera target
     * and first polyline point.
     */
    private static final String BEIJING = "{\"latitude\":39.9,\"longitude\":116.4}";

    /**
     * The page the component is created for; its events include the first onViewCreated and any
     * map event sent while no map callback is set.
     */
    private UniSDKInstance page;
    private GaodeMapComponent component;
    /**
     * The AMap of the component's MapView; its map type and UI settings are read back from it
     * directly.
     */
    private AMap map;
    /** The name and arguments of each call that reached the SDK's map delegate, and what it returned. */
    private final List<Object[]> sdkCalls = new ArrayList<>();
    /**
     * Each value a recorder callback received, passed through plain, in order of arrival; tests
     * read it by index or through last.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Order matters. The hook must register "gaode-map" before createComponent can find it. The
     * delegates are swapped only after creation, so calls the component makes while being built
     * are not in sdkCalls.
     */
    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        new GaodeMapAppProxy().onCreate(application);
        page = new UniSDKInstance(application);
        component = (GaodeMapComponent) UniSDKEngine.createComponent("gaode-map", page);
        // Relies on the MapView being the host view's first child.
        MapView mapView = (MapView) component.getHostView().getChildAt(0);
        map = mapView.getMap();
        // Both delegates log into the one sdkCalls list, so sdkCall finds a method name whichever
        // of the two received it.
        record(map, "mapDelegate");
        record(mapView, "mapFragmentDelegate");
    }

    @Test
    public void viewIsMadeWithoutRotateTiltOrZoomButtons() {
        // The page's first event is the one the component sends once its view exists.
        assertEquals("onViewCreated", page.getEvents().get(0).get("type"));
        UiSettings settings = map.getUiSettings();
        // These read false right after creation, before any setter runs.
        assertFalse(settings.isRotateGesturesEnabled());
        assertFalse(settings.isTiltGesturesEnabled());
        assertFalse(settings.isZoomControlsEnabled());
    }

    @Test
    public void mapSettingsReachTheMap() {
        // Each setter is paired with a read-back below. Traffic and my-location are checked
        // through the argument of the recorded SDK call rather than through the map.
        component.setMapType(AMap.MAP_TYPE_SATELLITE);
        component.setTrafficEnabled(true);
        component.setMyLocationEnabled(false);
        component.setRotateGesturesEnabled(true);
        component.setTiltGesturesEnabled(true);
        component.setZoomGesturesEnabled(false);
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Index 1 is the first argument, since index 0 holds the method name.
        assertEquals(true, sdkCall("setTrafficEnabled", 0)[1]);
        assertEquals(false, sdkCall("setMyLocationEnabled", 0)[1]);
        UiSettings settings = map.getUiSettings();
        assertTrue(settings.isRotateGesturesEnabled());
        assertTrue(settings.isTiltGesturesEnabled());
        assertFalse(settings.isZoomGesturesEnabled());
    }

    @Test
    public void cameraUpdatesAreBuiltFromJson() {
        // The same JSON goes to both calls, so both updates must carry the same CameraPosition.
        JSONObject camera = JSON.parseObject("{\"target\":" + BEIJING + ",\"zoom\":15,\"tilt\":30,\"bearing\":90}");
        component.moveCamera(camera);
        component.animateCamera(camera, 500);
        Object[] moved = sdkCall("moveCamera", 0);
        // An animation with a duration reaches the delegate under this name, with the duration as
        // its second argument.
        Object[] animated = sdkCall("animateCameraWithDurationAndCallback", 0);
        for (Object[] call : new Object[][]{moved, animated}) {
            // The position is read from the update's factory delegate and compared with one built
            // from the same numbers.
            CameraPosition position = ((CameraUpdate) call[1]).getCameraUpdateFactoryDelegate().cameraPosition;
            assertEquals(new CameraPosition(new LatLng(39.9, 116.4), 15, 30, 90), position);
        }
        // The 500 passed as an int reaches the SDK as a long.
        assertEquals(500L, animated[2]);
    }

    @Test
    public void markersAreKeptByTheirIds() {
        // Four markers in all: one with an id and one without added singly, then the same pair
        // added through addMarkers.
        component.addMarker(JSON.parseObject("{\"markerId\":\"a\",\"position\":" + BEIJING + "}"), recorder());
        component.addMarker(JSON.parseObject("{\"position\":" + BEIJING + "}"), recorder());
        component.addMarkers(JSON.parseArray("[{\"markerId\":\"b\",\"position\":" + BEIJING + "},"
                + "{\"position\":{\"latitude\":31.2,\"longitude\":121.5}}]"), false, recorder());
        assertEquals("a", answers.get(0));
        // A marker without a markerId gets a fresh id of 32 lowercase hex digits.
        assertTrue(((String) answers.get(1)).matches("[0-9a-f]{32}"));
        // addMarkers answers once, with a list of ids in the order of the input array.
        List<?> ids = (List<?>) answers.get(2);
        assertEquals("b", ids.get(0));
        assertTrue(((String) ids.get(1)).matches("[0-9a-f]{32}"));

        component.showAllMarkers();
        // showAllMarkers animates to bounds around the markers, and the batch's second point, away
        // from BEIJING, must lie inside them.
        CameraUpdate shown = (CameraUpdate) sdkCall("animateCamera", 0)[1];
        assertTrue(shown.getCameraUpdateFactoryDelegate().bounds.contains(new LatLng(31.2, 121.5)));

        // The Marker is fetched before removal so that its own removed flag can be checked
        // afterwards.
        Marker a = markers().get("a");
        component.removeMarker("a");
        component.hasMarker("a", recorder());
        // After removal the id is unknown, so hasMarker answers false.
        assertEquals(false, last());
        assertTrue(a.isRemoved());
        component.removeAllMarkers();
        component.hasMarker("b", recorder());
        assertEquals(false, last());
        // removeAllMarkers also takes out the markers that were given generated ids.
        assertTrue(markers().isEmpty());
    }

    @Test
    public void circleMarkerIsKeptOnceGlideDeliversTheImage() throws Exception {
        // The image is a local file path given as imageUrl, 40 by 40.
        JSONObject circle = JSON.parseObject("{\"markerId\":\"c\",\"imageUrl\":\"" + imageFile()
                + "\",\"width\":40,\"height\":40,\"position\":" + BEIJING + "}");
        // A map removed before the image arrives adds nothing. Glide answers the same image to
        // both maps, in the order asked.
        GaodeMapComponent removed = (GaodeMapComponent) UniSDKEngine.createComponent("gaode-map", page);
        // Both components ask for the image before either gets it, and removeMap runs in between.
        removed.addCircleMarker(circle, recorder());
        removed.removeMap();
        component.addCircleMarker(circle, recorder());
        // Each addCircleMarker answers its id at once, before the image has arrived.
        assertEquals(List.of("c", "c"), answers);
        // Waits up to 10 seconds. Each round runs what was posted to the main looper, then sleeps
        // 10 ms so Glide's own threads can go on. The assertion fails the test once the deadline
        // passes.
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("Glide delivered no image", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!markers().containsKey("c"));
        // The removed map was given the same image but holds no marker.
        assertTrue(((Map<?, ?>) field(removed.getHostView(), "mMarkerMap")).isEmpty());
        // The marker now carries the delivered image as its icon.
        assertNotNull(markers().get("c").getIcons().get(0));
    }

    @Test
    public void markerLooksChangeItsIcon() throws Exception {
        component.addMarker(JSON.parseObject("{\"markerId\":\"m\",\"position\":" + BEIJING + "}"), recorder());
        Marker marker = markers().get("m");
        List<BitmapDescriptor> icons = new ArrayList<>();
        // Each of the three setters below replaces the marker's icon, and the current icon is
        // saved after each so they can be compared.
        component.setMarkerIcon("m", JSON.parseObject("{\"path\":\"" + imageFile() + "\"}"));
        icons.add(marker.getIcons().get(0));
        component.setMarkerText("m", JSON.parseObject("{\"text\":\"Shop\",\"textColor\":\"#FFFFFF\",\"backgroundColor\":\"#3366CC\"}"));
        icons.add(marker.getIcons().get(0));
        component.setCustomMarker("m", JSON.parseObject("{\"width\":60,\"height\":30,\"backgroundColor\":\"#FF8800\","
                + "\"cornerRadius\":4,\"text\":\"12\",\"subviews\":[{\"width\":8,\"height\":8,\"backgroundColor\":\"#000000\"}]}"));
        icons.add(marker.getIcons().get(0));
        assertNotNull(icons.get(0));
        // Distinct descriptor objects show that each setter installed a new icon.
        assertNotSame(icons.get(0), icons.get(1));
        assertNotSame(icons.get(1), icons.get(2));
        // The custom view's width of 60 dp sets the icon's width in pixels.
        assertEquals(GaodeMapConverter.dp2px(60), icons.get(2).getWidth());
    }

    @Test
    public void markerState() throws Exception {
        component.addMarker(JSON.parseObject("{\"markerId\":\"m\",\"position\":" + BEIJING + "}"), recorder());
        // A known id answers its position as the same JSON it was added with.
        component.getMarkerPosition("m", recorder());
        assertEquals(JSON.parseObject(BEIJING), last());
        component.getMarkerPosition("unknown", recorder());
        // An unknown id answers null rather than failing.
        assertNull(last());

        component.setMarkerPosition("m", JSON.parseObject("{\"latitude\":31.2,\"longitude\":121.5}"));
        component.getMarkerPosition("m", recorder());
        assertEquals(JSON.parseObject("{\"latitude\":31.2,\"longitude\":121.5}"), last());
        component.setMarkerAngle("m", 45);
        component.setMarkerZIndex("m", 3);
        Marker marker = markers().get("m");
        assertEquals(45, marker.getRotateAngle(), 0);
        assertEquals(3, marker.getZIndex(), 0);
        // set2Top goes through the marker's overlay layer, held weakly in glOverlayLayerRef,
        // rather than through the map delegate, so that layer is wrapped in a recorder as well.
        Field layer = Marker.class.getDeclaredField("glOverlayLayerRef");
        layer.setAccessible(true);
        Object recorder = recorder(((WeakReference<?>) layer.get(marker)).get(), IGlOverlayLayer.class);
        layer.set(marker, new WeakReference<>(recorder));
        component.setMarkerToTop("m");
        // setMarkerToTop must hand the marker's own id to set2Top.
        assertEquals(marker.getId(), sdkCall("set2Top", 0)[1]);
    }

    @Test
    public void polylinesAreKeptByTheirIds() throws Exception {
        // Two polylines: one with an id, color and width, and one with a single point and nothing
        // else.
        component.addPolyline(JSON.parseObject("{\"polylineId\":\"p\",\"color\":\"#FF0000\",\"width\":4,\"points\":["
                + BEIJING + ",{\"latitude\":31.2,\"longitude\":121.5}]}"), recorder());
        component.addPolyline(JSON.parseObject("{\"points\":[" + BEIJING + "]}"), recorder());
        assertEquals("p", answers.get(0));
        String other = (String) answers.get(1);
        assertTrue(other.matches("[0-9a-f]{32}"));
        component.hasPolyline("p", recorder());
        assertEquals(true, last());

        JSONArray points = JSON.parseArray("[{\"latitude\":30.0,\"longitude\":120.0}," + BEIJING + "]");
        // Replacing the points and reading them back gives equal JSON, because both sides passed
        // through text and so hold the same number types.
        component.setPolylinePoints("p", points);
        component.getPolylinePoints("p", recorder());
        assertEquals(points, last());

        Polyline polyline = polylines().get("p");
        // "#FF0000" parses to Color.RED.
        assertEquals(Color.RED, polyline.getColor());
        component.setPolylineColor("p", "#00FF00");
        component.setPolylineWidth("p", 6);
        component.setPolylineTexture("p", JSON.parseObject("{\"path\":\"" + imageFile() + "\"}"));
        assertEquals(Color.GREEN, polyline.getColor());
        // The width is set in dp and read back in pixels.
        assertEquals(GaodeMapConverter.dp2px(6), polyline.getWidth(), 0);
        assertNotNull(polyline.getOptions().getCustomTexture());

        component.removePolyline("p");
        component.hasPolyline("p", recorder());
        assertEquals(false, last());
        component.removeAllPolylines();
        // The polyline without an id goes only through removeAllPolylines.
        component.hasPolyline(other, recorder());
        assertEquals(false, last());
    }

    @Test
    public void mapEventsGoToTheCallbackElseToThePage() {
        component.addMarker(JSON.parseObject("{\"markerId\":\"m\",\"position\":" + BEIJING + "}"), recorder());
        component.addPolyline(JSON.parseObject("{\"polylineId\":\"p\",\"points\":[" + BEIJING + "]}"), recorder());
        // Drops the two add answers so the map events start at index 0.
        answers.clear();
        // With a map callback set, map events go to it and not to the page.
        component.setMapCallback(recorder());
        GaodeMapView view = component.getHostView();
        LatLng beijing = new LatLng(39.9, 116.4);
        // The SDK's part: it calls the view's listener methods.
        assertTrue(view.onMarkerClick(markers().get("m")));
        view.onMapClick(beijing);
        view.onMapLongClick(beijing);
        view.onPolylineClick(polylines().get("p"));
        // onMapLoaded carries no data, so its event has no "data" key.
        view.onMapLoaded();
        view.onCameraChangeFinish(new CameraPosition(beijing, 12, 0, 0));
        assertEquals(List.of(event("onMarkerClick", "m"), event("onMapClick", JSON.parseObject(BEIJING)),
                event("onMapLongClick", JSON.parseObject(BEIJING)), event("onPolylineClick", "p"),
                event("onMapLoaded", null)), answers.subList(0, 5));
        // The camera event is checked field by field, comparing only target and zoom.
        JSONObject camera = (JSONObject) ((JSONObject) answers.get(5)).get("data");
        assertEquals(JSON.parseObject(BEIJING), camera.get("target"));
        assertEquals(12, camera.getIntValue("zoom"));

        // Clearing the callback sends the next event to the page instead.
        component.setMapCallback(null);
        view.onMapLoaded();
        // Five events plus the camera event; the last onMapLoaded added nothing to answers.
        assertEquals(5 + 1, answers.size());
        Map<String, Object> pageEvent = page.getEvents().get(page.getEvents().size() - 1);
        assertEquals("onMapEvent", pageEvent.get("type"));
        // The page gets type "onMapEvent", with the same {type, data} object under "detail"; plain
        // makes the params comparable as JSON.
        assertEquals(Map.of("detail", event("onMapLoaded", null)), plain(pageEvent.get("params")));
    }

    @Test
    public void lifecycleReachesTheMapAndRemovalReleasesOverlays() {
        Bundle state = new Bundle();
        // The activity runs its full lifecycle, and each step reaches the component's map through
        // the lifecycle manager the hook registered in setUp.
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().saveInstanceState(state).stop().destroy();
        assertTrue(sdkCall("onResume", 0) != null && sdkCall("onPause", 0) != null && sdkCall("onDestroy", 0) != null);
        // The very bundle the activity saved is handed to the map.
        assertEquals(state, sdkCall("onSaveInstanceState", 0)[1]);

        component.addMarker(JSON.parseObject("{\"markerId\":\"m\",\"position\":" + BEIJING + "}"), recorder());
        component.addPolyline(JSON.parseObject("{\"polylineId\":\"p\",\"points\":[" + BEIJING + "]}"), recorder());
        Marker marker = markers().get("m");
        // removeMap then destroy: afterwards the marker is off the map and both ids are unknown.
        component.removeMap();
        component.destroy();
        assertTrue(marker.isRemoved());
        component.hasMarker("m", recorder());
        component.hasPolyline("p", recorder());
        // The two add answers come first, then false twice.
        assertEquals(List.of("m", "p", false, false), answers);
        component.addMarker(JSON.parseObject("{\"position\":" + BEIJING + "}"), recorder());
        // After destroy, adding a marker answers an empty id.
        assertEquals("", last());
    }

    /**
     * One-shot and keep-alive answers are recorded the same way, so the tests need not care which
     * one the component uses.
     */
    private UniJSCallback recorder() {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(plain(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(plain(data));
            }
        };
    }

    /** The JSON that the script gets, with numbers as they are parsed from text. */
    private static Object plain(Object data) {
        // Round-trips through JSON text, so a double such as 39.9 taken from a LatLng compares
        // equal to 39.9 parsed from BEIJING.
        return JSON.parse(JSON.toJSONString(data));
    }

    private Object last() {
        return answers.get(answers.size() - 1);
    }

    private static JSONObject event(String type, Object data) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        if (data != null) {
            event.put("data", data);
        }
        return event;
    }

    /** The first call of that name that reached the SDK's delegates: its name, then its arguments. */
    private Object[] sdkCall(String name, int skip) {
        // skip passes over that many earlier calls of the same name. With no match the result is
        // null, which the lifecycle test checks for.
        return sdkCalls.stream().filter(call -> call[0].equals(name)).skip(skip).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Marker> markers() {
        return (Map<String, Marker>) field(component.getHostView(), "mMarkerMap");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Polyline> polylines() {
        return (Map<String, Polyline>) field(component.getHostView(), "mPolylineMap");
    }

    /**
     * Reads a private field declared on the owner's own class; a missing field fails the test with
     * an AssertionError.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts a recorder in place of the SDK's delegate in that field. */
    private void record(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The proxy implements the field's declared type, so that type must be an interface.
        field.set(owner, recorder(field.get(owner), field.getType()));
    }

    /** A proxy that notes each call in sdkCalls and passes it on to the delegate. */
    private Object recorder(Object delegate, Class<?> type) {
        return Proxy.newProxyInstance(delegate.getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // args is null for methods without parameters, so the array then holds only
                    // the name.
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    // Logged before the call is passed on, so the call is recorded even when the
                    // delegate throws.
                    sdkCalls.add(call);
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        // The delegate's exception is unwrapped and rethrown as itself, so the
                        // component sees what the SDK itself would throw.
                        throw e.getCause();
                    }
                });
    }

    private static String imageFile() throws Exception {
        // A new 20 by 20 blue PNG in the app cache for each call; its path serves as icon, texture
        // and imageUrl.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("icon", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
