/*
 * Supplies one TextView page per room label to a ViewPager container. Each page is inflated on
 * demand and added at index 0. It is removed again when its object is passed back, and it is
 * matched to its view by identity. No state is saved or restored.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.aa;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.Room;

import java.util.List;

public class RoomNameAdapter extends aa {

    private LayoutInflater inflater;
    /**
     * Declared as List<?>, but every element is cast to Room when a page is made, so it must hold
     * Room objects.
     */
    private List<?> roomList;

    public RoomNameAdapter(List<?> roomList, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.roomList = roomList;
    }

    @Override
    public int b() {
        return this.roomList.size();
    }

    @Override
    public void a(View view) {

    }

    @Override
    public Object a(View container, int position) {

        // Inflated without attaching, then added explicitly below so the same view is both added
        // and returned.
        TextView textView = (TextView) this.inflater.inflate(R.layout.room_item, (ViewGroup) container, false);
        textView.setText(((Room) this.roomList.get(position)).label);
        // A fixed colour overrides whatever the room_item layout sets.
        textView.setTextColor(0xFF00C0F3);
        ((ViewPager) container).addView(textView, 0);

        return textView;
    }

    @Override
    public void a(View container, int position, Object object) {

        ((ViewPager) container).removeView((TextView) object);
    }

    @Override
    public boolean a(View view, Object object) {

        // The page object is the TextView itself, so identity is the match.
        return view == ((TextView) object);
    }

    @Override
    public void b(View view) {

    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable a() {

        // Returns no state, consistent with the restore method above ignoring its input.
        return null;
    }
}
