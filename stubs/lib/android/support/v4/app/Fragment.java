// Stand-in for android.support.v4.app.Fragment: the real name over the obfuscated base android.support.v4.b.m, which
// does the work; the manager's lifecycle reaches both the obfuscated and the real-named callbacks.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends m {
    public static m instantiate(Context context, String name, Bundle args) { return a(context, name, args); }

    public void onAttach(Activity activity) {}
    public void onCreate(Bundle savedInstanceState) {}
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroyView() {}
    public void onDestroy() {}

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void dispatchAttach(Activity activity) { super.dispatchAttach(activity); onAttach(activity); }
    @Override
    protected void dispatchCreate(Bundle state) { super.dispatchCreate(state); onCreate(state); }
    @Override
    protected void dispatchStart() { super.dispatchStart(); onStart(); }
    @Override
    protected void dispatchResume() { super.dispatchResume(); onResume(); }
    @Override
    protected void dispatchPause() { super.dispatchPause(); onPause(); }
    @Override
    protected void dispatchStop() { super.dispatchStop(); onStop(); }
    /**
     * Here onDestroyView runs only on destroy, right before onDestroy; the support library calls
     * it earlier, when the view is torn down, apart from onDestroy.
     */
    @Override
    protected void dispatchDestroy() { super.dispatchDestroy(); onDestroyView(); onDestroy(); }
}
