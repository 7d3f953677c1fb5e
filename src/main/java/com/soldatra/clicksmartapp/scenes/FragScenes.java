/*
 * Lists stored scenes from a cursor loader and handles tapping and deleting them. A tap sends the
 * scene's action through ApiClient when the host is not ActivityScenes; otherwise it opens the
 * scene's settings and passes on the guide flag. A long press works only inside ActivityScenes: it
 * asks for confirmation, then deletes. Cloud scenes get a DELETE to the cloud endpoint and are
 * answered through three broadcast receivers. Local scenes get a DELETE to their gateway, and on
 * success pendingDeleteSceneId tells handleDeleteResponse which row to remove before
 * ActivityScenes is reopened and the widget is told to refresh.
 */
package com.soldatra.clicksmartapp.scenes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.view.ConfirmDialog;
import com.soldatra.clicksmartapp.widget.ActivityWidget;

import org.json.JSONException;
import org.json.JSONObject;

public class FragScenes extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Response.ErrorListener, Response.Listener<JSONObject>
{
	private ListView sceneList;
	private SceneCursorAdapter sceneAdapter;
	/**
	 * This is set in onAttach and gates both long-press deletion and whether a tap opens settings
	 * instead of running the scene.
	 */
	private boolean hostedInActivityScenes;
	/**
	 * This holds the key of the local scene whose delete response is awaited. It is shared between
	 * the request code and handleDeleteResponse.
	 */
	private String pendingDeleteSceneId;
	/**
	 * Each receiver unregisters all three after the first result, so each cloud delete shows a
	 * single toast.
	 */
	private BroadcastReceiver deleteSuccessReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			Toast.makeText(Application.getInstance(), R.string.deleteSceneSuccessful, Toast.LENGTH_SHORT).show();
			unregisterReceivers();
		}
	};
	private BroadcastReceiver deleteFailReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			Toast.makeText(Application.getInstance(), R.string.deleteSceneFailed, Toast.LENGTH_SHORT).show();
			unregisterReceivers();
		}
	};
	private BroadcastReceiver deleteNotExistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			Toast.makeText(Application.getInstance(), R.string.deleteSceneNotExist, Toast.LENGTH_SHORT).show();
			unregisterReceivers();
		}
	};
	
	class SceneCursorAdapter extends CursorAdapter
	{
		private LayoutInflater inflater;
		
		public SceneCursorAdapter(Context context)
		{
			// The adapter starts with no cursor, without auto-requery, and gets its cursor from
			// onLoadFinished.
			super(context,null,false);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view,Context context,Cursor cs)
		{
			Scene stScene = SceneStore.fromCursor(cs);
			TextView text = (TextView)view.findViewById(R.id.scenesItemText);
			text.setText(stScene.label);
			// Click handlers read the Scene back from this tag rather than from the cursor
			// position.
			view.setTag(stScene);
		}

		@Override
		public View a(Context context,Cursor cs,ViewGroup parent)
		{
			// Each row is inflated from the white or normal item layout according to the
			// enableWhite preference.
			if(Boolean.valueOf(PrefsStore.INSTANCE.getBoolean(FragScenes.this.a(R.string.enableWhite))))
				return inflater.inflate(R.layout.white_scenes_item, parent, false);
			else 
				return inflater.inflate(R.layout.scenes_item, parent, false);  
		}
	};
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This is recorded once per attach, so a fragment reused in another host re-evaluates it.
		hostedInActivityScenes = (activity instanceof ActivityScenes);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup parent,Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_rooms,parent,false);
		sceneList = (ListView)rootView.findViewById(R.id.roomList);
		sceneList.setOnItemClickListener(this);
		sceneList.setOnItemLongClickListener(this);
        // Blocking descendant focus stops row children from taking focus, so item clicks and long
        // clicks reach the list.
        sceneList.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
		sceneAdapter = new SceneCursorAdapter(k());
		sceneList.setAdapter(sceneAdapter);
		return rootView;
	}
	
	@Override
	public void u()
	{
		super.u();
		s().a(0);
		s().a(0,null,this);
	}
	
	@Override
	public void v()
	{
		super.v();
		unregisterReceivers();
	}
	
	/**
	 * This is called after any delete result and from v(). Android throws IllegalArgumentException
	 * when unregistering a receiver that is not registered, and the catch logs that instead of
	 * crashing.
	 */
	public void unregisterReceivers()
	{
		try
		{
			k().unregisterReceiver(deleteSuccessReceiver);
			k().unregisterReceiver(deleteFailReceiver);
			k().unregisterReceiver(deleteNotExistReceiver);
		}
		catch (Exception e)
		{
			Log.e(ActivitySceneSettings.class.toString(),e.getMessage(),e);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id,Bundle args)
	{
		// The CLOUD_CONNECTED preference is read only when the loader is created, so the cloud or
		// local choice is fixed for that loader.
		return SceneStore.createScenesLoader(k(),PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED").booleanValue());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,Cursor cs)
	{
		sceneAdapter.b(cs);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		sceneAdapter.b(null);
	}

	@Override
	public void onItemClick(AdapterView< ? > parent,View view,int pos,long id)
	{
		// The Scene was attached as the row's tag in bindView.
		Scene stScene = (Scene)view.getTag();
		if (stScene.isCloud && !TextUtils.isEmpty(stScene.mac))
		{
		}
		// If the host is not ActivityScenes, the scene is executed. Otherwise its settings are
		// edited, and the guide flag is kept when the host came from the guide.
		if (!hostedInActivityScenes)
			ApiClient.INSTANCE.sendSceneAction(stScene.key,"url");
		else if(((ActivityScenes)k()).fromGuide)
	        startActivity(new Intent(k(), ActivitySceneSettings.class).putExtra("scene", stScene).putExtra("fromGuide", true));
		else
	        startActivity(new Intent(k(), ActivitySceneSettings.class).putExtra("scene", stScene));
	}

	@Override
	public boolean onItemLongClick(AdapterView< ? > parent,View view,int pos,long id)
	{
		final Scene	stScene = (Scene)view.getTag();
		// Returning false leaves the long press unconsumed, so nothing happens outside
		// ActivityScenes.
		if (!hostedInActivityScenes)
			return false;
		// Inside the anonymous classes below, this would refer to them, so the fragment is
		// captured here to serve as the error listener.
		FragScenes self = this;
		ConfirmDialog.showConfirmDialog(k(),getString(R.string.confirm_delete_scene,new Object[] {
			stScene.label
		}),null,new Runnable()
		{
			public void run()
			{
				if (stScene.isCloud) //delete cloud scene
				{
					// The receivers are registered before the request is sent, so a quick result
					// broadcast is not missed.
					k().registerReceiver(deleteSuccessReceiver,new IntentFilter("SCENE_DELETE_SUCCESS"));
					k().registerReceiver(deleteFailReceiver,new IntentFilter("SCENE_DELETE_FAIL"));
					k().registerReceiver(deleteNotExistReceiver,new IntentFilter("SCENE_DELETE_NOT_EXISTS"));
					try
					{
						JSONObject reqObj = new JSONObject();
						reqObj.put("mac", stScene.mac);
						// A cloud scene's key must parse as a long here.
						reqObj.put("scene_id", Long.parseLong(stScene.key));
			            String jwt = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
			            // The same mac and scene id also go in the query string, together with the
			            // stored JWT.
			            String url = Application.getStringById(R.string.cloud_ip_port)+"/v1/elanrf/scenes"+"?mac="+stScene.mac+"&scene_id="+stScene.key+"&jwt="+jwt;
			            CloudRpcClient.INSTANCE.sendJsonRequest(Method.DELETE, url, reqObj, null, null);
					} 
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
				}
				else
				{
					//delete local scene
					pendingDeleteSceneId = stScene.key;
					// Each request's listener stores its own scene key again before
					// handleDeleteResponse runs, so the right row is removed.
					String url = "http://"+stScene.gatewayMac+"/api/scenes/"+stScene.key;
					// The fragment itself is the error listener, so failures reach
					// onErrorResponse.
					ApiClient.INSTANCE.sendJsonRequest(Method.DELETE,null,url,new Response.Listener<JSONObject>()
					{
						@Override
						public void onResponse(JSONObject resp)
						{
							pendingDeleteSceneId = stScene.key;
							handleDeleteResponse(resp);
						}
					},self);
				}

			}
		});
		return true;
	}

	@Override
	public void onErrorResponse(VolleyError e)
	{
		// A 401 status means admin rights are needed. Any other status, or no network response at
		// all, gives the generic cannot-delete toast.
		if (e.networkResponse != null)
		{
			if (e.networkResponse.statusCode == 401)
				Toast.makeText(Application.getInstance(),R.string.adminPrivilegesRequired,Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(Application.getInstance(),R.string.cannotDeleteScene,Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(Application.getInstance(),R.string.cannotDeleteScene,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResponse(JSONObject resp)
	{
		// This takes the same path as the per-request listener but relies on pendingDeleteSceneId
		// as it currently stands.
		handleDeleteResponse(resp);
	}

	public void handleDeleteResponse(JSONObject resp)
	{
		// The row is removed before any navigation, so the reopened list no longer shows it.
		SceneStore.deleteScene(pendingDeleteSceneId);
        // When k() is null, navigation is skipped, but the store delete above and the widget
        // broadcast below still happen.
        if (k() != null)
        {
        if(((ActivityScenes)k()).fromGuide)
			startActivity(new Intent(k(), ActivityScenes.class).putExtra("fromGuide", true));
        else
        	startActivity(new Intent(k(), ActivityScenes.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
		// The widget is told to refresh whether or not navigation happened, because the stored
		// scene list has changed.
		Application.getInstance().sendBroadcast(new Intent(Application.getInstance(), ActivityWidget.class).setAction(ActivityWidget.updateWidgetAction));
	}
}
