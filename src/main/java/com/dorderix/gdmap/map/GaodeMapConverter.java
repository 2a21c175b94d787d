/*
 * Static helpers translate between the scripts' JSON and AMap model objects: camera updates,
 * marker and polyline options, icons, and single or listed coordinates. A marker gets at most one
 * icon source, and either a text is drawn into a bitmap or a GaodeCustomView is rendered when no
 * file icon is given. Sizes in dp go through GaodeMapView.dp2px. Coordinates convert both ways, so
 * a position sent out by convertLatLng reads back to the same latitude and longitude through
 * convertToLatLng.
 */
package com.dorderix.gdmap.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the scripts' JSON into AMap's objects and back. Sizes are in dp, colours are strings that
 * Color.parseColor takes, and a position is {"latitude", "longitude"}.
 */
public class GaodeMapConverter {
    /** Set by each new GaodeMapView, before any conversion in dp runs. */
    public static DisplayMetrics sDisplayMetrics = null;

    /**
     * Takes whole dp only, so a JSON size such as 4.5 arrives here already cut to 4 by
     * getIntValue.
     */
    public static int dp2px(int dpValue) {
        return GaodeMapView.dp2px(dpValue);
    }

    /** Takes "target", "zoom", "tilt" and "bearing", as onCameraChangeFinish reports them. */
    public static CameraUpdate convertToCameraUpdate(JSONObject json) {
        // A missing "target" gives a null LatLng, and a missing zoom, tilt or bearing reads as 0
        // through getFloatValue.
        CameraPosition position = new CameraPosition(convertToLatLng(json.getJSONObject("target")),
                json.getFloatValue("zoom"), json.getFloatValue("tilt"), json.getFloatValue("bearing"));
        return CameraUpdateFactory.newCameraPosition(position);
    }

    /**
     * Takes "position", and optionally "icon", "text" or "customView" (each as its marker setter
     * takes it, in that order of precedence), "angle" and "zIndex".
     */
    public static MarkerOptions convertToMarkerOptions(Context context, JSONObject json) {
        MarkerOptions options = new MarkerOptions();
        // A null json yields options with no position and no icon set.
        if (json != null) {
            options.position(convertToLatLng(json.getJSONObject("position")));
            if (json.containsKey("icon")) {
                options.icon(convertToBitmapDescriptor(json.getJSONObject("icon")));
            } else if (json.containsKey("text")) {
                options.icon(convertTextToBitmapDescriptor(json.getJSONObject("text")));
            } else if (json.containsKey("customView")) {
                GaodeCustomView view = new GaodeCustomView(context);
                view.setView(json.getJSONObject("customView"));
                options.icon(BitmapDescriptorFactory.fromView(view));
            }
            // Absent keys read as 0, giving an unrotated marker at z-index 0.
            options.rotateAngle(json.getFloatValue("angle"));
            options.zIndex(json.getFloatValue("zIndex"));
        }
        return options;
    }

    /** An image file: {"path"}. */
    public static BitmapDescriptor convertToBitmapDescriptor(JSONObject json) {
        return BitmapDescriptorFactory.fromPath(json.getString("path"));
    }

    /**
     * A text drawn into an icon: {"text", "textSize" in dp (14 unless given), "textColor" (black
     * unless given), "backgroundColor" (none unless given)}.
     */
    public static BitmapDescriptor convertTextToBitmapDescriptor(JSONObject json) {
        String text = json.getString("text");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With no "textSize" the size is dp2px(14) pixels; a fractional size is cut to a whole dp
        // by getIntValue.
        paint.setTextSize(dp2px(json.containsKey("textSize") ? json.getIntValue("textSize") : 14));
        paint.setColor(Color.parseColor(json.containsKey("textColor") ? json.getString("textColor") : "#000000"));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // The bitmap is as wide as the measured text, rounded up, and as tall as ascent to
        // descent; for example, an ascent of -15 and a descent of 4 give 19 rows. Math.max keeps
        // both sides at least 1, because an empty text measures 0 and a bitmap cannot have a side
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
                Math.max(1, metrics.descent - metrics.ascent), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without a background the pixels around the glyphs stay transparent, as a new ARGB_8888
        // bitmap starts cleared.
        if (json.containsKey("backgroundColor")) {
            canvas.drawColor(Color.parseColor(json.getString("backgroundColor")));
        }
        // drawText takes the baseline, so y = -ascent (15 in the example above) places the top of
        // the tallest glyphs on row 0.
        canvas.drawText(text, 0, -metrics.ascent, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static JSONObject convertLatLng(LatLng latLng) {
        // Null in gives null out, so a missing position is reported as JSON null.
        if (latLng == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("latitude", latLng.latitude);
        json.put("longitude", latLng.longitude);
        return json;
    }

    public static LatLng convertToLatLng(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A missing key reads as 0.0.
        return new LatLng(json.getDoubleValue("latitude"), json.getDoubleValue("longitude"));
    }

    public static JSONArray convertLatLngs(List<LatLng> latLngs) {
        if (latLngs == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        // Order is kept, and a null element becomes a null entry.
        for (LatLng latLng : latLngs) {
            json.add(convertLatLng(latLng));
        }
        return json;
    }

    public static List<LatLng> convertToLatLngs(JSONArray json) {
        List<LatLng> latLngs = new ArrayList<>();
        // Elements stay in array order; a null element gives a null LatLng in the list.
        for (int i = 0; i < json.size(); i++) {
            latLngs.add(convertToLatLng(json.getJSONObject(i)));
        }
        return latLngs;
    }

    /** Takes "points", and optionally "color", "width" in dp and "texture" (an icon's JSON). */
    public static PolylineOptions convertToPolylineOptions(JSONObject json) {
        PolylineOptions options = new PolylineOptions();
        // Points are added in array order, which is the order the line is drawn through them.
        options.addAll(convertToLatLngs(json.getJSONArray("points")));
        if (json.containsKey("color")) {
            options.color(Color.parseColor(json.getString("color")));
        }
        if (json.containsKey("width")) {
            // "width":4 becomes dp2px(4) pixels.
            options.width(dp2px(json.getIntValue("width")));
        }
        if (json.containsKey("texture")) {
            options.setCustomTexture(convertToBitmapDescriptor(json.getJSONObject("texture")));
        }
        return options;
    }
}
