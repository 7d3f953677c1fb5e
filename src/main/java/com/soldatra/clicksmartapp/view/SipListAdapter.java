/*
 * Shows each DoorbellTable entry's name as a list row drawn from a cursor. The three-argument a
 * method inflates the row from one of two layouts, chosen by the enableWhite preference, and the
 * other a method fills the name and stores the parsed entry on the row. The preference is read
 * once in the constructor.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.provider.DoorbellTable;
import com.soldatra.clicksmartapp.provider.DoorbellTable.DoorbellEntry;

public class SipListAdapter extends g {

    private LayoutInflater inflater;

    public SipListAdapter(Context ctx) {

        super(ctx, null, false);
        // Read once here, so a later change to the preference only takes effect in a new adapter.
        isWhiteTheme = PrefsStore.INSTANCE.getBoolean(ctx.getString(R.string.enableWhite));
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * Java runs field initializers before the rest of the constructor body, so this false is set
     * first and then replaced by the assignment in the constructor.
     */
    private boolean isWhiteTheme = false;

    @Override
    public void a(View view, Context context, Cursor cursor) {

        DoorbellEntry cursorvalue = DoorbellTable.fromCursor(cursor);
        ((TextView) view.findViewById(R.id.sipText)).setText(cursorvalue.name);

        // Lets code holding the row view get the DoorbellEntry back with getTag.
        view.setTag(cursorvalue);
    }

    @Override
    public View a(Context context, Cursor cursor, ViewGroup viewGroup) {

        return inflater.inflate(isWhiteTheme ? R.layout.white_item_sip_list_main : R.layout.item_sip_list_main, viewGroup, false);
    }
}
