// Stand-in for android.support.v7.app.AlertDialog and its Builder: the real names over the obfuscated
// android.support.v7.a.c and c.a_2, which do the work.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.a.c;

public class AlertDialog extends c {
    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder extends c.a_2<Builder> {
        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int theme) {
            super(context, theme);
        }
    }
}
