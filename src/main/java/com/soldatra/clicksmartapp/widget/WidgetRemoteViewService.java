/*
 * Gives each widget list its RemoteViewsFactory, a WidgetViewsFactory built from the application
 * context and the requesting intent.
 */
package com.soldatra.clicksmartapp.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewService extends RemoteViewsService{

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetViewsFactory(getApplicationContext(), intent);
	}
}
