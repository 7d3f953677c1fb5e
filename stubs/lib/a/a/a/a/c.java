// Stand-in for Fabric's io.fabric.sdk.android.Fabric (ProGuard name a.a.a.a.c): with(Context, Kit...) only logs the kits.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {

    private static c instance;

    /** with(context, kits) */
    public static synchronized c a(Context context, Object... kits) {
        if (instance == null) {
            instance = new c();
            for (Object kit : kits)
                Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " started");
        }
        return instance;
    }
}
