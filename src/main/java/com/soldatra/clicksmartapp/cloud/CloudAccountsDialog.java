/*
 * Lists the stored cloud accounts in a dialog and reports the user's pick to an ActionDispatcher
 * when the dialog is dismissed. The a(Bundle) override reads the enableWhite preference, which
 * then sets the dialog style and the layouts. u() reloads the list from
 * CloudAccountTable.getAllAccounts, and each row view carries its Record as a tag. Picking a row
 * stores that Record and calls a(). onDismiss then dispatches ActionField.cloudAccount with the
 * stored Record, which stays null if no row was picked.
 */
package com.soldatra.clicksmartapp.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;

import java.util.ArrayList;
import java.util.List;

public class CloudAccountsDialog extends l implements View.OnClickListener, AdapterView.OnItemClickListener {

    private List<Record> accounts = new ArrayList<Record>();

    private Dialog dialog;
    /**
     * Optional; when it is null, the pick is dropped on dismiss.
     */
    private ActionDispatcher listener;
    private AccountDialogAdapter adapter;
    private TextView titleText;
    private ListView listView;
    /**
     * Null until a row is picked, and passed to the listener unchanged on dismiss.
     */
    private Record selectedAccount;
    private boolean whiteTheme = false;

    public void setListener(ActionDispatcher listener) {
        this.listener = listener;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));

    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        // Outside touches and cancel both close the dialog, and setOnDismissListener(this) routes
        // each close to onDismiss. Only the dark theme gets an explicit opaque black window
        // background.
        dialog = new Dialog(k(), whiteTheme?R.style.WhiteDialogTheme:R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!whiteTheme) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        }
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(whiteTheme?R.layout.white_activity_cloud_settings:R.layout.activity_cloud_settings, container, false);

        // The adapter reads the shared accounts list, so it shows whatever u() last loaded. Until
        // the list is filled, the ListView shows cameraEmptyView instead.
        adapter = new CloudAccountsDialog.AccountDialogAdapter(k());
        titleText = (TextView) mainLayout.findViewById(R.id.cloudTxt);
        listView = (ListView) mainLayout.findViewById(android.R.id.list);
        listView.setEmptyView(mainLayout.findViewById(R.id.cameraEmptyView));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // drop the last character of the layout's title
        titleText.setText(titleText.getText().toString().substring(0, titleText.getText().toString().length() - 1));

        setupControlBox(mainLayout, R.string.back);

        if (Application.isTablet()) {

            Application.fitViewWidth(mainLayout, R.id.mainLayout);

        }

        return mainLayout;
    }

    @Override
    public void u() {
        super.u();

        // Each run replaces the list with a fresh read, and notifyDataSetChanged makes the adapter
        // redraw from the new list.
        accounts = CloudAccountTable.getAllAccounts();

        if (adapter == null) {

            adapter = new CloudAccountsDialog.AccountDialogAdapter(k());

        }

        adapter.notifyDataSetChanged();

    }

    @Override
    public void v() {
        super.v();

    }

    public class AccountDialogAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick reads the Record from the row tag instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused. Each call resets the text, the container visibility
            // and the tag, so nothing from the previous account carries over.
            if (convertView == null) {

                convertView = inflater.inflate(whiteTheme?R.layout.white_item_elan:R.layout.item_elan, parent, false);

            }

            Record acc = accounts.get(position);

            ((TextView) convertView.findViewById(R.id.elan_text)).setText(TextFormatter.styleBetween(
                    "##" + acc.name + "##" + "\n" + acc.description, "##", new RelativeSizeSpan(1.5f)));

            // Hides the container area, which the accounts settings screen uses as its selection
            // click target, so rows here respond only to item clicks.
            convertView.findViewById(R.id.container).setVisibility(View.GONE);
            convertView.setTag(acc);

            return convertView;

        }

        public AccountDialogAdapter(Context context) {

            super();
            inflater = LayoutInflater.from(context);

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows without a Record tag are skipped; getView tags every row, so each pick is stored
        // before a() runs.
        if (view.getTag() instanceof Record) {

            selectedAccount = (Record) view.getTag();
            a();

        }

    }


    private void setupControlBox(View mainLayout, int titleString) {

        ((TextView) mainLayout.findViewById(R.id.controlBoxLeftText)).setText(a(titleString));
        ((ImageView) mainLayout.findViewById(R.id.controlBoxLeftImage)).setImageResource(whiteTheme?R.drawable.w_nastaveni_sipka_zabalena:R.drawable.back_btn);
        mainLayout.findViewById(R.id.controlBoxLeft).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.controlBoxLeft:
                // Dismissing goes through onDismiss, so the listener still runs, with null if no
                // row was picked.
                dialog.dismiss();
                break;

            default:
                break;

        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.dispatch(ActionDispatcher.ActionField.cloudAccount, selectedAccount);
        }

        super.onDismiss(dialog);
    }


}
