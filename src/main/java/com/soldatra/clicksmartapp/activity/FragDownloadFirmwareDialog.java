package com.soldatra.clicksmartapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.network.FirmwareUpdate;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;

/**
 * Dialog listing, per firmware component, the server and downloaded versions with download/delete
 * buttons. It receives the firmware list through UpdateListener.
 */
public class FragDownloadFirmwareDialog extends android.support.v4.app.DialogFragment implements
		FirmwareUpdater.UpdateListener {

	// ------------------
	// FIELDS
	// ------------------
	
	/**
	 * pole s informacemi o firmwarech komponent z posledni kontroly
	 */
	private static FirmwareUpdate[] firmwares;
	
	/**
	 * ProgressBar, ktery je pred prvni dokoncenou kontrolou novych firmwaru viditelny a indikuje, ze probiha kontrola
	 */
	ProgressBar progressBar;

	/**
	 * These fields are injected again for every component row in bindComponent, so they always
	 * point into the row bound last.
	 */
	@InjectView(R.id.iv_download)
	ImageView iv_donwload;
	@InjectView(R.id.iv_delete)
	ImageView iv_delete;
	@InjectView(R.id.tv_downloadedVersion)
	TextView tv_localVersion;
	@InjectView(R.id.tv_downloadedVersionLabel)
	TextView tv_localVersionLabel;
	
	@InjectView(R.id.tv_serverVersion)
	TextView tv_serverVersion;
	@InjectView(R.id.tv_component)
	TextView tv_component;
	
	@InjectView(R.id.ll_localVersion)
	LinearLayout ll_localVersion;
	@InjectView(R.id.ll_serverVersion)
	LinearLayout ll_serverVersion;
	
	/**
	 * priznak, ze server neposlal verzi pro nekterou komponentu;
	 * po smazani lokalniho firmwaru se pak radek komponenty skryje
	 */
	private boolean serverMissing = false;

	// ------------------
	// METHODS
	// ------------------
	
	/**
	 * Pri vytvoreni se spusti kontrola novych firmwaru, pokud jeste nejsou nactene
	 */
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// firmwares is static, so it outlives this dialog. A check starts only when no list exists
		// yet, and later dialogs reuse the last result. checkForUpdates() below starts a new check
		// regardless.
		if (firmwares == null)
			FirmwareUpdater.checkForUpdates(this, Application.getInstance());
	}

	public void checkForUpdates() {
		FirmwareUpdater.checkForUpdates(this, Application.getInstance());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.support.v7.a.l dialog = new android.support.v7.a.l(
				getActivity(), d());
		// Back dismisses the dialog, but a touch outside does not.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setTitle("Firmware download");
		dialog.setOnDismissListener(this);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(
				R.layout.download_firmware_dialog, container, false);

		progressBar = (ProgressBar) view.findViewById(R.id.update_progressBar);
		
		// pokud uz kontrola probehla a mame udaje, zobrazim je a skryji progressBar
		if (firmwares != null) {
			// The list is already loaded, so fill the rows now. Otherwise onFirmwaresFound
			// fills them once the view exists.
			showComponents(view, firmwares); // nastavim textviews pri navratu
			progressBar.setVisibility(View.GONE);
		}

		return view;
	}

	private void showComponents(View view, FirmwareUpdate[] array) {

		// A null view (before onCreateView, or getView() from refreshComponents) means there is
		// nothing to fill yet.
		if (view != null) {

			for (final FirmwareUpdate firmware : array) {

				// pojistka proti null polozkam v poli
				if (firmware == null) {
					continue;
				}

				// Any other component name is skipped, and its row keeps its layout state.
				switch (firmware.getComponentName()) {
				
				case "SmartBox-RF":
					bindComponent(firmware, view.findViewById(R.id.update_elanRF));
					break;
					
				case "SmartBox-RF-WI":
					bindComponent(firmware, view.findViewById(R.id.update_elanRFWifi));
					break;
					
				}
			}
		}
	}
	
	private void bindComponent(final FirmwareUpdate firmware, final View componentView) {
		// Rebinds the shared view fields to this row. The listeners below capture firmware and
		// componentView, not these fields, so each row keeps its own handlers.
		ButterKnife.inject(this, componentView);
		tv_component.setText(" " + firmware.getComponentName());
		tv_serverVersion.setText(" " + firmware.getVersion());
		
		String localVersion = firmware.findLocalFirmwareVersion(getActivity());
		if (localVersion != null) {
			tv_localVersion.setText(localVersion);
			tv_localVersionLabel.setVisibility(View.VISIBLE);
			iv_delete.setVisibility(View.GONE);
			
			// Local copy equals the server version: only delete is offered and the server line is
			// hidden.
			if (localVersion.equals(firmware.getVersion())){
				iv_donwload.setVisibility(View.GONE);
				tv_localVersionLabel.setVisibility(View.GONE);
				ll_serverVersion.setVisibility(View.GONE);
				tv_localVersion.setText(getString(R.string.update_version_is_up_to_date, localVersion));
				iv_delete.setVisibility(View.VISIBLE);
			}
			
			ll_localVersion.setVisibility(View.VISIBLE);
			
		} else {
			ll_localVersion.setVisibility(View.GONE);
			ll_serverVersion.setVisibility(View.VISIBLE);
			iv_donwload.setVisibility(View.VISIBLE);
			iv_delete.setVisibility(View.GONE);
			
		}
		
		// No server version overrides both branches above: only the local copy can be deleted.
		if (firmware.getVersion() == null) {
			ll_serverVersion.setVisibility(View.GONE);
			iv_donwload.setVisibility(View.GONE);
			iv_delete.setVisibility(View.VISIBLE);
			serverMissing = true;
		}
		
		iv_donwload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				firmware.checkNetworkAndDownload((ImageView) v, getActivity());
				v.setVisibility(View.INVISIBLE);
			}
		});
		
		iv_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				firmware.deleteOldFirmware(getActivity());
				// Only a missing server version for this row's own component hides the row.
				if (firmware.getVersion() == null) {
					componentView.setVisibility(View.GONE);
				}
			}
		});

		// The firmware keeps a reference to this dialog.
		firmware.setDialog(this);
		componentView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Po nacteni seznamu firmwaru se seznam ulozi, skryje se progressBar
	 * a pokud uz existuje view, zobrazi se komponenty
	 */
	@Override
	public void onFirmwaresFound(FirmwareUpdate[] fs) {

		// Stored statically, so a later dialog shows this list without a new check.
		firmwares = fs;
		
		// progressBar is still null if the view has not been created yet.
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		
		if (getView() != null)
			showComponents(getView(), firmwares);
	}

	/**
	 * znovu zobrazi komponenty podle posledne nactenych udaju
	 */
	public void refreshComponents() {
		// getView() may be null here; showComponents then does nothing.
		showComponents(getView(), firmwares);
	}
}
