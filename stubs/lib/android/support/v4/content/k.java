// Stand-in for android.support.v4.content.LocalBroadcastManager under its ProGuard name
// (android.support.v4.content.k): delivers broadcasts inside the process to the receivers registered here, on the
// main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;

public class k {
    private static final class Entry {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Entry(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static LocalBroadcastManager sInstance;

    final Context mAppContext;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    final ArrayList<Entry> mReceivers = new ArrayList<>();

    k(Context appContext) {
        mAppContext = appContext;
    }

    /** getInstance(Context) */
    public static LocalBroadcastManager a(Context context) {
        synchronized (k.class) {
            Context app = context.getApplicationContext();
            // The library keeps the first instance for the whole process, but this stub builds a
            // new one, with an empty receiver list, whenever the application context differs.
            if (sInstance == null || sInstance.mAppContext != app) sInstance = new LocalBroadcastManager(app);
            return sInstance;
        }
    }

    /** registerReceiver(BroadcastReceiver,IntentFilter) */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new Entry(receiver, filter));
        }
    }

    /** unregisterReceiver(BroadcastReceiver) */
    public void a(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            mReceivers.removeIf(e -> e.receiver == receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        final ArrayList<Entry> targets = new ArrayList<>();
        synchronized (mReceivers) {
            for (Entry e : mReceivers) {
                if (e.filter.match(mAppContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    targets.add(e);
                }
            }
        }
        if (targets.isEmpty()) return false;
        mHandler.post(() -> {
            for (Entry e : targets) {
                boolean registered;
                synchronized (mReceivers) {
                    registered = mReceivers.contains(e);
                }
                if (registered) e.receiver.onReceive(mAppContext, intent);
            }
        });
        return true;
    }
}
