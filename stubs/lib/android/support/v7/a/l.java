// Stand-in for android.support.v7.app.AppCompatDialog under its ProGuard name (android.support.v7.a.l): a platform
// Dialog.
package android.support.v7.a;

import android.app.Dialog;
import android.content.Context;

public class l extends Dialog {
    public l(Context context) {
        super(context);
    }

    public l(Context context, int theme) {
        super(context, theme);
    }
}
