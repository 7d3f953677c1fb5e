/*
 * Lists floor plans from a FloorPlans cursor loader and lets the user open, edit, add or delete
 * them. FloorplanAdapter turns each row into an AccountInfo, shows its token as the name, loads
 * its email field as the image URL, and stores the AccountInfo as the row's tag, which the click
 * handlers read back. A tap or onPrimaryAction shows FloorPlanAddFragment in floorplanContent for
 * that plan or a blank one. A long tap asks for confirmation, sends a DELETE through ApiClient
 * using the email field, and on success calls FloorPlans.deleteByUrl. The Volley queue and image
 * loader are created in u, and the queue is stopped in v.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.x;
import android.support.v4.b.z;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.BitmapCache;
import com.soldatra.clicksmartapp.model.AccountInfo;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONObject;

public class FloorplanListFragment extends android.support.v4.b.m implements z.a_2<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        Response.ErrorListener, Response.Listener, ActionCallback {

    private ListView listView;
    private FloorplanAdapter adapter;

    /**
     * Set only when the activity passed in implements PlayerListener; the view-building a calls it
     * without a check, so the activity must implement it.
     */
    private PlayerListener host;

    private RequestQueue requestQueue;

    private ImageLoader imageLoader;

    /**
     * Plan targeted by deleteFloorplan; each per-request success listener sets it just before
     * calling deleteFloorplan.
     */
    private AccountInfo selectedFloorplan;

    /**
     * Uses whatever selectedFloorplan holds at that moment, so it must have been set first.
     */
    @Override
    public void onResponse(Object response) {
        deleteFloorplan((JSONObject) response);
    }

    public static FloorplanListFragment newInstance() {
        FloorplanListFragment f = new FloorplanListFragment();

        Bundle args = new Bundle();
        args.putString("dummy", "");
        f.g(args);

        return f;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof PlayerListener) {
            host = (PlayerListener) activity;
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floorplan_edit, container, false);

        listView = (ListView) view.findViewById(R.id.floorplanList);
        listView.setEmptyView(view.findViewById(R.id.floorplanEmptyView));

        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        adapter = new FloorplanAdapter(k(), null, false);
        listView.setAdapter(adapter);

        host.onPositionChanged(R.string.back);
        host.onPlay();

        return view;
    }

    @Override
    public void u() {
        super.u();

        // A new queue and image loader are made each time u runs, before the loader starts,
        // because row binding needs imageLoader.
        requestQueue = Volley.newRequestQueue(k());
        imageLoader = new ImageLoader(requestQueue, new BitmapCache(7));
        s().a(0, null, this);
    }

    @Override
    public void v() {
        super.v();

        // Stops the queue made in u, so v must not run before u.
        requestQueue.stop();
    }

    @Override
    public void onNavigateBack() {
        k().finish();
    }

    @Override
    public void onPrimaryAction() {
        // A blank AccountInfo opens the editor for a new plan.
        showFloorplanEditor(new AccountInfo());
    }

    private void showFloorplanEditor(AccountInfo selectedAddress) {
        x t = m().a();
        t.b(R.id.floorplanContent, FloorPlanAddFragment.newInstance(selectedAddress), "add");
        t.b();
    }

    @Override
    public android.support.v4.content.j<Cursor> a(int id, Bundle args) {
        // The id and args are ignored; every request gets the FloorPlans loader.
        return FloorPlans.createLoader(k());
    }


    @Override
    public void a(android.support.v4.content.j<Cursor> loader, Cursor cursor) {
        adapter.b(cursor);
    }

    @Override
    public void a(android.support.v4.content.j<Cursor> loader) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

        // Passed to ConfirmDialog as the action for this row; it holds all the network work for
        // the delete.
        Runnable confirmAction = new Runnable() {
            @Override
            public void run() {
                // The tag set in bindView is read only after confirmation. Each request gets its
                // own response listener holding its plan, so overlapping deletes each act on
                // their own selection.
                final AccountInfo floorplan = (AccountInfo) view.getTag();
                // The DELETE carries no body and targets floorplan.email, the same field that
                // deleteByUrl later uses.
                ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, floorplan.email,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                selectedFloorplan = floorplan;
                                deleteFloorplan((JSONObject) response);
                            }
                        }, FloorplanListFragment.this);
            }
        };

        ConfirmDialog.showConfirmDialog(k(), a(R.string.confirm_delete_floorplan,
                        ((TextView) view.findViewById(R.id.floorplanItemName)).getText()),
                null, confirmAction);
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long id) {
        // The tag is the AccountInfo the adapter stored for this row.
        AccountInfo address = (AccountInfo) view.getTag();
        showFloorplanEditor(address);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(k(), R.string.cannotDeleteFloorplan, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from the API response listener if we get a non-error result.
     */
    public void deleteFloorplan(JSONObject jo) {
        // Needs selectedFloorplan set; deletes by its email field, the value also used as the
        // image URL and the DELETE target.
        FloorPlans.deleteByUrl(selectedFloorplan.email);
    }

    /**
     * Built with no cursor, so rows appear only once the loader delivers one.
     */
    class FloorplanAdapter extends android.support.v4.widget.g {
        private LayoutInflater inflater;

        public FloorplanAdapter(Context context, Cursor cursor,
                                boolean autoRequery) {
            super(context, cursor, autoRequery);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void a(View view, Context context, Cursor cursor) {

            // Each row rebuilds its AccountInfo from the cursor's current position.
            final AccountInfo address = FloorPlans.toFloorPlan(cursor);

            ((TextView) view.findViewById(R.id.floorplanItemName)).setText(address.token);

            //download floorplan image
            ((NetworkImageView) view.findViewById(R.id.floorplanItemImage)).setImageUrl(address.email, imageLoader);

            //view floorplan
            ((ImageView) view.findViewById(R.id.floorplanItemBtn)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Builds an intent for ActivityFloorplan carrying the plan's email field as
                    // the url extra.
                    FloorplanListFragment.this.a(new Intent(FloorplanListFragment.this.k(), ActivityFloorplan.class)
                            .putExtra("url", address.email));
                }
            });

            // The tag is set after the views are filled; the click and long-click handlers read it
            // back.
            view.setTag(address);
        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates item_floorplan without attaching it; the binding method fills it.
            return inflater.inflate(R.layout.item_floorplan, parent, false);
        }
    }
}
