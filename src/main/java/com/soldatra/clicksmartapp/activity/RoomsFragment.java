/*
 * Lists rooms as tiles paired per row, adds sensor values to them, and opens a room screen after a
 * flip animation on the tapped tile. Query id 0 yields non-IR rooms, which bindRooms turns into
 * roomList and a tile adapter. Only then is id 1 requested, and its device states are assigned to
 * the rooms of every pair before the adapter redraws. A TileTouchListener shared with the adapter
 * records which half of a row was pressed; onItemClick queues an intent for that room, and
 * onAnimationEnd sends it once the flip finishes.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.RoomPair;
import com.soldatra.clicksmartapp.model.RoomPairList;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.view.FlipAnimation;
import com.soldatra.clicksmartapp.view.RoomTileAdapter;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Shows the rooms as a list of tiles and opens a room when
 * one of its tiles is tapped.
 */
public class RoomsFragment extends android.support.v4.b.m implements z.a_2<Cursor>,
Animation.AnimationListener, AdapterView.OnItemClickListener {

	/** Reference to roomList */
	private RoomPairList roomList;

	/** touch / event handling for view tiles */
	private TileTouchListener touchListener = new TileTouchListener();

	/** adapter for tile list view */
	private RoomTileAdapter roomAdapter;

	/** tile bar image, set to the icon of the tapped room */
	private ImageView tileBar;

	/** Reference to roomListView widget */
	private ListView roomListView;

	/**
	 * Intents wait here between a tile tap and the end of its flip; each finished animation takes
	 * at most one from the head, so taps are served in order.
	 */
	private Queue<Intent> pendingIntents;

	public RoomsFragment() {
		pendingIntents = new LinkedList<Intent>();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_rooms, container, false);
		// The tile bar image comes from its own inflated copy of room_tile, separate from the
		// tiles the adapter creates.
		View preInflatedTileBar = inflater.inflate(R.layout.room_tile, container, false);
		tileBar = (ImageView) preInflatedTileBar.findViewById(R.id.tileBar);

		roomListView = (ListView) root.findViewById(R.id.roomList);
		roomListView.setOnItemClickListener(this);

		return root;

	}

	@Override
	public void u() {
		super.u();
		// Only id 0 starts here; id 1 follows from a(j, Cursor) once rooms are bound.
		s().a(0, null, this);
	}

	@Override
	public void v() {
		super.v();
		// Both ids this class uses are passed to s().a here.
		s().a(0);
		s().a(1);
	}

	/**
	 * Subsequent activity will be started when the animation is finished,
	 * as part of onAnimationEnd
	 */
	private void animateTile(View view) {

		// The tile turns through the -90 to 0 range with half its height and width passed in;
		// fill-after keeps its final state, and this class as listener lets onAnimationEnd start
		// the queued room.
		FlipAnimation anim = new FlipAnimation(-90f, 0f, view.getHeight() / 2,
				view.getWidth() / 2, 100.0f, false);

		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setAnimationListener(this);
		view.startAnimation(anim);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Guarded because an animation can end with nothing queued; poll removes the oldest
		// intent.
		if (!pendingIntents.isEmpty()) {
			a(pendingIntents.poll());
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}


	@Override
	public void onItemClick(AdapterView<?> listView, View view, int pos, long itemId) {
		RoomPair room = (RoomPair) listView.getAdapter().getItem(pos);
		int i = 0;
		// Neither case matches when lastTouchedId is -1 or another view's id, and then the tap
		// queues nothing and animates nothing.
		switch (touchListener.lastTouchedId) {
			case R.id.leftTile:
				pendingIntents.add(new Intent(k(), ActivityRoom.class)
						.putExtra("actualRoomString", room.first.label));
				i = ResourceHelper.getRoomIcons(room.first.type)[0];
				tileBar.setImageResource(i);
				animateTile(view.findViewById(R.id.leftTile));
				break;
			case R.id.rightTile:
				pendingIntents.add(new Intent(k(), ActivityRoom.class)
						.putExtra("actualRoomString", room.second.label));
				i = ResourceHelper.getRoomIcons(room.second.type)[0];
				tileBar.setImageResource(i);
				animateTile(view.findViewById(R.id.rightTile));
				break;
		}

	}

	private void bindRooms(Cursor cursor) {
		// Each id 0 result replaces both roomList and the adapter; the shared touch listener makes
		// every tile report into the same lastTouchedId.
		roomList = new RoomPairList(cursor);
		roomAdapter = new RoomTileAdapter(k(), roomList, touchListener, roomList.getRooms());
		roomListView.setAdapter(roomAdapter);
	}

	@Override
	public j<Cursor> a(int id, Bundle args) {
		j<Cursor> loader = null;
		switch (id) {
			case 0:
				loader = RoomContract.getNonIrRoomsLoader(k());
				break;
			case 1:
				// Reads roomList, so this id must only be requested after bindRooms; a(j, Cursor)
				// keeps that order.
				loader = DeviceContract
						.newDevicesLoaderByIds(k(), roomList.getRoomIds()
								.toArray(new Long[] {}));
				break;
		}
		return loader;
	}

	@Override
	public void a(j<Cursor> loader, Cursor data) {
		switch (loader.n()) {
			case 0:
				bindRooms(data);
				s().a(1, null, this);
				break;

			case 1:

				List<Long> ids = roomList.getRoomIds();
				Long[] array = ids.toArray(new Long[ids.size()]);
				// States are looked up by room ids rather than read from the id 1 cursor; the
				// first room of each pair always gets them, the second only when present.
				List<Device2> states = DeviceContract.getStatesByIds(array);
				for (RoomPair pairs : roomList) {
					roomList.assignSensors(pairs.first, states);
					if (pairs.second != null) {
						roomList.assignSensors(pairs.second, states);
					}
				}
				// Redrawn after all pairs have their sensors, so the tiles show the new values.
				roomAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void a(j<Cursor> loader) {
	}

	/**
	 * on item selected, we need to
	 * determine which side of view was tapped:
	 */
	public class TileTouchListener implements View.OnTouchListener {
		/** reference so we know which view was tapped */
		public int lastTouchedId = -1;

		/**
		 * Stores the pressed view's id on down and resets it to -1 on up or cancel; returning
		 * false leaves the event to the other handlers, so item clicks still fire.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction() & event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchedId = view.getId();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					lastTouchedId = -1;
					break;
			}
			return false;
		}
	}

}
