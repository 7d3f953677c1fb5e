// Stand-in for android.support.v4.app.DialogFragment under its ProGuard name (android.support.v4.b.l): a fragment
// that, when added without a container, shows its content in a platform Dialog made by c(Bundle) (onCreateDialog),
// shows it while started and is removed from its manager when the dialog is dismissed.
package android.support.v4.b;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends m implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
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
        if (mManager != null) mManager.a().a(this).c();
    }

    @Override
    public void onCancel(DialogInterface dialog) {}

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!mViewDestroyed) dismissInternal();
    }

    boolean showsDialog() { return mContainerId == 0 && mContainer == null; }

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
        super.dispatchStart();
        if (mDialog != null) mDialog.show();
    }

    @Override
    protected void dispatchStop() {
        super.dispatchStop();
        if (mDialog != null) mDialog.hide();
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
