/*
 * Chooses the child of fragHelperContent from the number of rooms returned by
 * RoomContract.getNonIrRoomsLoader: RoomsFragment when there is more than one, FragDevices
 * otherwise. u starts the load through loadDevices, and each load result re-checks the current
 * child, so the choice follows changes in the count.
 */
package com.soldatra.clicksmartapp.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.x;
import android.support.v4.b.z;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.provider.RoomContract;

public class HelperFragment  extends android.support.v4.b.m implements z.a_2<Cursor>{
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_helper, container, false);
	}

	@Override
	public void u() {
		super.u();
		
		loadDevices();
	}
	
	@Override
	public void v() {
		super.v();

		s().a(0);
	}
	
	/**
	 * Can be called again to re-run the room query; results arrive in the a(loader, cursor)
	 * callback below.
	 */
	public void loadDevices(){
		s().a(0, null, this);
	}

	@Override
	public android.support.v4.content.j<Cursor> a(int id, Bundle args) {
		return RoomContract.getNonIrRoomsLoader(k());
	}

	@Override
	public void a(android.support.v4.content.j<Cursor> loader, Cursor c) {
        final int count = c.getCount();
        final android.support.v4.b.m f = n().a(R.id.fragHelperContent);

        // Only a missing or mismatched fragment is replaced, so reloads keep the current one.
        // Count 0 or 1 picks FragDevices, so an existing RoomsFragment is replaced when the count
        // drops to 1 or 0.
        final boolean replaceFragment = f == null ||
                f instanceof RoomsFragment && count <= 1 ||
                f instanceof FragDevices && count > 1;

        if (replaceFragment){
            x ft = n().a();
            ft.b(R.id.fragHelperContent, count > 1 ? new RoomsFragment() : new FragDevices());
            ft.c();
        }
	}

	@Override
	public void a(android.support.v4.content.j<Cursor> loader) {
	}

}
