/*
 * Lists favourite devices from a cursor and lets the user switch into an edit mode to tick which
 * devices should be favourites. Two loader ids drive the list: id 0 builds the favourites loader
 * with true and id 1 builds it with false, and loadCursors picks one by the inEdit flag. Each mode
 * change installs a fresh adapter, so rows inflate with that mode's layout. Leaving edit mode
 * writes the ticked selection through DeviceQueries.setFavourites before reloading. Outside edit
 * mode, a long press asks whether to remove a single favourite.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.support.v4.widget.g;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.provider.DeviceQueries;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

public class ActivityFavouriteSettings extends ControlBarActivity implements z.a_2<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * True while the user is ticking favourites; it selects the loader id, the row layout and the
	 * click behaviour, and it is saved across recreation.
	 */
	private boolean inEdit;
	private ListView listView;
	private FavouriteAdapter cursorAdapter;

	/**
	 * Keyed by the updatedAt value of each row's GeoPoint; enterEditMode replaces it with an empty
	 * array, so each edit session starts with nothing ticked.
	 */
	private SparseBooleanArray selection = new SparseBooleanArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_settings);

		listView = (ListView) findViewById(R.id.favouriteList);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		cursorAdapter = new FavouriteAdapter(this);
		listView.setAdapter(cursorAdapter);

		// Restored here, before onResume calls loadCursors, so a recreated screen reloads with the
		// loader id of the mode it was in.
		if (savedInstanceState != null)
			inEdit = savedInstanceState.getBoolean("isInEdit");

		setNextButton(R.string.add);
		setBackButton(R.string.back);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		out.putBoolean("isInEdit", inEdit);
		super.onSaveInstanceState(out);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadCursors();
	}

	private void loadCursors() {
		// The same id goes to both f().a calls and also selects the loader built in a(int,
		// Bundle): 0 outside edit mode, 1 inside it.
		if (!inEdit) {
			f().a(0);
			f().a(0, null, this);
		} else {
			f().a(1);
			f().a(1, null, this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		if (inEdit) {
			// Rows are tagged with their GeoPoint during binding, and its updatedAt serves as the
			// key. A tap flips that entry, for example from false to true, then redraws the list
			// so the checkbox follows.
			int deviceId = (int) ((GeoPoint) view.getTag()).updatedAt;
			selection.put(deviceId, !selection.get(deviceId));
			cursorAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int arg2, long arg3) {
		// Returning false in edit mode leaves the long press unhandled.
		if (inEdit)
			return false;

		ConfirmDialog.showConfirmDialog(this,
			getString(R.string.confirm_delete_favourite, ((TextView) view.findViewById(R.id.roomItemText)).getText()), null, new Runnable() {
				@Override
				public void run() {
					// Runs only when the dialog is confirmed, and clears the favourite flag for
					// the device tagged on the pressed row.
					DeviceQueries.setFavourite(((GeoPoint) view.getTag()).updatedAt, false);
				}
			});

		return true;
	}

	@Override
	public j<Cursor> a(int loaderId, Bundle args) {
		j<Cursor> loader = null;
		switch (loaderId) {
			case 0:
				loader = DeviceQueries.createFavouritesLoader(this, true);
				break;
			case 1:
				loader = DeviceQueries.createFavouritesLoader(this, false);
				break;
		}
		return loader;
	}

	@Override
	public void a(j<Cursor> loader, Cursor data) {
		// Each finished load hands its cursor to whichever adapter is current through b.
		cursorAdapter.b(data);
	}

	@Override
	public void a(j<Cursor> loader) {

	}

	@Override
	public void onClick(View view) {
		// The right box toggles edit mode. The left box leaves edit mode when in it, and otherwise
		// acts as back.
		switch (view.getId()) {
			case R.id.controlBoxRight:
				if (inEdit)
					exitEditMode();
				else
					enterEditMode();
				break;
			case R.id.controlBoxLeft:
				if (inEdit)
					exitEditMode();
				else
					super.onBackPressed();
				break;
		}
	}

	/**
	 * The flag is cleared before the new adapter is built, so its rows use the normal layout. The
	 * selection is written before loadCursors starts id 0 again.
	 */
	private void exitEditMode() {
		inEdit = false;
		cursorAdapter = new FavouriteAdapter(this);
		listView.setAdapter(cursorAdapter);
		cursorAdapter.b(null);
		f().a(1);
		DeviceQueries.setFavourites(selection);
		loadCursors();
		setNextButton(R.string.add);
		setBackButton(R.string.menu);
	}

	/**
	 * The flag is set before the new adapter is built, so rows inflate with the checkbox layout.
	 * The list then reloads with id 1, the selection is emptied, and the right box becomes a save
	 * button.
	 */
	private void enterEditMode() {
		inEdit = true;
		cursorAdapter = new FavouriteAdapter(this);
		listView.setAdapter(cursorAdapter);
		f().a(0);
		cursorAdapter.b(null);
		loadCursors();
		selection = new SparseBooleanArray();
		setSaveButton();
		setBackButton(R.string.favourite);
	}

	private class FavouriteAdapter extends g {
		private LayoutInflater inflater;

		public FavouriteAdapter(Context context) {
			super(context, null, false);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void a(View view, Context context, Cursor cursor) {
			// Edit rows show the name and a checkbox ticked from selection, while normal rows show
			// only the name. Both use the first entry from getDeviceIcons and store the GeoPoint
			// as the view tag for the click handlers.
			GeoPoint favourite = DeviceQueries.toDevice(cursor);
			if (inEdit) {
				((TextView) view.findViewById(R.id.favouriteItemText)).setText(favourite.name);
				((CheckBox) view.findViewById(R.id.favouriteCbx)).setChecked(selection.get((int) favourite.updatedAt));
			} else {
				((TextView) view.findViewById(R.id.roomItemText)).setText(favourite.name);
			}
			int icons[] = ResourceHelper.getDeviceIcons(favourite.icon);
			((ImageView) view.findViewById(inEdit ? R.id.favouriteItemImage : R.id.roomItemImage)).setImageResource(icons[0]);
			view.setTag(favourite);
		}

		@Override
		public View a(Context context, Cursor cursor, ViewGroup parent) {
			// The layout is fixed by inEdit when a row is created, which is why mode changes
			// replace the whole adapter instead of rebinding old rows.
			return !inEdit ? inflater.inflate(R.layout.item_favourite, parent, false) : inflater.inflate(R.layout.item_favourite_add, parent, false);
		}
	}

}
