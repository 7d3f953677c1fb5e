/*
 * Lists doorbell entries from a single cursor query in a list that shows an empty view when there
 * are no rows. The list and its SipListAdapter are built when the view is created. The query is
 * requested in u() through k().f(), each result is passed to the adapter's b method, and v()
 * passes id 0 to k().f().a again.
 */
package com.soldatra.clicksmartapp.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.provider.DoorbellTable;
import com.soldatra.clicksmartapp.view.SipListAdapter;

public class SipFragment extends android.support.v4.b.m implements
		z.a_2<Cursor>, AdapterView.OnItemClickListener {

	private SipListAdapter sipAdapter;

	private boolean whiteTheme = false;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
		// The white-theme preference picks between two layouts, and both must contain sipList and
		// contactEmptyView.
		View root = inflater.inflate(whiteTheme ? R.layout.white_sip_general_main : R.layout.sip_general_main, container, false);
		ListView rootList = ((ListView) root.findViewById(R.id.sipList));
		rootList.setOnItemClickListener(this);
		// The list shows this view whenever the adapter has no rows, e.g. before the first query
		// result.
		rootList.setEmptyView(root.findViewById(R.id.contactEmptyView));
		sipAdapter = new SipListAdapter(k());
		((ListView) root.findViewById(R.id.sipList)).setAdapter(sipAdapter);

		return root;

	}

	@Override
	public void u() {
		super.u();
		// Unlike the other screens here, requests go through k().f() rather than s().
		k().f().a(0, null, this);
	}

	@Override
	public void v() {
		super.v();
		k().f().a(0);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView,
							View view, int pos, long itemId) {
		DoorbellTable.DoorbellEntry entry = (DoorbellTable.DoorbellEntry) view.getTag();
	}

	@Override
	public j<Cursor> a(int id, Bundle args) {
		// The same doorbell loader is returned for any id.
		return DoorbellTable.createLoader(k());
	}

	@Override
	public void a(j<Cursor> loader, Cursor data) {
		// Each result goes straight to the adapter through b; the cursor is not read here.
		sipAdapter.b(data);
	}

	@Override
	public void a(j<Cursor> loader) {
	}
}
