package com.soldatra.clicksmartapp.network;

import android.app.IntentService;
import android.content.Intent;

/**
 * Energy meter (RFPM) polling started by the energy page. The meter protocol is not part of this
 * code, so getAll asks RequestService for the eLAN's energy metering.
 */
public class ImmCommunication extends IntentService {

    public enum CommType {getAll}

    public ImmCommunication() {
        super("ImmCommunication");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getSerializableExtra("IMM_COMM_TYPE") == CommType.getAll) {
            startService(new Intent(this, RequestService.class)
                    .putExtra("requestType", RequestService.RequestType.energy));
        }
    }
}
