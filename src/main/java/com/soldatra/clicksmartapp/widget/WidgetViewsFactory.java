/*
 * Supplies the rows of a home-screen widget's collection view from locally stored devices, scenes,
 * groups and schedules. onDataSetChanged loads the four source arrays and the room list on a
 * worker thread and waits for it, and refreshItems merges the flagged entries into the single
 * items list. getCount then reports that list's size, or one placeholder row when it is empty. It
 * records that choice in the empty flag that getViewAt reads, so getCount has to run before
 * getViewAt for a given data set. getViewAt builds a fresh layout per position, choosing labels,
 * icons and state markers by the item's runtime type, and attaches a fill-in intent carrying the
 * position.
 */
package com.soldatra.clicksmartapp.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.Channel;
import com.soldatra.clicksmartapp.model.Channel.ChannelType;
import com.soldatra.clicksmartapp.model.Config;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.DeviceDatapoint.DataType;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.SceneTable;

import java.util.ArrayList;
import java.util.List;

public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	
	private Context context = null;
	private int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/**
	 * Raw source arrays, replaced on each refresh; any of them may be null, which refreshItems
	 * treats as an empty source.
	 */
	private Device2[] devices;
	private Scene[] scenes;
	private Device[] groups;
	private Config[] schedules;
	
	/**
	 * A new RemoteViews instance is built and returned for every position. Any view a branch
	 * does not set keeps its layout default.
	 */
	private RemoteViews widgetViews;
	
	/**
	 * Mixed list of Device2, Scene, Device and Config entries in display order; an index into it
	 * is the row position used by getViewAt and the click intent.
	 */
	private List<Object> items = new ArrayList<>();
	
	/**
	 * Room records that getViewAt searches for a room label for Device2 rows.
	 */
	private List<GeoPoint> rooms = new ArrayList<>();
	
	/**
	 * Written by getCount and read by getViewAt, so it reflects the item count seen at the last
	 * getCount call.
	 */
	private boolean empty = false;
	
	public WidgetViewsFactory(Context context, Intent intent)
	{
		
		this.context = context;
		
		// When the intent has no widget ID extra, the field keeps INVALID_APPWIDGET_ID.
		widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
	}
	
	@Override
	public void onCreate()
	{
		
		
		
	}
	
	@Override
	public void onDestroy()
	{
		
	}
	
	@Override
	public int getCount()
	{
		
		// Starts at one so an empty widget still gets a placeholder row: no items gives 1 with
		// empty true, three items give 3 with empty false.
		int count = 1;
		
		if (items.size() > 0)
		{
			empty = false;
			count = items.size();
		}
		else
		{
			empty = true;
		}
		
		return count;
		
		
	}
	
	@Override
	public RemoteViews getViewAt(int position)
	{
		
		// Because a new instance is made per call, no setting carries over from another row, and
		// each branch only overrides the layout defaults it needs.
		widgetViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_layout);
		
		
		// Placeholder row: only the message text stays visible, while the room, button,
		// temperature and automat views are hidden.
		if (empty)
		{
			
			widgetViews.setTextViewText(R.id.deviceName, "No devices or scenes");
			widgetViews.setViewVisibility(R.id.roomName, View.INVISIBLE);
			widgetViews.setViewVisibility(R.id.clickButton, View.INVISIBLE);
			widgetViews.setViewVisibility(R.id.tempValueLayout, View.GONE);
			widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.GONE);
			widgetViews.setViewVisibility(R.id.widgetAutomat, View.INVISIBLE);
			
		}
		else
		{
			
			// Hidden by default; only the dimmable, shutter and on/off branches show it again,
			// when the item's automatic mode is active.
			widgetViews.setViewVisibility(R.id.widgetAutomat, View.INVISIBLE);
			
			// The type checks are separate ifs rather than else-ifs, so every check that matches
			// applies its settings, in this order.
			if (items.get(position) instanceof Device2)
			{
				
				Device2 deviceItem = (Device2) items.get(position);
				
				
				// The room label stays hidden unless a room's updatedAt equals the device's
				// uniqueId; the first such room's title is shown.
				widgetViews.setViewVisibility(R.id.roomName, View.INVISIBLE);
				
				for (GeoPoint room : rooms)
				{
					if (deviceItem.uniqueId == room.updatedAt)
					{
						widgetViews.setViewVisibility(R.id.roomName, View.VISIBLE);
						widgetViews.setTextViewText(R.id.roomName, room.title);
						break;
					}
				}
				
				
				widgetViews.setTextViewText(R.id.deviceName, deviceItem.name);
				// Index 0 of the default icon set serves as the row's static icon.
				widgetViews.setImageViewResource(R.id.deviceIcon, ResourceHelper
						.getDeviceIconsDefault(deviceItem.icon)[0]);
				
				widgetViews.setViewVisibility(R.id.clickButton, View.VISIBLE);
				widgetViews.setViewVisibility(R.id.tempValueLayout, View.GONE);
				widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.GONE);
				
				if (deviceItem.isLocked())
				{
					
					widgetViews.setViewVisibility(R.id.widgetLocked, View.VISIBLE);
					
				}
				else
				{
					
					widgetViews.setViewVisibility(R.id.widgetLocked, View.INVISIBLE);
					
				}
				
				// The device type decides the control: a button image for dimmable, shutter and
				// on/off devices, or temperature text for heating types.
				switch (Device2.getDeviceType(deviceItem))
				{
					
					
					case white:
					case rgb:
					case integer:
						DeviceDatapoint automatState;
						DeviceDatapoint brState = deviceItem.getStateByType(DataType.brightness);
						if (brState != null)
						{
							// Dimmable types count as on when brightness is above zero, e.g.
							// intValue 40 shows widget_on and 0 shows widget; with no brightness
							// datapoint the layout's default image stays.
							int value = R.drawable.widget;
							
							if (brState.intValue > 0)
							{
								value = R.drawable.widget_on;
							}
							widgetViews.setImageViewResource(R.id.clickButton, value);
						}
						automatState = deviceItem.getStateByType(DataType.automat);
						if (automatState != null && automatState.active)
						{
							
							widgetViews.setViewVisibility(R.id.widgetAutomat, View.VISIBLE);
							
						}
						
						break;
					
					
					case shutters:
						
						// Falls back to the roll-down datapoint when there is no roll-up one; if
						// neither exists, the button image keeps its default.
						DeviceDatapoint statedataUp = deviceItem.getStateByType(DataType.rollUp);
						if (statedataUp == null)
						{
							
							statedataUp = deviceItem.getStateByType(DataType.rollDown);
							
						}
						
						if (statedataUp != null)
						{
							// Icon index is 0 when inactive; when active it is 3 for the shutters
							// or blinds icon and 1 for any other icon, so an active blinds device
							// uses getDeviceIcons(blinds)[3].
							int value = ResourceHelper.getDeviceIcons(deviceItem.icon)[statedataUp.active ? ((deviceItem.icon == Device2.DeviceIcon.shutters || deviceItem.icon == Device2.DeviceIcon.blinds) ? 3 : 1) : 0];
							widgetViews.setImageViewResource(R.id.clickButton, value);
						}
						
						automatState = deviceItem.getStateByType(DataType.automat);
						if (automatState != null && automatState.active)
						{
							widgetViews.setViewVisibility(R.id.widgetAutomat, View.VISIBLE);
						}
						
						break;
					
					case heatCollArea:
					case heatReal:
					case heatThermoVentil:
						
						// Heating rows swap the button for a single readout; the double is
						// appended to a degree sign, e.g. 21.5 becomes "21.5°", and a missing
						// datapoint shows a dash.
						widgetViews.setViewVisibility(R.id.clickButton, View.GONE);
						widgetViews.setViewVisibility(R.id.tempValueLayout, View.VISIBLE);
						widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.GONE);
						
						DeviceDatapoint heatTemer = deviceItem.getStateByType(DataType.temperature);
						if (heatTemer != null)
						{
							
							widgetViews.setTextViewText(R.id.tempValue, heatTemer.doubleValue + "°");
							
						}
						else
						{
							
							widgetViews.setTextViewText(R.id.tempValue, "-");
							
						}
						
						
						break;
					
					case heatTwoTemp:
						
						// Two-value layout: the indoor temperature goes to tempValueOne and the
						// outdoor one to tempValueTwo, each falling back to a dash on its own.
						widgetViews.setViewVisibility(R.id.clickButton, View.GONE);
						widgetViews.setViewVisibility(R.id.tempValueLayout, View.GONE);
						widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.VISIBLE);
						
						DeviceDatapoint tempIn = deviceItem.getStateByType(DataType.temperatureIn);
						if (tempIn != null)
						{
							
							widgetViews.setTextViewText(R.id.tempValueOne, tempIn.doubleValue + "°");
							
						}
						else
						{
							
							widgetViews.setTextViewText(R.id.tempValueOne, "-");
							
						}
						
						DeviceDatapoint tempOut = deviceItem.getStateByType(DataType.temperatureOut);
						if (tempOut != null)
						{
							
							widgetViews.setTextViewText(R.id.tempValueTwo, tempOut.doubleValue + "°");
							
						}
						else
						{
							
							widgetViews.setTextViewText(R.id.tempValueTwo, "-");
							
						}
						
						break;
					
					default:
						
						// Any other device type is treated as on/off through the active flag of
						// its on datapoint.
						DeviceDatapoint onState = deviceItem.getStateByType(DataType.on);
						if (onState != null)
						{
							int value = R.drawable.widget;
							
							if (onState.active)
							{
								value = R.drawable.widget_on;
							}
							widgetViews.setImageViewResource(R.id.clickButton, value);
						}
						automatState = deviceItem.getStateByType(DataType.automat);
						if (automatState != null && automatState.active)
						{
							
							widgetViews.setViewVisibility(R.id.widgetAutomat, View.VISIBLE);
							
						}
						
						break;
					
					
				}
				
				
			}
			
			
			// Group rows use the group's address as the room label, its schedule field to pick the
			// icon set and its disabled flag for the lock marker.
			if (items.get(position) instanceof Device)
			{
				
				Device groupItem = (Device) items.get(position);
				
				widgetViews.setViewVisibility(R.id.roomName, View.VISIBLE);
				widgetViews.setTextViewText(R.id.roomName, groupItem.address);
				
				widgetViews.setTextViewText(R.id.deviceName, groupItem.name);
				widgetViews.setImageViewResource(R.id.deviceIcon, ResourceHelper.getDeviceIconsDefault(groupItem.schedule)[0]);
				
				widgetViews.setViewVisibility(R.id.clickButton, View.VISIBLE);
				widgetViews.setViewVisibility(R.id.tempValueLayout, View.GONE);
				widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.GONE);
				
				if (groupItem.disabled)
				{
					
					widgetViews.setViewVisibility(R.id.widgetLocked, View.VISIBLE);
					
				}
				else
				{
					
					widgetViews.setViewVisibility(R.id.widgetLocked, View.INVISIBLE);
					
				}
				
				Channel chanle;
				int value;
				
				// Makes the same layout choices as the Device2 switch, but reads state from the
				// group's channels through their decode and readStatus calls instead of from
				// datapoints.
				switch (Device.getControlType(groupItem))
				{
					
					case rgb:
					case white:
					case integer:
						
						
						chanle = groupItem.getChannel(ChannelType.brightness);
						value = R.drawable.widget;
						
						// A decodeSet(false, false) result above zero marks the group as on.
						if (chanle.decodeSet(false, false) > 0)
						{
							value = R.drawable.widget_on;
						}
						
						widgetViews.setImageViewResource(R.id.clickButton, value);
						
						if (chanle.isActive())
						{
							
							widgetViews.setViewVisibility(R.id.widgetAutomat, View.VISIBLE);
							
						}
						
						break;
					
					case shutters:
						
						Channel channelUp = groupItem.getChannel(ChannelType.rollUp);
						
						// Same index rule as for single shutters, keyed on the rollUp channel's
						// decodeRoll being above zero; the automat marker below follows the
						// rollDown channel's isActive.
						value = ResourceHelper.getDeviceIcons(groupItem.schedule)[channelUp.decodeRoll(false, false) > 0 ? ((groupItem.schedule == Device2.DeviceIcon.shutters || groupItem.schedule == Device2.DeviceIcon.blinds) ? 3 : 1) : 0];
						widgetViews.setImageViewResource(R.id.clickButton, value);
						
						Channel channelD = groupItem.getChannel(ChannelType.rollDown);
						
						if (channelD.isActive())
						{
							
							widgetViews.setViewVisibility(R.id.widgetAutomat, View.VISIBLE);
							
						}
						
						break;
					
					case heatTwoTemp:
						
						widgetViews.setViewVisibility(R.id.clickButton, View.GONE);
						widgetViews.setViewVisibility(R.id.tempValueLayout, View.GONE);
						widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.VISIBLE);
						
						Channel tempIn = groupItem.getChannel(ChannelType.temperatureIN);
						if (tempIn != null)
						{
							// Readings are divided by 100 after the cast to double, so the
							// fraction is kept: a raw 2150 is shown as 21.5°.
							double tempraature = (double) tempIn.readStatus(ChannelType.temperatureIN) / 100;
							
							widgetViews.setTextViewText(R.id.tempValueOne, tempraature + "°");
							
						}
						else
						{
							
							widgetViews.setTextViewText(R.id.tempValueOne, "-");
							
						}
						
						Channel tempOut = groupItem.getChannel(ChannelType.temperatureOUT);
						if (tempOut != null)
						{
							double tempraature = (double) tempOut.readStatus(ChannelType.temperatureIN) / 100;
							
							widgetViews.setTextViewText(R.id.tempValueTwo, tempraature + "°");
							
						}
						else
						{
							
							widgetViews.setTextViewText(R.id.tempValueTwo, "-");
							
						}
						
						break;
					
					case heatCollArea:
					case heatReal:
					case heatThermoVentil:
						
						widgetViews.setViewVisibility(R.id.clickButton, View.GONE);
						widgetViews.setViewVisibility(R.id.tempValueLayout, View.VISIBLE);
						widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.GONE);
						
						Channel heatTemer = groupItem.getChannel(ChannelType.temperature);
						if (heatTemer != null)
						{
							
							double tempraature = (double) heatTemer.readStatus(ChannelType.temperatureIN) / 100;
							
							widgetViews.setTextViewText(R.id.tempValue, tempraature + "°");
							
						}
						else
						{
							
							// Without a temperature channel, the temperatures channel is tried and
							// its temperatureAct value read; a dash appears only when both
							// channels are missing.
							heatTemer = groupItem.getChannel(ChannelType.temperatures);
							
							if (heatTemer != null)
							{
								
								double tempraature = (double) heatTemer.readStatus(ChannelType.temperatureAct) / 100;
								
								widgetViews.setTextViewText(R.id.tempValue, tempraature + "°");
								
							}
							else
							{
								
								widgetViews.setTextViewText(R.id.tempValue, "-");
								
							}
							
						}
						
						
						break;
					
					default:
						
						// Default group type is on/off: decodeValue(false) above zero selects
						// widget_on.
						chanle = groupItem.getChannel(ChannelType.on);
						value = R.drawable.widget;
						
						if (chanle.decodeValue(false) > 0)
						{
							value = R.drawable.widget_on;
						}
						
						widgetViews.setImageViewResource(R.id.clickButton, value);
						
						if (chanle.isActive())
						{
							
							widgetViews.setViewVisibility(R.id.widgetAutomat, View.VISIBLE);
							
						}
						
						break;
					
					
				}
				
			}
			
			// Scene and schedule rows look the same: a fixed icon, the uppercased scenes string as
			// room label, no lock marker and the button always in its off image.
			if (items.get(position) instanceof Scene)
			{
				
				Scene sceneItem = (Scene) items.get(position);
				
				widgetViews.setViewVisibility(R.id.widgetLocked, View.INVISIBLE);
				
				widgetViews.setTextViewText(R.id.deviceName, sceneItem.label);
				widgetViews.setImageViewResource(R.id.deviceIcon, R.drawable.nastaveni_sceny_dovolena);
				
				widgetViews.setViewVisibility(R.id.roomName, View.VISIBLE);
				widgetViews.setTextViewText(R.id.roomName, Application.getStringById(R.string.scenes).toUpperCase());
				
				widgetViews.setViewVisibility(R.id.clickButton, View.VISIBLE);
				widgetViews.setViewVisibility(R.id.tempValueLayout, View.GONE);
				widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.GONE);
				
				int value = R.drawable.widget;
				
				widgetViews.setImageViewResource(R.id.clickButton, value);
				
			}
			
			if (items.get(position) instanceof Config)
			{
				
				Config scheduleItem = (Config) items.get(position);
				
				widgetViews.setViewVisibility(R.id.widgetLocked, View.INVISIBLE);
				
				widgetViews.setTextViewText(R.id.deviceName, scheduleItem.label);
				widgetViews.setImageViewResource(R.id.deviceIcon, R.drawable.nastaveni_sceny_dovolena);
				
				widgetViews.setViewVisibility(R.id.roomName, View.VISIBLE);
				widgetViews.setTextViewText(R.id.roomName, Application.getStringById(R.string.scenes).toUpperCase());
				
				widgetViews.setViewVisibility(R.id.clickButton, View.VISIBLE);
				widgetViews.setViewVisibility(R.id.tempValueLayout, View.GONE);
				widgetViews.setViewVisibility(R.id.tempTwoValueLayout, View.GONE);
				
				int value = R.drawable.widget;
				
				widgetViews.setImageViewResource(R.id.clickButton, value);
				
			}
			
			
		}
		
		// The fill-in intent carries only the row position, once in a bundle under
		// ActivityWidget.devicesAdapter and once as a plain "position" extra; the framework merges
		// it into the collection's pending-intent template when clickLayout is tapped.
		Intent clickIntent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt(ActivityWidget.devicesAdapter, position);
		clickIntent.putExtras(extras);
		clickIntent.putExtra("position", position);
		
		widgetViews.setOnClickFillInIntent(R.id.clickLayout, clickIntent);
		
		return widgetViews;
		
	}
	
	@Override
	public RemoteViews getLoadingView()
	{
		
		// Returning null makes the framework use its default loading view.
		return null;
		
	}
	
	@Override
	public int getViewTypeCount()
	{
		
		// Every row, the placeholder included, inflates widget_layout, so one view type is enough.
		return 1;
		
	}
	
	@Override
	public long getItemId(int position)
	{
		
		// The ID is the position itself, so after a refresh the same ID can belong to a different
		// item.
		return (long) position;
		
	}
	
	@Override
	public boolean hasStableIds()
	{
		
		return true;
		
	}
	
	@Override
	public void onDataSetChanged()
	{
		
		Log.e("onDataSetChanged", "true");
		
		// Load on a worker thread and wait for it to finish
		Thread thread = new Thread()
		{
			
			@Override
			public void run()
			{
				
				devices = DeviceContract.getDevicesByServerIdsOrdered(Application.getAppContentResolver(), null);
				scenes = SceneStore.getScenes(Application.getAppContentResolver(), false);
				groups = RoomDeviceTable.getWidgets(Application.getAppContentResolver());
				schedules = SceneTable.getScenes(Application.getAppContentResolver());
				// The arrays and rooms are replaced wholesale. The items list is rebuilt
				// by refreshItems.
				rooms = RoomDeviceContract.getAllRoomDevices();
				refreshItems();
				
			}
			
		};
		thread.start();
		try
		{
			// Waiting here means the arrays and items are rebuilt before this method returns and
			// before the next getCount; an interrupt during the wait is swallowed and the method
			// returns.
			thread.join();
		}
		catch (InterruptedException e)
		{
			
		}
		
		
		
		
		
	}
	
	// Merges each loaded source into the list, keeping only the entries flagged for the widget
	private void refreshItems()
	{
		
		// count is the insertion index shared by all four loops: each accepted entry goes in at
		// count and count advances, so devices come first, then scenes, groups and schedules, each
		// in source order. Example: devices [A changed, B unchanged] and scenes [S loaded] give
		// items [A, S] with count 2.
		int count = 0;
		// Clearing first means the contains and hasSameItem checks below can only match entries
		// added earlier in this same pass.
		items.clear();
		
		if (devices != null)
		{
			
			for (Device2 device : devices)
			{
				
				
				// Keeps count usable as an index after a removal has stepped it back below zero.
				if (count < 0)
				{
					count = 0;
				}
				
				// Devices are kept when changed is set, scenes when isLoaded, groups when pending
				// and schedules when enabled; on a match the entry at count is overwritten when
				// flagged, or removed with count stepping back when not.
				if (items.contains(device))
				{
					
					if (device.changed)
					{
						items.set(count, device);
						count++;
					}
					else
					{
						items.remove(count);
						count--;
					}
					
					
				}
				else
				{
					
					if (device.changed)
					{
						items.add(count, device);
						count++;
					}
					
				}
				
				
			}
			
		}
		
		if (scenes != null)
		{
			
			for (Scene scene : scenes)
			{
				
				if (count < 0)
				{
					count = 0;
				}
				
				// Scenes are matched through hasSameItem by key, whereas devices and groups rely
				// on contains and thus on their equals.
				if (hasSameItem(items, scene))
				{
					
					if (scene.isLoaded)
					{
						items.set(count, scene);
						count++;
					}
					else
					{
						items.remove(count);
						count--;
					}
					
				}
				else
				{
					
					if (scene.isLoaded)
					{
						items.add(count, scene);
						count++;
					}
					
					
				}
				
				
			}
			
		}
		
		if (groups != null)
		{
			
			for (Device group : groups)
			{
				
				if (count < 0)
				{
					count = 0;
				}
				
				if (items.contains(group))
				{
					
					if (group.pending)
					{
						items.set(count, group);
						count++;
					}
					else
					{
						items.remove(count);
						count--;
					}
					
				}
				else
				{
					
					if (group.pending)
					{
						items.add(count, group);
						count++;
					}
					
					
				}
				
				
			}
			
		}
		
		if (schedules != null)
		{
			
			for (Config schedule : schedules)
			{
				
				if (count < 0)
				{
					count = 0;
				}
				
				if (hasSameItem(items, schedule))
				{
					
					if (schedule.enabled)
					{
						items.set(count, schedule);
						count++;
					}
					else
					{
						items.remove(count);
						count--;
					}
					
				}
				else
				{
					
					if (schedule.enabled)
					{
						items.add(count, schedule);
						count++;
					}
					
					
				}
				
				
			}
			
		}
		
		
		
	}
	
	// Scenes match by key, schedules by label and unit
	private boolean hasSameItem(List<Object> listItems, Object controlItem)
	{
		
		
		// Linear scan in which only same-type pairs are compared, so a Scene is checked against
		// Scenes only and a Config against Configs only.
		for (Object o : listItems)
		{
			
			if ((o instanceof Scene) && (controlItem instanceof Scene))
			{
				
				Scene sref = (Scene) o;
				Scene dref = (Scene) controlItem;
				
				if (sref.key.equals(dref.key))
				{
					
					
					return true;
					
				}
				
			}
			
			if ((o instanceof Config) && (controlItem instanceof Config))
			{
				
				Config sref = (Config) o;
				Config dref = (Config) controlItem;
				
				// Label and unit must both be equal, so two schedules sharing a label but
				// differing in unit count as different items.
				if (sref.label.equals(dref.label) && sref.unit.equals(dref.unit))
				{
					
					
					return true;
					
				}
				
			}
			
		}
		
		// Reached when nothing matched, which includes an empty list and any argument that is
		// neither a Scene nor a Config.
		return false;
		
		
	}
	
	
}
