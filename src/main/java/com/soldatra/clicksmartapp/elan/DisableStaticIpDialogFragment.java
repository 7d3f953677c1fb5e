/*
 * Runs a dialog that switches the selected units from static addressing to DHCP and then shows
 * router instructions, while tracking a data download through installation broadcasts. The unit
 * list comes from a cursor loader over ElanTable and is shown through ElanListAdapter. Row taps
 * change the selection and start a ConnectionChecker on units that become selected. The right
 * button reads each selected unit's networking settings over HTTP and posts them back with DHCP
 * enabled, counting replies in responseCount until every unit has answered. Receivers registered
 * in u() and removed in v() change the dialog's text and flags as a download begins, ends, fails
 * or succeeds, and the hosting ActivityDisableStaticIP's dataDownloaded flag gates the left
 * button.
 */
package com.soldatra.clicksmartapp.elan;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.l;
import android.support.v4.b.z;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ExitActivity;
import com.soldatra.clicksmartapp.activity.HelperFragment;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.CloudRPCProtocol;
import com.soldatra.clicksmartapp.network.CloudWebSocketService;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.ProductTypes;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomTypeContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared between callbacks lives in the fields below: counters for the batch of HTTP
 * requests, flags that gate the continue button, and the theme choice read once at creation. Every
 * button reports to the one onClick, and ConnectionChecker results arrive through the listener
 * methods.
 */
public class DisableStaticIpDialogFragment extends l implements z.a_2<Cursor>, View.OnClickListener, ConnectionChecker.Listener
{
  private ActionDispatcher installListener;
  private PlayerListener.ExtendedPlayerListener host;
  private Dialog dialog;
  private TextView selectBoxTitle;
  private TextView messageTitle;
  private TextView messageSuccess;
  private TextView message;
  private TextView messageRed;
  private TextView messageRed2;
  private TextView messageBold;
  private LinearLayout buttons;
  private RelativeLayout continueButton;
  private Button searchButton;
  private Button downloadButton;
  private ViewSwitcher viewSwitcher;
  private ListView listView;
  private ElanListAdapter adapter;
  private ConnectionChecker statusChecker;
  /**
   * Number of selected units whose request chain has finished, by success or by any failure; it is
   * compared with the current count of selected units to decide when the batch is over.
   */
  private int responseCount = 0;
  /**
   * Set by any failed step in the batch; once set, the batch ends with an error toast instead of
   * the router page.
   */
  private boolean hadError = false;
  /**
   * Set to true only by showRouterPage's delayed update and back to false by
   * installSuccessReceiver; the continue button does nothing while it is false.
   */
  private boolean canContinue = false;
  /**
   * When true, the view starts with the close button, and a successful download does not move the
   * view switcher on.
   */
  private boolean showSuccess = false;
  /**
   * False from the moment an installation begins, true once it ends, fails or succeeds.
   */
  public boolean installFinished = false;
  /**
   * Read once in a(Bundle); it chooses both the dialog style and the layout.
   */
  private boolean whiteTheme = false;

  /**
   * Reads the theme preference and the optional "showSuccess" argument before any dialog or view
   * is built, because c and the view-creating a both depend on these fields.
   */
  @Override
  public void a(Bundle savedInstanceState)
  {
    super.a(savedInstanceState);
    this.whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
    // With no arguments, or arguments lacking the key, showSuccess keeps its false default.
    if ((j() != null) && (j().containsKey("showSuccess")))
    {
      this.showSuccess = j().getBoolean("showSuccess", false);
    }
  }

