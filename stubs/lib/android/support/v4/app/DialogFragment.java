// Stand-in for android.support.v4.app.DialogFragment: the real name over the obfuscated base
// android.support.v4.b.l, which does the work; the real-named callbacks come with l from Fragment.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.l;

public class DialogFragment extends l {
    public Dialog onCreateDialog(Bundle savedInstanceState) { return super.c(savedInstanceState); }

    @Override
    public Dialog c(Bundle savedInstanceState) { return onCreateDialog(savedInstanceState); }

    public Dialog getDialog() { return c(); }
    public int getTheme() { return d(); }
    public void dismiss() { b(); }
}
