/*
 * Shows the stored cameras in a grid fed by a cursor loader over CameraTable, one themed cell per
 * row, and opens ActivityCamera for the tapped camera. Each bound cell carries its CameraDevice as
 * the view tag, which is how a click finds its camera. Thumbnails come from an ImageLoader2 that
 * exists only from u() to v(): u() creates it and v() shuts it down.
 */
package com.soldatra.clicksmartapp.camera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.support.v4.widget.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraDevice;
import com.soldatra.clicksmartapp.network.ImageLoader2;
import com.soldatra.clicksmartapp.provider.CameraTable;

import java.util.ArrayList;

public class CameraListFragment extends m implements z.a_2<Cursor>, AdapterView.OnItemClickListener {

    private GridView gridView;
    private CameraAdapter adapter;
    private ImageLoader2 imageLoader;
    private boolean whiteTheme = false;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read each time the view is created, so a theme change in preferences takes effect on the
        // next inflation. The adapter picks each row layout from this flag.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
        View view = inflater.inflate(R.layout.fragment_cameras, container, false);
        adapter = new CameraAdapter(k());
        gridView = (GridView) view.findViewById(R.id.cameraGrid);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        // Tablets get two columns. Otherwise the column count from the layout stays.
        if (Application.isTablet()) {
            gridView.setNumColumns(2);
        }
        return view;
    }

    @Override
    public void u() {
        super.u();
        s().a(0);
        s().a(0, null, this);
        imageLoader = new ImageLoader2();
    }

    @Override
    public void v() {
        super.v();
        imageLoader.shutdown();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the tapped camera goes into the list, under the same "cameras" key that
        // BaseCameraFragment reads from its arguments.
        ArrayList<CameraDevice> cameras = new ArrayList<CameraDevice>();
        cameras.add((CameraDevice) view.getTag());
        a(new Intent(k(), ActivityCamera.class).putParcelableArrayListExtra("cameras", cameras));
    }

    class CameraAdapter extends g {

        private LayoutInflater inflater;

        public CameraAdapter(Context context) {
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(whiteTheme ? R.layout.white_item_cameras : R.layout.item_cameras, parent, false);
        }

        @Override
        public void a(View view, Context context, Cursor cursor) {
            // Foscam rows show a placeholder view instead of a loaded image. Every other type gets
            // its image through imageLoader, which must already exist when rows are bound.
            CameraDevice camera = CameraTable.readCamera(cursor);
            ((TextView) view.findViewById(R.id.itemCamerasName)).setText(camera.title);
            if (camera.cameraType == CameraDevice.CameraType.Foscam) {
                view.findViewById(R.id.itemCameraFoscam).setVisibility(View.VISIBLE);
                view.findViewById(R.id.itemCameraImage).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.itemCameraFoscam).setVisibility(View.GONE);
                view.findViewById(R.id.itemCameraImage).setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) view.findViewById(R.id.itemCameraImage);
                imageLoader.displayImage(camera, imageView);
            }
            // onItemClick reads this tag, so it is set for every row, Foscam or not.
            view.setTag(camera);
        }
    }

    @Override
    public j<Cursor> a(int id, Bundle args) {
        return CameraTable.createLoader(k());
    }

    @Override
    public void a(j<Cursor> loader, Cursor data) {
        // Each new cursor replaces the adapter's current one. a(j<Cursor>) passes null instead,
        // which leaves the grid empty.
        adapter.b(data);
    }

    @Override
    public void a(j<Cursor> loader) {
        adapter.b(null);
    }
}
