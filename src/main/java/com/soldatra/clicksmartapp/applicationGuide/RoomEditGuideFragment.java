/*
 * Lists the rooms that RoomContract's non-IR loader supplies and lets the user open one by tap,
 * delete one by long press, add a new one or go to the next page. Both the screen and each row are
 * inflated from a white or default layout chosen by the enableWhite preference. Each row stores
 * its Room as the view tag in a(View, Context, Cursor), and the click handlers read it back from
 * there. A delete goes to the server first, and only that request's success listener removes the
 * local row through RoomContract.deleteByServerId; any error shows a toast instead.
 */
package com.soldatra.clicksmartapp.applicationGuide;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONObject;

public class RoomEditGuideFragment extends m implements z.a_2<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Response.ErrorListener,
        Response.Listener<JSONObject>, ActionCallback {
    private ListView roomList;
    private RoomCursorAdapter adapter;
    /**
     * Stays null when the attached activity does not implement PlayerListener.
     */
    private PlayerListener host;
    /**
     * Set by each delete request's own success listener to that request's room, just before
     * handleDeleteResponse deletes by this room's key.
     */
    private Room room;

    public RoomEditGuideFragment() {
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The adapter checks the same preference when it inflates rows, so the screen and its rows
        // follow one theme.
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            view = inflater.inflate(R.layout.white_fragment_room_edit_guide, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_room_edit_guide, container, false);
        }
        roomList = (ListView) view.findViewById(R.id.roomList);

        View empty = view.findViewById(R.id.roomEmptyView);
        // The empty view is what shows while the adapter has no rows, including before any cursor
        // arrives.
        roomList.setEmptyView(empty);

        roomList.setOnItemLongClickListener(this);
        roomList.setOnItemClickListener(this);

        // The adapter starts with a null cursor, and rows appear only once a(j, Cursor) passes
        // data to adapter.b.
        adapter = new RoomCursorAdapter(k(), null, false);
        roomList.setAdapter(adapter);
        view.findViewById(R.id.leftButton).setOnClickListener(this);
        view.findViewById(R.id.rightButton).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.titleFromGuideText)).setText(a(R.string.rooms));


        return view;

    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof PlayerListener) {
            this.host = (PlayerListener) activity;
        }
    }

    @Override
    public void u() {
        super.u();
        // Uses id 0 only; a(int, Bundle) ignores the id and always returns the non-IR rooms
        // loader.
        s().a(0, null, this);
    }

    @Override
    public void v() {
        super.v();
        // Passes the same id 0 that u() used.
        s().a(0);
    }

    @Override
    public void onNavigateBack() {
        k().finish();
    }

    @Override
    public void onPrimaryAction() {
        // Has the same effect as the left button: a fresh Room goes to openRoomFragment.
        editRoom(new Room());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Shared by every delete request, so a failure leaves the local row in place and the room
        // stays listed.
        Toast.makeText(k(), R.string.cannotDeleteRoom, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        handleDeleteResponse(response);
    }

    public void handleDeleteResponse(JSONObject response) {
        // Deletes by room.key, the same value used as the last path segment of the DELETE URL. The
        // room field must be set beforehand, which each request's listener does.
        RoomContract.deleteByServerId(room.key);
    }


    @Override
    public j<Cursor> a(int id, Bundle args) {

        return RoomContract.getNonIrRoomsLoader(k());
    }

    @Override
    public void a(j<Cursor> loader, Cursor data) {
        adapter.b(data);
    }

    @Override
    public void a(j<Cursor> loader) {
    }

    class RoomCursorAdapter extends g {
        private LayoutInflater inflater;

        public RoomCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void a(View view, Context context, Cursor cursor) {

            Room room = RoomContract.readRoom(cursor);

            TextView roomName = (TextView) view.findViewById(R.id.itemText);
            roomName.setText(room.label);
            // The tag lets onItemClick and the long-press dialog get the Room without reading the
            // cursor again.
            view.setTag(room);
        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup parent) {
            if (PrefsStore.INSTANCE.getBoolean(RoomEditGuideFragment.this.a(R.string.enableWhite))) {
                return inflater.inflate(R.layout.white_item_menu, parent, false);
            } else {
                return inflater.inflate(R.layout.item_menu, parent, false);
            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final View itemView = view;
        ConfirmDialog
                .showConfirmDialog(
                        k(),
                        a(R.string.confirm_delete_room, ((TextView) itemView.findViewById(R.id.itemText)).getText()),
                        null, new Runnable() {
                            @Override
                            public void run() {
                                // Read when the dialog is confirmed, from the row view captured at
                                // long press.
                                final Room roomToDelete = (Room) itemView.getTag();

                                // The host part of this plain HTTP URL is the room's ownerId, and
                                // the path ends with its key.
                                String url = "http://" + roomToDelete.ownerId + "/api/rooms/"
                                        + roomToDelete.key;
                                // Sends no body; each request gets its own success callback
                                // holding its room, and this fragment receives the error callback.
                                ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // Set before handleDeleteResponse runs because that
                                                // method reads the field. Each listener captures its
                                                // own roomToDelete, so overlapping deletes each
                                                // store their own room just before use.
                                                room = roomToDelete;
                                                handleDeleteResponse(response);
                                            }
                                        },
                                        RoomEditGuideFragment.this);
                            }
                        });

        // Returning true marks the long press as handled.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editRoom((Room) view.getTag());
    }

    /**
     * Needs the host activity to be ActivityApplicationGuide, or the cast throws
     * ClassCastException.
     */
    private void editRoom(Room selectedRoom) {


        ((ActivityApplicationGuide) k()).openRoomFragment(selectedRoom);
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view id do nothing.
        switch (v.getId()) {
            case (R.id.leftButton):
                ((ActivityApplicationGuide) k()).openRoomFragment(new Room());
                break;
            case (R.id.rightButton):
                ((ActivityApplicationGuide) k()).showNextPage();
                break;
        }
    }


}
