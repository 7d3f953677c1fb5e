// Stand-in for android.support.v4.content.LocalBroadcastManager: the real name over the obfuscated base
// android.support.v4.content.k, which does the work.
package android.support.v4.content;

import android.content.Context;

public class LocalBroadcastManager extends k {
    LocalBroadcastManager(Context appContext) {
        super(appContext);
    }

    public static LocalBroadcastManager getInstance(Context context) { return a(context); }
}
