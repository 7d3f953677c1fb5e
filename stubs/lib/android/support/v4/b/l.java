// Stand-in for android.support.v4.app.DialogFragment under its ProGuard name (android.support.v4.b.l): a fragment
// that, when added without a container, shows its content in a platform Dialog made by c(Bundle) (onCreateDialog),
// shows it while started and is removed from its manager when the dialog is dismissed. It extends the real-named
// Fragment, so the manager's lifecycle also reaches the real-named callbacks.
package android.support.v4.b;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    Dialog mDialog;
    boolean mDismissed = true;
    boolean mViewDestroyed;

    /** onCreateDialog(Bundle) */
    public Dialog c(Bundle savedInstanceState) {
        return new Dialog(k(), d());
    }

    /** getTheme() */
    public int d() { return 0; }

    /** getDialog() */
    public Dialog c() { return mDialog; }

    /** show(FragmentManager,String) */
    public void a(r manager, String tag) {
        mDismissed = false;
        manager.a().a(this, tag).b();
    }

    public void show(r manager, String tag) { a(manager, tag); }

    /** dismiss() */
    public void b() { dismissInternal(); }

    /** dismissAllowingStateLoss() */
    public void a() { dismissInternal(); }

    void dismissInternal() {
        if (mDismissed) return;
        mDismissed = true;
        if (mDialog != null) mDialog.dismiss();
        mViewDestroyed = true;
        if (((m) this).mManager != null) ((m) this).mManager.a().a(this).c(); // via m: its package fields skip Fragment
    }

    @Override
    public void onCancel(DialogInterface dialog) {}

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!mViewDestroyed) dismissInternal();
    }

    boolean showsDialog() { return ((m) this).mContainerId == 0 && ((m) this).mContainer == null; }

    @Override
    protected View dispatchCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        if (!showsDialog()) return super.dispatchCreateView(inflater, container, state);
        mViewDestroyed = false;
        mDismissed = false;
        mDialog = c(state);
        View view = super.dispatchCreateView(LayoutInflater.from(mDialog.getContext()), null, state);
        if (view != null) mDialog.setContentView(view);
        mDialog.setOnCancelListener(this);
        mDialog.setOnDismissListener(this);
        return view;
    }

    @Override
    protected void dispatchStart() {
        if (mDialog != null) mDialog.show(); // before the callbacks: onStart() runs with the dialog showing
        super.dispatchStart();
    }

    @Override
    protected void dispatchStop() {
        if (mDialog != null) mDialog.hide();
        super.dispatchStop();
    }

    @Override
    protected void dispatchDestroy() {
        if (mDialog != null) {
            mViewDestroyed = true;
            mDialog.dismiss();
            mDialog = null;
        }
        super.dispatchDestroy();
    }
}
