/*
 * Shows scenes in a grid and, depending on the host, either runs the tapped scene or opens its
 * settings. a(Activity) sets sceneMode when this class is attached to an ActivityScenes; a tap
 * then opens ActivitySceneSettings. Otherwise a cloud scene is activated by a JSON POST to the
 * cloud service, and a local scene through its gateway's scenes URL. A single query fills the
 * shared scenes list, keeping cloud scenes only for selected macs, and SceneAdapter draws from it;
 * a receiver active between u() and w() requests the query again on INTENT_CLOUD_SCENE_UPDATE.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.scenes.ActivitySceneSettings;
import com.soldatra.clicksmartapp.scenes.ActivityScenes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenesFragment extends android.support.v4.b.m implements z.a_2<Cursor>,
	AdapterView.OnItemClickListener {

	/**
	 * Shared with SceneAdapter, which reads its size and entries; loadScenes clears and refills
	 * this same list so the adapter keeps pointing at it.
	 */
	private List<Scene> scenes = new ArrayList<>();

	private GridView sceneGrid;

	private SceneAdapter sceneAdapter;

	/**
	 * True only when attached to ActivityScenes; it picks settings over activation on tap.
	 */
	private boolean sceneMode;

	/**
	 * Read from preferences each time the view is built, and picks the white or default tile
	 * layout.
	 */
	private boolean whiteTheme = false;


	@Override
	public void a(Activity activity) {
		super.a(activity);
		sceneMode = activity instanceof ActivityScenes;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
		View root = inflater.inflate(R.layout.fragment_scene, container, false);

		sceneGrid = (GridView) root.findViewById(R.id.roomListMain);
		sceneGrid.setOnItemClickListener(this);
		sceneAdapter = new SceneAdapter(k());
		sceneGrid.setAdapter(sceneAdapter);

		// Tablets get five columns; otherwise the layout's column count stands.
		if (Application.isTablet()) {
			sceneGrid.setNumColumns(5);
		}
		return root;

	}

	@Override
	public void u() {
		super.u();
		s().a(0);
		s().a(1);
		s().a(0, null, this);
		// Between this registration and its removal in w(), each INTENT_CLOUD_SCENE_UPDATE asks
		// for id 0 again.
		k().registerReceiver(sceneReceiver, new IntentFilter("INTENT_CLOUD_SCENE_UPDATE"));
	}

	@Override
	public void w() {
		super.w();
		s().a(0);
		// Any exception from unregistering, such as the receiver not being registered, is ignored.
		try {
			k().unregisterReceiver(sceneReceiver);
		} catch (Exception ignored) {}
	}


	/**
	 * copy Cursor data into internal list;
	 * cloud scenes are kept only when their mac is selected
	 */
	private void loadScenes(Cursor data) {
		scenes.clear();
		if (data != null) {
			// Rewinding lets a cursor that is delivered again be read from its first row.
			data.moveToPosition(-1);
			while(data.moveToNext()) {
				Scene tmp =  SceneStore.fromCursor(data);
				// Local scenes are always kept; cloud scenes only when their mac is a selected
				// cloud mac.
				if (tmp.isCloud) {
					if (ElanTable.isSelectedCloudMac(tmp.mac)) {
						scenes.add(tmp);
					}
				} else {
					scenes.add(tmp);
				}
			}
		}
	}

	@Override
	public j<Cursor> a(int id, Bundle args) {
		// Every id gets the same scene loader, since this class only ever requests id 0.
		return SceneStore.createLoader(k());
	}

	@Override
	public void a(j<Cursor> loader, Cursor data) {
		loadScenes(data);
		// The list is changed in place, so the adapter is told to redraw from it.
		sceneAdapter.notifyDataSetChanged();
	}

	@Override
	public void a(j<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {
		Scene scene;
		// The scene comes from the tag SceneAdapter set on the tile, not from the adapter's
		// getItem, which returns null.
		Object tag = view.getTag();
		if (tag instanceof Scene) {
			scene = (Scene) tag;
		} else {
			//not eligible for dispatch
			return;
		}
		if (!sceneMode) {
			String gatewayIP = scene.gatewayMac;
			if (scene.isCloud) {
				Toast.makeText(k(), R.string.sceneInProgress, Toast.LENGTH_SHORT).show();
				try {
					JSONObject json = new JSONObject();
					json.put("mac", scene.mac);
					// The scene key is sent as a number, so it must parse as a long, e.g. "12"
					// becomes 12.
					json.put("scene_id", Long.parseLong(scene.key));
					String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
					// The auth token from preferences goes in the jwt query parameter of a URL
					// built on the cloud_ip_port string.
					String endPoint = Application.getStringById(R.string.cloud_ip_port) + "/v1/elanrf/scenes/activate?jwt=" + authKey;
					// Beyond the toast shown before sending, no result of the request is reported
					// here.
					CloudRpcClient.INSTANCE.sendJsonRequest(Request.Method.POST, endPoint, json, null, null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A local scene goes to the scenes API path on the scene's gateway host, with the
				// scene key passed separately.
				String gatewayURL = "http://" + gatewayIP + "/api/scenes/";
				Toast.makeText(k(), R.string.sceneInProgress, Toast.LENGTH_SHORT).show();
				ApiClient.INSTANCE.sendSceneAction(gatewayURL, scene.key);
			}
		} else {
			Intent intent = new Intent(k(), ActivitySceneSettings.class)
					.putExtra("scene",scene);
			a(intent);
		}
	}

	/**
	 * Draws one tile per entry of the outer scenes list, reusing recycled views and tagging each
	 * with its Scene so onItemClick can find it.
	 */
	class SceneAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private RelativeLayout tileLayout;
		public SceneAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return scenes.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup container) {
			if (view == null) {
				// A view is inflated only when none is recycled; the theme flag read at view
				// creation picks the layout.
				view = inflater.inflate(whiteTheme ? R.layout.white_scenes_item_main : R.layout.scenes_item_main, container, false);
			}
			TextView room = (TextView) view.findViewById(R.id.scenesItemText);
			ImageView roomIcon = (ImageView) view.findViewById(R.id.roomIcon);
			tileLayout = (RelativeLayout)view.findViewById(R.id.relativeLayout);

				if (((pos + 1) % 2 == 0) || ((pos + 1) % 2 == 1)) {
					tileLayout.setHorizontalGravity(Gravity.CENTER);
				} else if ((pos+1) % 3 == 0) {
					tileLayout.setHorizontalGravity(Gravity.RIGHT);
				} else {
					tileLayout.setHorizontalGravity(Gravity.LEFT);
				}

			Scene sc = scenes.get(pos);
			room.setText(sc.label);
			roomIcon.setImageResource(ResourceHelper.getSceneIcons(sc.icon, false)[2]);
			// onItemClick reads this tag, so it must be set on every returned view, recycled or
			// new.
			view.setTag(sc);
			return view;
		}
	}

	BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Requests the scene query again through s().b with id 0, the only id this class uses.
			s().b(0, null, ScenesFragment.this);
		}
	};
}
