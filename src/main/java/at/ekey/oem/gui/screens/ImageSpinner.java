package at.ekey.oem.gui.screens;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import at.ekey.oem.data.Relay;
import at.ekey.oem.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * Spinner adapter showing the picture of each relay type. Without a list of its own it offers the
 * types a relay can be given, each at the position of its type id (0 to 3).
 */
public class ImageSpinner extends ArrayAdapter<Relay.RelayType> {

    public ImageSpinner(Context context, int resource, List<Relay.RelayType> types) {
        super(context, resource, types != null ? types : Arrays.asList(Relay.RelayType.Door, Relay.RelayType.Garage,
                Relay.RelayType.Alarm, Relay.RelayType.Undefined));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
        img.setPadding(Util.dpToPx(5), Util.dpToPx(5), Util.dpToPx(5), Util.dpToPx(5));
        // The picture is the one a relay of this type shows in the lists.
        img.setImageResource(new Relay(0, "", false, false, 0.0, getItem(position)).getImgResId());
        return img;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
