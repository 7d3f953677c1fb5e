// Stand-in for android.support.v4.app.ActivityCompat under its ProGuard name (android.support.v4.b.a_2): the runtime
// permission calls, handed on to the platform.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class a_2 {
    /** requestPermissions(Activity,String[],int) */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** checkSelfPermission(Context,String) */
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
