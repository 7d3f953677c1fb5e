// Stand-in for android.support.v4.content.Loader: the real name over the obfuscated base
// android.support.v4.content.j, which does the work.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> extends j<D> {
    public Loader(Context context) {
        super(context);
    }
}
