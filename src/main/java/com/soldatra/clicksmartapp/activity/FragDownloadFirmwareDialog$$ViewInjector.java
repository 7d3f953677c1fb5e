/*
 * Binds the views of one firmware component row to the dialog's fields by id, and clears those
 * fields again. inject looks up each id in the source through the finder and casts the result to
 * the field's type. Because the dialog calls ButterKnife.inject once per component row, each call
 * points all eight fields at that row's views and replaces the previous row's. Butter Knife's
 * findRequiredView throws when an id is absent, and the quoted description only appears in that
 * error message. reset sets every field back to null.
 */
package com.soldatra.clicksmartapp.activity;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.soldatra.clicksmartapp.R;

public class FragDownloadFirmwareDialog$$ViewInjector implements ButterKnife.Injector<com.soldatra.clicksmartapp.activity.FragDownloadFirmwareDialog> {
  public void inject(ButterKnife.Finder finder, final com.soldatra.clicksmartapp.activity.FragDownloadFirmwareDialog target, Object source) {
    // The description string copies the field name exactly as it is declared, so the error message
    // names the real field.
    target.iv_donwload = (ImageView) finder.findRequiredView(source, R.id.iv_download, "field 'iv_donwload'");
    target.iv_delete = (ImageView) finder.findRequiredView(source, R.id.iv_delete, "field 'iv_delete'");
    target.tv_localVersion = (TextView) finder.findRequiredView(source, R.id.tv_downloadedVersion, "field 'tv_localVersion'");
    target.tv_localVersionLabel = (TextView) finder.findRequiredView(source, R.id.tv_downloadedVersionLabel, "field 'tv_localVersionLabel'");
    target.tv_serverVersion = (TextView) finder.findRequiredView(source, R.id.tv_serverVersion, "field 'tv_serverVersion'");
    target.tv_component = (TextView) finder.findRequiredView(source, R.id.tv_component, "field 'tv_component'");
    target.ll_localVersion = (LinearLayout) finder.findRequiredView(source, R.id.ll_localVersion, "field 'll_localVersion'");
    target.ll_serverVersion = (LinearLayout) finder.findRequiredView(source, R.id.ll_serverVersion, "field 'll_serverVersion'");
  }

  /**
   * After reset, any use of these fields before the next inject meets null.
   */
  public void reset(com.soldatra.clicksmartapp.activity.FragDownloadFirmwareDialog target) {
    target.iv_donwload = null;
    target.iv_delete = null;
    target.tv_localVersion = null;
    target.tv_localVersionLabel = null;
    target.tv_serverVersion = null;
    target.tv_component = null;
    target.ll_localVersion = null;
    target.ll_serverVersion = null;
  }
}
