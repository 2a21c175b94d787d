package com.dorderix.gdmap.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A view built from JSON, to be rendered into a marker's icon.
 */
public class GaodeCustomView extends FrameLayout {
    public GaodeCustomView(Context context) {
        super(context);
    }

    /**
     * Takes the keys of GaodeMapView.setViewLayoutParams for itself, then shows a "text" (with
     * "textSize" in sp and "textColor"), the image file at "path", and "subviews", each built the
     * same way inside it.
     */
    public void setView(JSONObject json) {
        // Wrap-content by default. setViewLayoutParams runs after, so whatever it sets wins.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GaodeMapView.setViewLayoutParams(this, json);
        if (json.containsKey("text")) {
            TextView textView = new TextView(getContext());
            textView.setText(json.getString("text"));
            if (json.containsKey("textSize")) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, json.getFloatValue("textSize"));
            }
            if (json.containsKey("textColor")) {
                // Color.parseColor throws IllegalArgumentException on a colour it cannot read,
                // which ends the whole build.
                textView.setTextColor(Color.parseColor(json.getString("textColor")));
            }
            addView(textView);
        }
        if (json.containsKey("path")) {
            ImageView imageView = new ImageView(getContext());
            // decodeFile gives null for a missing or unreadable file, and the ImageView is then
            // added empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(json.getString("path")));
            addView(imageView);
        }
        JSONArray subviews = json.getJSONArray("subviews");
        // A missing "subviews" gives null and no children. Children stack on the text and image,
        // since a FrameLayout draws later views on top.
        for (int i = 0; subviews != null && i < subviews.size(); i++) {
            GaodeCustomView subview = new GaodeCustomView(getContext());
            subview.setView(subviews.getJSONObject(i));
            addView(subview);
        }
    }
}
