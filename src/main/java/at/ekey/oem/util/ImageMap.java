package at.ekey.oem.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import at.ekey.oem.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picture with clickable areas. The areas come from the xml resource named by the areaMap
 * attribute: a map element whose width is the picture width the coordinates refer to, holding
 * area elements with shape "rect" (coords left,top,right,bottom) or "circle" (coords x,y,radius)
 * and any further attributes, which getAreaAttribute reads. An area's id is its index in the map.
 * A tap inside an area tells every handler its id; the first area listed wins where areas overlap.
 */
public class ImageMap extends ImageView {

    public interface OnImageMapClickedHandler {

        void onImageMapClicked(int id);

        void onImageMapClicked(int id, ImageMap imageMap);

        /**
         * For an info bubble shown over an area. This view shows none, so it never calls it.
         */
        void onBubbleClicked(int id);
    }

    private final List<Map<String, String>> mAreas = new ArrayList<>();
    private final List<float[]> mCoords = new ArrayList<>();
    private final List<OnImageMapClickedHandler> mHandlers = new ArrayList<>();
    private float mMapWidth = 0;

    public ImageMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageMap);
        int mapId = a.getResourceId(R.styleable.ImageMap_areaMap, 0);
        a.recycle();
        if (mapId != 0) {
            loadMap(mapId);
        }
    }

    private void loadMap(int mapId) {
        XmlResourceParser parser = getResources().getXml(mapId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("map".equals(parser.getName())) {
                    mMapWidth = Float.parseFloat(parser.getAttributeValue(null, "width"));
                } else if ("area".equals(parser.getName())) {
                    Map<String, String> attributes = new HashMap<>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    String[] parts = attributes.get("coords").split(",");
                    float[] coords = new float[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        coords[i] = Float.parseFloat(parts[i].trim());
                    }
                    mAreas.add(attributes);
                    mCoords.add(coords);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Could not read the area map", e);
        } finally {
            parser.close();
        }
    }

    public void addOnImageMapClickedHandler(OnImageMapClickedHandler handler) {
        mHandlers.add(handler);
    }

    /**
     * Returns the attribute of the area with this id, or null if the area or attribute is missing.
     */
    public String getAreaAttribute(int areaId, String key) {
        if (areaId < 0 || areaId >= mAreas.size()) {
            return null;
        }
        return mAreas.get(areaId).get(key);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int id = findArea(event.getX(), event.getY());
            if (id >= 0) {
                performClick();
                for (OnImageMapClickedHandler handler : mHandlers) {
                    handler.onImageMapClicked(id);
                    handler.onImageMapClicked(id, this);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps a point of the view back through the image matrix onto the map's coordinates and
     * returns the id of the first area containing it, or -1.
     */
    private int findArea(float x, float y) {
        if (getDrawable() == null) {
            return -1;
        }
        float[] point = {x - getPaddingLeft(), y - getPaddingTop()};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        float scale = mMapWidth > 0 ? mMapWidth / getDrawable().getIntrinsicWidth() : 1f;
        float mapX = point[0] * scale;
        float mapY = point[1] * scale;
        for (int i = 0; i < mAreas.size(); i++) {
            float[] c = mCoords.get(i);
            if ("circle".equals(mAreas.get(i).get("shape"))) {
                if ((mapX - c[0]) * (mapX - c[0]) + (mapY - c[1]) * (mapY - c[1]) <= c[2] * c[2]) {
                    return i;
                }
            } else if (mapX >= c[0] && mapY >= c[1] && mapX <= c[2] && mapY <= c[3]) {
                return i;
            }
        }
        return -1;
    }
}