  /**
   * Builds the dialog window with a style picked by whiteTheme; touching outside it or pressing
   * back cancels it.
   */
  @Override
  public Dialog c(Bundle savedInstanceState)
  {
    this.dialog = new Dialog(k(), this.whiteTheme ? R.style.WhiteDialogTheme : R.style.DialogTheme);
    this.dialog.setCanceledOnTouchOutside(true);
    this.dialog.setCancelable(true);
    this.dialog.requestWindowFeature(1);
    if (!this.whiteTheme)
    {
      // Only the dark theme gets an explicit background drawable on the window; the white theme
      // keeps its style's background.
      this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
    }
    // Registers this fragment itself, so onDismiss below runs both the superclass handling and the
    // installListener dispatch.
    this.dialog.setOnDismissListener(this);
    return this.dialog;
  }

  /**
   * Inflates the themed layout and wires the list to a fresh ElanListAdapter that has no cursor
   * yet. It also sets the starting state: the explanatory text and action buttons are shown, and
   * the success lines, warning lines and continue button are hidden.
   */
  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(this.whiteTheme ? R.layout.white_frag_disable_static_ip_dialog : R.layout.frag_disable_static_ip_dialog, container, false);
    this.viewSwitcher = ((ViewSwitcher)view.findViewById(R.id.viewSwitcher));
    this.adapter = new ElanListAdapter(k());
    this.listView = ((ListView)view.findViewById(android.R.id.list));
    this.listView.setAdapter(this.adapter);
    // When the adapter has no rows, the list shows the cameraEmptyView view instead.
    this.listView.setEmptyView(view.findViewById(R.id.cameraEmptyView));
    this.selectBoxTitle = ((TextView)view.findViewById(R.id.selectBoxDisableIPTitle));
    this.messageTitle = ((TextView)view.findViewById(R.id.messageTitle));
    this.messageSuccess = ((TextView)view.findViewById(R.id.messageSuccess));
    this.message = ((TextView)view.findViewById(R.id.message));
    this.messageRed = ((TextView)view.findViewById(R.id.messageRed));
    this.messageRed2 = ((TextView)view.findViewById(R.id.messageRed2));
    this.messageBold = ((TextView)view.findViewById(R.id.messageBold));
    this.continueButton = ((RelativeLayout)view.findViewById(R.id.continueButton));
    this.buttons = ((LinearLayout)view.findViewById(R.id.buttons));
    this.searchButton = ((Button)view.findViewById(R.id.search));
    this.downloadButton = ((Button)view.findViewById(R.id.downloadData));
    this.message.setText(a(R.string.disableStaticIpText));
    this.messageSuccess.setVisibility(8);
    this.messageRed.setVisibility(8);
    this.messageRed2.setVisibility(8);
    this.continueButton.setVisibility(8);
    this.buttons.setVisibility(0);
    this.searchButton.setVisibility(0);
    this.downloadButton.setVisibility(0);
    // Every clickable view routes to onClick below, which tells them apart by id.
    view.findViewById(R.id.leftButton).setOnClickListener(this);
    view.findViewById(R.id.rightButton).setOnClickListener(this);
    view.findViewById(R.id.continueButton).setOnClickListener(this);
    view.findViewById(R.id.closeBtn).setOnClickListener(this);
    this.searchButton.setOnClickListener(this);
    this.downloadButton.setOnClickListener(this);
    this.host.onPositionChanged(R.string.back);
    view.findViewById(R.id.closeButton).setVisibility(8);
    view.findViewById(R.id.searchDownloadButtons).setVisibility(0);
    // With showSuccess the starting state differs: a success title and a close button replace the
    // search and download buttons.
    if (this.showSuccess)
    {
      ((TextView)view.findViewById(R.id.selectBoxDisableIPTitle)).setText(a(R.string.disableStaticIpSelectSmartBoxSuccess));
      view.findViewById(R.id.closeButton).setVisibility(0);
      view.findViewById(R.id.searchDownloadButtons).setVisibility(8);
    }
    return view;
  }

  /**
   * Keeps the activity as host only when it implements PlayerListener; the stored reference is
   * typed as the ExtendedPlayerListener subtype.
   */
  @Override
  public void a(Activity activity)
  {
    super.a(activity);
    if ((activity instanceof PlayerListener))
    {
      this.host = ((PlayerListener.ExtendedPlayerListener)activity);
    }
  }

  // Starts the loader and listens for installation progress broadcasts
  @Override
  public void u()
  {
    super.u();
    s().a(0, null, this);
    // Each action is the app's package name with a fixed suffix appended, so each filter only
    // matches broadcasts using exactly that name; the "SUCCESFULL" spelling is part of the match.
    k().registerReceiver(this.installBeginReceiver, new IntentFilter(k().getPackageName() + "INSTALLATION_BEGIN"));
    k().registerReceiver(this.installEndReceiver, new IntentFilter(k().getPackageName() + "INSTALLATION_END"));
    k().registerReceiver(this.installSuccessReceiver, new IntentFilter(k().getPackageName() + "INSTALLATION_SUCCESFULL"));
    k().registerReceiver(this.installErrorReceiver, new IntentFilter(k().getPackageName() + "INSTALLATION_ERROR"));
  }

  /**
   * Removes the four receivers registered in u(); an IllegalArgumentException from unregistering
   * is logged under the ActivityDisableStaticIP class name instead of propagating.
   */
  @Override
  public void v()
  {
    super.v();
    try
    {
      k().unregisterReceiver(this.installEndReceiver);
      k().unregisterReceiver(this.installBeginReceiver);
      k().unregisterReceiver(this.installSuccessReceiver);
      k().unregisterReceiver(this.installErrorReceiver);
    }
    catch (IllegalArgumentException e)
    {
      Log.e(ActivityDisableStaticIP.class.toString(), e.getMessage(), e);
    }
  }

  /**
   * Shows a separate titled message with a single "Ok" button whose handler is empty, so the
   * button adds no action of its own; the error and success receivers use it.
   */
  public void showMessage(String msg)
  {
      android.support.v7.a.c.a_2 builder = new android.support.v7.a.c.a_2(k(), R.style.MaterialDialog);
      builder.a(a(R.string.downloadingNewData))
              .b(msg)
              .a("Ok", new DialogInterface.OnClickListener()
              {

                  public void onClick(DialogInterface dialog, int id)
                  {
                  }
              })
              .b()
              .show();
  }
    
  /**
   * Handles every clickable view; the left button also answers to the controlBoxLeft id.
   */
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.leftButton:
    case R.id.controlBoxLeft:
      // The left button is refused until the activity's dataDownloaded flag is set, which happens
      // when a download ends, when the selection is emptied, or when a newly selected unit proves
      // unreachable.
      if (!((ActivityDisableStaticIP)k()).dataDownloaded)
      {
        Toast.makeText(k(), R.string.needToDownloadData, 0).show();
      }
      else 
      {
        // With no selected units the local tables are emptied. Otherwise the cloud link is torn
        // down: the socket service is stopped, the stored auth key blanked, the connected flag
        // cleared and any selected cloud account deselected, and then data sync is enabled.
        if (ElanTable.getSelectedDevicesByCloud(false).size()  < 1)
        {
          RoomDeviceContract.deleteAll();
          RoomContract.deleteAll();
          DeviceContract.deleteAll();
          SceneStore.deleteByCloudFlag(false);
          FloorPlans.deleteAll();
          RoomTypeContract.deleteAll();
          DeviceTypeTable.deleteAll();
          ProductTypes.deleteAll();
          HeatSources.deleteAll();
          TempScheduleTable.deleteAllSchedules();
          ScheduleTable.deleteByCloudFlag(false);
          ElanTable.clearRuntimeFields();
        }
        else 
        {
          k().stopService(new Intent(k(), CloudWebSocketService.class));
          PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", "");
          PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", Boolean.valueOf(false));

          if (CloudAccountTable.getSelectedAccount() != null)
          {
            CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
          }

          Application.getInstance().enableDataSync();
        }

        // Both branches end by refreshing the app's reported user and finishing the activity.
        Application.updateCrashlyticsUser();
        k().finish();
      }
      break;
    case R.id.rightButton:
      disableStaticIp();
      break;
    case R.id.downloadData:
      downloadNewData();
      break;
    // Search opens the result fragment with (true, false); the continue button uses (true, true).
    case R.id.search:
      ((ActivityDisableStaticIP)k()).showResultFragment(true, false);
      break;
    case R.id.closeBtn:
      if (k() != null)
        ExitActivity.exitApplication(k());
      break;
    case R.id.continueButton:
      // canContinue is set only by showRouterPage's delayed update, so a tap before the router
      // instructions appear is ignored.
      if (this.canContinue)
      {
        ((ActivityDisableStaticIP)k()).showResultFragment(true, true);
      }
      break;
    }
  }

  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);
    // The dispatch runs only when installListener has been set; otherwise dismissal does only the
    // superclass handling.
    if (this.installListener != null)
    {
      this.installListener.dispatch(ActionDispatcher.ActionField.existingInstallation, (Object) null);
    }
  }

  /**
   * Ignores the id and returns ElanTable's cursor loader built with the false flag; u() starts it
   * under id 0.
   */
  @Override
  public android.support.v4.content.j<Cursor> a(int id, Bundle args)
  {
    return ElanTable.createCursorLoader(k(), false);
  }

  /**
   * Hands each loaded cursor to the adapter through b, so the list shows the loaded rows.
   */
  @Override
  public void a(android.support.v4.content.j<Cursor> loader, Cursor cursor)
  {
    this.adapter.b(cursor);
  }

  /**
   * Hands null to the adapter's b in place of the previous cursor.
   */
  @Override
  public void a(android.support.v4.content.j<Cursor> loader)
  {
    this.adapter.b(null);
  }

  // Switches every selected unit to DHCP, sending back its current IP, mask and gateway
  private void disableStaticIp()
  {
    // The counters are reset first, so a repeated tap starts a fresh batch instead of adding to
    // the previous one.
    this.responseCount = 0;
    this.hadError = false;
    // With no selected units, nothing is sent and no progress dialog appears.
    if (ElanTable.getSelectedDevicesByCloud(false).size() < 1)
    {
      return;
    }
    // This progress dialog stays up until the batch fails or showRouterPage's delayed update
    // dismisses it.
    DialogManager.INSTANCE.showDialog(R.string.disableStaticIpDialog, m(), "disableStaticIPDialogHelper");
    // Requests for all units go out together. Each unit's chain adds exactly one to responseCount,
    // whether the GET fails, the reply lacks a field, or the POST succeeds or fails.
    for (final Device3 device : ElanTable.getSelectedDevicesByCloud(false))
    {
      String url = "http://" + device.ip + ":" + device.port + "/api/configuration/networking";
      ApiClient.INSTANCE.sendJsonRequest(Request.Method.GET, null, url, new Response.Listener<JSONObject>()
      {
        public void onResponse(JSONObject response)
        {
          handleNetworkingConfig(response);
        }

        public void handleNetworkingConfig(JSONObject config)
        {
          try
          {
            // Builds a form body from the "IP", "Mask" and "Gateway" fields of the GET reply plus
            // DHCP=1; a missing field throws JSONException and counts as a failure below.
            String params = "DHCP=1&ip=" + config.getString("IP") + "&mask=" + config.getString("Mask") + "&gateway=" + config.getString("Gateway");
            String urlTcpIP = "http://" + device.ip + ":" + device.port + "/tcp_ip";
            ApiClient.INSTANCE.sendRequest(Request.Method.POST, urlTcpIP, params, new Response.Listener<String>()
            {
              @Override
              public void onResponse(String response)
              {
                handleTcpIpResponse(response);
              }

              public void handleTcpIpResponse(String response)
                      {
                        // Example with three selected units where all POSTs succeed: the count
                        // goes 1, 2, 3, and at 3, with hadError still false, showRouterPage runs.
                        DisableStaticIpDialogFragment.this.responseCount += 1;
              
                        // The size is read again on every reply, so the batch ends when the count
                        // reaches however many units are selected at that moment.
                        if ((DisableStaticIpDialogFragment.this.responseCount >= ElanTable.getSelectedDevicesByCloud(false).size()) && (!DisableStaticIpDialogFragment.this.hadError))
                        {
                          DisableStaticIpDialogFragment.this.showRouterPage();
                        }
                        else if (DisableStaticIpDialogFragment.this.responseCount >= ElanTable.getSelectedDevicesByCloud(false).size())
                        {
                          DialogManager.INSTANCE.dismissDialog();
                          Toast.makeText(Application.getInstance(), R.string.disableStaticIpError, 1).show();
                        }
                      }
                    }
            , new Response.ErrorListener()
            {
              public void onErrorResponse(VolleyError error)
              {
                // A failed POST marks the batch as failed and counts this unit as done.
                DisableStaticIpDialogFragment.this.hadError = true;
                DisableStaticIpDialogFragment.this.responseCount += 1;

                if (DisableStaticIpDialogFragment.this.responseCount >= ElanTable.getSelectedDevicesByCloud(false).size())
                {
                  DialogManager.INSTANCE.dismissDialog();
                  Toast.makeText(Application.getInstance(), R.string.disableStaticIpError, 1).show();
                }
              }
            }
      
            );
          }
          catch (JSONException e)
          {
            e.printStackTrace();

            // The same accounting as the error listeners, so a unit with a malformed reply still
            // counts toward the end of the batch.
            DisableStaticIpDialogFragment.this.hadError = true;
            DisableStaticIpDialogFragment.this.responseCount += 1;

            if (DisableStaticIpDialogFragment.this.responseCount >= ElanTable.getSelectedDevicesByCloud(false).size())
            {
              DialogManager.INSTANCE.dismissDialog();
              Toast.makeText(Application.getInstance(), R.string.disableStaticIpError, 1).show();
            }
          }
        }

      }, new Response.ErrorListener()
      {
        public void onErrorResponse(VolleyError error)
        {
          // Example with three units where the first GET fails: hadError becomes true, so even if
          // the last reply is a successful POST, the batch ends with the error toast and not the
          // router page.
          DisableStaticIpDialogFragment.this.hadError = true;
          DisableStaticIpDialogFragment.this.responseCount += 1;

          if (DisableStaticIpDialogFragment.this.responseCount >= ElanTable.getSelectedDevicesByCloud(false).size())
          {
            DialogManager.INSTANCE.dismissDialog();
            Toast.makeText(Application.getInstance(), R.string.disableStaticIpError, 1).show();
          }
        }
      });
    }
  }

  // Clears the local tables in the background, then offers to download the data again
  private void downloadNewData()
  {
    // The three socket services are stopped only while the app reports no active alarm.
    if (!Application.getInstance().getAlarmActive())
    {
      k().stopService(new Intent(k(), CloudRPCProtocol.class));
      k().stopService(new Intent(k(), CloudWebSocketService.class));
      k().stopService(new Intent(k(), WebSocketService.class));
    }
    // onPreExecute creates the dialog builder on the calling thread, doInBackground empties the
    // local tables on a background thread, and onPostExecute shows the prompt with that builder.
    new AsyncTask()
    {
      android.support.v7.a.c.a_2 dialogBuilder;

      protected Object doInBackground(Object[] paramArrayOfObject)
      {
        return clearLocalTables((Void[])paramArrayOfObject);
      }

      protected void onPostExecute(Object paramObject)
      {
        showDownloadPrompt((Void)paramObject);
      }

      protected Void clearLocalTables(Void[] unused)
      {
        RoomDeviceContract.deleteAll();
        RoomContract.deleteAll();
        DeviceContract.deleteAll();
        SceneStore.deleteByCloudFlag(false);
        FloorPlans.deleteAll();
        RoomTypeContract.deleteAll();
        DeviceTypeTable.deleteAll();
        ProductTypes.deleteAll();
        HeatSources.deleteAll();
        TempScheduleTable.deleteAllSchedules();
        ElanTable.clearRuntimeFields();
        ScheduleTable.deleteByCloudFlag(false);
        return null;
      }

      protected void onPreExecute()
      {
        this.dialogBuilder = new android.support.v7.a.c.a_2(DisableStaticIpDialogFragment.this.k(), R.style.MaterialDialog);
      }

      protected void showDownloadPrompt(Void unused)
      {
        // The prompt is built only when o() returns true and q() returns false; otherwise the
        // tables are cleared and no prompt appears.
        if (DisableStaticIpDialogFragment.this.o() && !DisableStaticIpDialogFragment.this.q())
        {
          this.dialogBuilder.a(DisableStaticIpDialogFragment.this.a(R.string.downloadingNewData))
                  .b(DisableStaticIpDialogFragment.this.a(R.string.downloading_data))
                  .a(DisableStaticIpDialogFragment.this.a(android.R.string.yes),
                          new DialogInterface.OnClickListener()
                          {
                            public void onClick(DialogInterface dialog, int which)
                            {
                              // Only the yes button starts RequestService, with requestType
                              // install and fromElanList "0"; the no button has a null handler.
                              DisableStaticIpDialogFragment.this.k().startService(new Intent(DisableStaticIpDialogFragment.this.k(), RequestService.class).putExtra("requestType", RequestService.RequestType.install).putExtra("fromElanList", "0"));
                            }
                          })
                  .b(DisableStaticIpDialogFragment.this.a(android.R.string.no), null)
                  .b()
                  .show();
        }
      }

    }
    .execute(new Void[0]);
  }

  /**
   * Rows are created with a view holder stored as the view's tag and filled from ElanTable rows,
   * and tapping a row toggles that unit's selection.
   */
  class ElanListAdapter extends android.support.v4.widget.g
  {
    private LayoutInflater inflater;

    public ElanListAdapter(Context context)
    {
      // Starts with no cursor; rows appear once the loader callback hands one over.
      super(context, null, false);
      this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void a(View view, Context context, Cursor cursor)
    {
      final Device3 device = ElanTable.fromCursor(cursor);
      // Relies on the holder that the view-creating a stored as the tag.
      final ElanListFragment.ElanViewHolder holder = (ElanListFragment.ElanViewHolder)view.getTag();
      holder.icon.setImageResource(device.active ? R.drawable.elan_modry : R.drawable.elan_bily);
      holder.checkBox.setChecked(device.active);
      // styleBetween receives the text with the label between "##" markers, the "##" marker itself
      // and a 1.5x RelativeSizeSpan; the second line is ip:port.
      holder.title.setText(TextFormatter.styleBetween("##" + device.label + "##\n" + device.ip + ":" + device.port, "##", new RelativeSizeSpan(1.5F)));
      holder.container.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramView)
        {
          // The checkbox state, not device.active, decides which way the tap toggles.
          if (holder.checkBox.isChecked())
          {
            // Unchecking proceeds only while at least one unit is selected; with none, it just
            // logs.
            if (ElanTable.getSelectedDevicesByCloud(false).size()  > 0)
            {
              holder.checkBox.setChecked(false);
              device.active = false;
              ElanTable.updateSelected(device);
              ((ActivityDisableStaticIP)DisableStaticIpDialogFragment.this.k()).dataDownloaded = false;
           
              // Removing the last selected unit empties the local tables and sets dataDownloaded
              // back to true, which lets the left button finish the activity.
              if (ElanTable.getSelectedDevicesByCloud(false).size()  == 0)
              {
                RoomDeviceContract.deleteAll();
                RoomContract.deleteAll();
                DeviceContract.deleteAll();
                SceneStore.deleteByCloudFlag(false);
                FloorPlans.deleteAll();
                RoomTypeContract.deleteAll();
                DeviceTypeTable.deleteAll();
                ProductTypes.deleteAll();
                HeatSources.deleteAll();
                TempScheduleTable.deleteAllSchedules();
                ScheduleTable.deleteByCloudFlag(false);
                ElanTable.clearRuntimeFields();
                ((ActivityDisableStaticIP)DisableStaticIpDialogFragment.this.k()).dataDownloaded = true;
              }
            }
            else
            {
              Log.e("elan", "else...");
            }
          }
          else
          {
            // Selecting a unit clears dataDownloaded, so the left button stays blocked until a
            // download ends or the unit is found unreachable.
            holder.checkBox.setChecked(true);

            device.active = true;
            ElanTable.updateSelected(device);
            ((ActivityDisableStaticIP)DisableStaticIpDialogFragment.this.k()).dataDownloaded = false;
          }

          // Called after a tap in either direction, but checkElanStatus acts only when the unit is
          // now active.
          DisableStaticIpDialogFragment.this.checkElanStatus(device);
        }
      });
    }

    /**
     * Picks the white or standard row layout by reading the enableWhite preference on each call,
     * not the whiteTheme field, and attaches a new holder as the tag.
     */
    @Override
    public View a(Context context, Cursor cursor, ViewGroup parent)
    {
      View view;

      if (PrefsStore.INSTANCE.getBoolean(DisableStaticIpDialogFragment.this.a(R.string.enableWhite)))
      {
        view = this.inflater.inflate(R.layout.white_item_elan, parent, false);
      }
      else
      {
        view = this.inflater.inflate(R.layout.item_elan, parent, false);
      }

      ElanListFragment.ElanViewHolder holder = new ElanListFragment.ElanViewHolder();
      holder.icon = (ImageView)view.findViewById(R.id.elan_image);
      holder.title = ((TextView)view.findViewById(R.id.elan_text));
      holder.checkBox = ((CheckBox)view.findViewById(R.id.elan_cbx));
      holder.container = ((FrameLayout)view.findViewById(R.id.container));
      view.setTag(holder);
      return view;
    }
  }

  /**
   * Shows a wait dialog through showDialogCancelable and starts a ConnectionChecker on a newly
   * selected unit; the result comes back through onDeviceConnected or onDeviceDisconnected.
   */
  private void checkElanStatus(Device3 device)
  {
    if (device.active)
    {
      DialogManager.INSTANCE.showDialogCancelable(R.string.checkElanStatus, m(), "wait", false);
      // The field keeps the checker referenced until one of those callbacks clears it; selecting
      // another unit replaces it.
      this.statusChecker = new ConnectionChecker(device);
      this.statusChecker.setListener(this);
    }
  }

  /**
   * Pending-device updates are ignored here.
   */
  @Override
  public void onPendingUpdated(List<String> pendingDevices)
  {
  }

  /**
   * A reachable unit stays selected; the checker is released and the wait dialog is closed.
   */
  @Override
  public void onDeviceConnected(Device3 device)
  {
    this.statusChecker = null;
    DialogManager.INSTANCE.dismissDialog();
  }

  /**
   * An unreachable unit is deselected and saved, and dataDownloaded is set to true so the left
   * button can proceed.
   */
  @Override
  public void onDeviceDisconnected(Device3 device)
  {
    this.statusChecker = null;
    device.active = false;
    ElanTable.updateSelected(device);
    Toast.makeText(Application.getInstance().getApplicationContext(), Application.getStringById(R.string.elan_not_reacheable), Toast.LENGTH_SHORT).show();

    if (k() != null)
    {
      ((ActivityDisableStaticIP)k()).dataDownloaded = true;
    }

    DialogManager.INSTANCE.dismissDialog();
  }

  // Shows the new-router instructions after a 30 second delay
  private void showRouterPage()
  {
    // The runnable captures this fragment; after the delay it clears the static-IP preference and
    // closes the progress dialog before checking the views.
    final DisableStaticIpDialogFragment dialog = this;
    
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        PrefsStore.INSTANCE.setBoolean("pref_has_static_ip", Boolean.valueOf(false));
        DialogManager.INSTANCE.dismissDialog();
        // If o() is false at that point, only the preference change and the dismissal happen, and
        // the views are left untouched.
        if (!dialog.o())
        {
          return;
        }
        
        dialog.messageTitle.setText(dialog.a(R.string.installNewRouterTitle));
        dialog.message.setVisibility(8);
        dialog.messageSuccess.setVisibility(0);
        dialog.messageSuccess.setText(dialog.a(R.string.disableStaticIpSuccess));
        dialog.messageRed.setVisibility(0);
        dialog.messageRed.setText(dialog.a(R.string.disableStaticIpRedText));
        dialog.messageRed2.setVisibility(0);
        dialog.messageRed2.setText(dialog.a(R.string.disableStaticIpRedText2));
        dialog.messageBold.setVisibility(0);
        dialog.messageBold.setText(dialog.a(R.string.disableStaticIpSuccess2));
        dialog.continueButton.setVisibility(0);
        dialog.buttons.setVisibility(8);
        // Enables the continue button's handler, which opens the result fragment.
        dialog.canContinue = true;
      }
    }
    , 30000L);
  }
  
  /**
   * Shows a wait dialog for the download through showDialogCancelable and marks the installation
   * as unfinished.
   */
  private BroadcastReceiver installBeginReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      Log.i(getClass().toString(), "Installation Begin");
      DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData,  DisableStaticIpDialogFragment.this.m(), "wait", true);
      installFinished = false;
    }
  };

  /**
   * Reloads devices in the fragment tagged "0" if one is found, closes the wait dialog, and sets
   * both installFinished and the activity's dataDownloaded.
   */
  private BroadcastReceiver installEndReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      Log.i(getClass().toString(), "Installation End");

      // The lookup by tag "0" can return null, so loadDevices runs only when such a fragment is
      // found.
      if(m().a("0")!=null)
      {
          ((HelperFragment)m().a("0")).loadDevices();
      }

      DialogManager.INSTANCE.dismissDialog();
      installFinished = true;
      ((ActivityDisableStaticIP)k()).dataDownloaded = true;
    }
  };
  /**
   * Reloads the "0" fragment's devices and reports the failure in a message dialog; unlike the end
   * receiver, it does not set dataDownloaded.
   */
  private BroadcastReceiver installErrorReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      Log.i(getClass().toString(), "Installation Error");

      if(m().a("0")!=null)
      {
        ((HelperFragment)m().a("0")).loadDevices();
      }
      

      DialogManager.INSTANCE.dismissDialog();
      showMessage(a(R.string.downloadingNewDataError));
      installFinished = true;
    }
  };
  /**
   * Reloads the "0" fragment's devices and shows a success message; in the normal flow it also
   * moves the view switcher on and fills in the router change text.
   */
  private BroadcastReceiver installSuccessReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      Log.i(getClass().toString(), "Installation Succesfull");

      if(m().a("0")!=null)
      {
        ((HelperFragment)m().a("0")).loadDevices();
      }
      

      
      showMessage(a(R.string.downloadingNewDataSuccesfull));

      // When the dialog was opened with showSuccess, the current view and text stay as they are.
      if (showSuccess == false)
      {
        // Clears canContinue, so the continue button is inert until showRouterPage's delayed
        // update sets it again.
        canContinue = false;
        viewSwitcher.showNext();
  
        messageTitle.setText(a(R.string.changingRouterTitle));
        message.setText(a(R.string.changingRouterText));
        messageRed.setVisibility(View.VISIBLE);
        messageRed.setText(a(R.string.changingRouterTextRed));
        messageBold.setVisibility(View.VISIBLE);
        messageBold.setText(a(R.string.changingRouterTextBold));
      }
      
      installFinished = true;
    }
  };
}
