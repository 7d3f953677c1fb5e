/*
 * Shows the stored rooms as pages of a ViewPager with left and right arrow buttons and reports the
 * chosen room to the host activity through ConfigListener. One callback picks the starting room
 * from the start intent's extra or from the saved preference and tells the host. Another reloads
 * all rooms, rebuilds the adapter and moves the pager to that room, falling back to the first room
 * when none is chosen. A page change updates the selection, tells the host and redraws the arrows.
 * A third callback saves the selected room's key back to the preference.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ConfigListener;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.view.RoomNameAdapter;

import java.util.List;

public class FragItemSwitch extends android.support.v4.app.Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Seznam aktualne ulozenych mistnosti, ktere jsou zobrazeny v ViewPageru
     */
    private List<Room> rooms;

    /**
     * aktualne vybrana mistnost
     */
    private Room selectedRoom;

    /**
     * Set in onAttach; every change of selection is passed to host.onConfigChanged.
     */
    private ConfigListener host;
    private ViewPager roomPager;
    private RoomNameAdapter adapter;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.room_switch, container, false);

        roomPager = (ViewPager) view.findViewById(R.id.roomGallery);
        // Page changes come back to this fragment, where a_ keeps selectedRoom in step with the
        // visible page.
        roomPager.setOnPageChangeListener(this);
        // Clicks on the pager itself also reach onClick but match no case there, so they have no
        // effect.
        roomPager.setOnClickListener(this);
        view.findViewById(R.id.roomLeftButton).setOnClickListener(this);
        view.findViewById(R.id.roomRightButton).setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the attaching activity does not implement
        // ConfigListener.
        host = (ConfigListener) activity;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.roomLeftButton:
                // The arrow buttons pass the matching focus direction to the pager's c; any other
                // id falls through the switch unchanged.
                roomPager.c(View.FOCUS_LEFT);
                break;

            case R.id.roomRightButton:
                roomPager.c(View.FOCUS_RIGHT);
                break;

        }

    }

    @Override
    public void f() {
        super.f();

        Intent startIntent = getActivity().getIntent();
        // The intent extra takes precedence over the stored key. Clearing the activity's intent
        // afterwards makes later runs fall back to the preference instead of applying the same
        // extra again.
        if (startIntent != null && startIntent.getStringExtra("actualRoomString") != null) {
            selectedRoom = RoomContract.getRoomByServerId(startIntent.getStringExtra("actualRoomString"));
            getActivity().setIntent(null);
        } else
            selectedRoom = RoomContract.getRoomByServerId(PrefsStore.INSTANCE.getString("actualRoomString"));

        host.onConfigChanged(selectedRoom);


    }

    /**
     * pri kazdem otevreni je potreba Adapter nastavit, aby se spravne zobrazily mistnosti i nove
     * vytvorene
     */
    @Override
    public void u() {
        super.u();

	    // Re-read on every run, so rooms created elsewhere appear without recreating the fragment.
	    rooms = RoomContract.getAllRooms();

		// With no rooms, the activity is finished and ActivityMain is started, and the return
		// keeps the code below from touching the pager.
		if (rooms == null || rooms.size() == 0){
            // zadne mistnosti: ukonci aktivitu a otevre ActivityMain
	        getActivity().finish();
	        getActivity().startActivity(new Intent(getActivity(), ActivityMain.class));
		    return;
	    }

        if (selectedRoom == null){

	        if (rooms.size() == 0) {
				roomPager.setAdapter(null);
				hideArrows();

				return;
			}
			// With no prior selection, the first room becomes selected and the host is told, just
			// as on a page change.
			selectedRoom = rooms.get(0);

			host.onConfigChanged(selectedRoom);
		}


        // The adapter is built from the same list that a_ indexes, so page positions match rooms
        // indices.
        adapter = new RoomNameAdapter(rooms, getActivity());

        roomPager.setAdapter(adapter);

        // The loop looks up the page index of the selected room by key. For example, with the keys
        // A, B, C and B selected, i becomes 1, page 1 is shown and both arrows are visible. If no
        // key matches, the page and the arrows stay unchanged.
        int i = 0;

        for (Room r : rooms) {

            if (r.key.equals(selectedRoom.key)) {
                roomPager.setCurrentItem(i);

                updateArrows(View.INVISIBLE, i, rooms.size(), getView().findViewById(R.id.roomLeftButton), getView().findViewById(R.id.roomRightButton));

                break;
            }
            i++;
        }
    }

    /*
        skryje obe sipky
     */
    private void hideArrows(){
        // Relies on getView() being non-null, which holds once onCreateView has returned a view.
        getView().findViewById(R.id.roomLeftButton).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.roomRightButton).setVisibility(View.INVISIBLE);
    }

    @Override
    public void v() {
        super.v();
	    // The stored key is what the starting-room lookup falls back to when the intent carries no
	    // extra.
	    if (selectedRoom != null)
		    PrefsStore.INSTANCE.setString("actualRoomString", selectedRoom.key);
    }

    /*
        nastavi viditelnost sipek podle pozice: na prvni strance dostane hide leva sipka,
        na posledni prava, pro -1 obe; jinak jsou obe viditelne
     */
    private void updateArrows(int hide, int current, int size, View left, View right){

        // The hide value goes to the arrow at an edge. For example, with size 3, current 0 hides
        // the left arrow and shows the right one, and current 2 shows the left arrow and hides the
        // right one. With size 1, current 0 hides both, because right is forced INVISIBLE.
        if (current == 0) {

            left.setVisibility(hide);
            if (size == 1)
                right.setVisibility(View.INVISIBLE);
            else
                right.setVisibility(View.VISIBLE);

        } else if (current == -1){

            left.setVisibility(hide);
            right.setVisibility(hide);

        } else if (current == size -1){

            left.setVisibility(View.VISIBLE);
            right.setVisibility(hide);

        } else {
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
        }
    }

    // -------------------------
    // OnPageChangeListener
    // -------------------------

    @Override
    public void onPageScrolled(int i, float v, int i2) {}

    @Override
    public void b(int i) {
    }

    /**
     * pri prepnuti stranky nastavi vybranou mistnost, oznami ji hostiteli
     * a aktualizuje sipky
     * 
     * @param positionPage
     *          cislo vybrane stranky
     */
    @Override
    public void a_(int positionPage) {

        // positionPage comes from the pager, whose adapter was built from this same rooms list, so
        // it is a valid index into it.
        selectedRoom = rooms.get(positionPage);
        host.onConfigChanged(selectedRoom);
        
        // The arrows are recomputed on every page change, so the first and last pages hide their
        // outer arrow.
        updateArrows(View.INVISIBLE, positionPage, rooms.size(), getView().findViewById(R.id.roomLeftButton), getView().findViewById(R.id.roomRightButton));

    }

}
