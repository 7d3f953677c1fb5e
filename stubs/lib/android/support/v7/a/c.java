// Stand-in for android.support.v7.app.AlertDialog under its ProGuard name (android.support.v7.a.c), with its Builder
// as c.a_2: a platform AlertDialog made with the builder's title, message, view, list and buttons.
package android.support.v7.a;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class c extends android.app.AlertDialog {
    ListView mListView;

    protected c(Context context, int theme) {
        super(context, theme);
    }

    /** getListView() */
    public ListView a() { return getListView(); }

    @Override
    public ListView getListView() { return mListView != null ? mListView : super.getListView(); }

    /** AlertDialog.Builder; B is the builder's own type so that chains keep it. */
    @SuppressWarnings("unchecked")
    public static class a_2<B extends a_2<B>> {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle, mMessage;
        private View mView;
        private ListAdapter mAdapter;
        private DialogInterface.OnClickListener mItemListener;
        private final CharSequence[] mButtonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
        private boolean mCancelable = true;
        private DialogInterface.OnCancelListener mOnCancel;

        public a_2(Context context) {
            this(context, 0);
        }

        public a_2(Context context, int theme) {
            mContext = context;
            mTheme = theme;
        }

        private B button(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            mButtonTexts[which] = text;
            mButtonListeners[which] = listener;
            return (B) this;
        }

        public B a(CharSequence title) { mTitle = title; return (B) this; }
        public B a(int titleId) { return a(mContext.getText(titleId)); }
        public B b(CharSequence message) { mMessage = message; return (B) this; }
        public B b(int messageId) { return b(mContext.getText(messageId)); }
        public B b(View view) { mView = view; return (B) this; }
        public B a(boolean cancelable) { mCancelable = cancelable; return (B) this; }
        public B a(DialogInterface.OnCancelListener listener) { mOnCancel = listener; return (B) this; }
        public B a(CharSequence text, DialogInterface.OnClickListener l) { return button(0, text, l); }
        public B a(int textId, DialogInterface.OnClickListener l) { return button(0, mContext.getText(textId), l); }
        public B b(CharSequence text, DialogInterface.OnClickListener l) { return button(1, text, l); }
        public B b(int textId, DialogInterface.OnClickListener l) { return button(1, mContext.getText(textId), l); }
        public B c(CharSequence text, DialogInterface.OnClickListener l) { return button(2, text, l); }

        public B a(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mItemListener = listener;
            return (B) this;
        }

        public B a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            // Rows use the platform simple_list_item_1 layout here, where the library's
            // AlertDialog takes its list item layout from the dialog theme.
            return a(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, items), listener);
        }

        /** create() */
        public AlertDialog b() {
            final AlertDialog dialog = new AlertDialog(mContext, mTheme);
            if (mTitle != null) dialog.setTitle(mTitle);
            if (mMessage != null) dialog.setMessage(mMessage);
            // A custom view set on the builder makes this stub drop the list adapter, where the
            // library's AlertDialog can show a custom view and a list together.
            if (mView != null) {
                dialog.setView(mView);
            } else if (mAdapter != null) {
                ListView list = new ListView(dialog.getContext());
                list.setAdapter(mAdapter);
                final DialogInterface.OnClickListener itemListener = mItemListener;
                list.setOnItemClickListener((parent, view, position, id) -> {
                    if (itemListener != null) itemListener.onClick(dialog, position);
                    dialog.dismiss();
                });
                ((c) dialog).mListView = list;
                dialog.setView(list);
            }
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int k = 0; k < 3; k++) {
                if (mButtonTexts[k] != null) dialog.setButton(which[k], mButtonTexts[k], mButtonListeners[k]);
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(mOnCancel);
            return dialog;
        }

        /** show() */
        public AlertDialog c() {
            AlertDialog dialog = b();
            dialog.show();
            return dialog;
        }

        public AlertDialog create() { return b(); }
        public AlertDialog show() { return c(); }
        public B setTitle(CharSequence title) { return a(title); }
        public B setTitle(int titleId) { return a(titleId); }
        public B setMessage(CharSequence message) { return b(message); }
        public B setMessage(int messageId) { return b(messageId); }
        public B setView(View view) { return b(view); }
        public B setCancelable(boolean cancelable) { return a(cancelable); }
        public B setAdapter(ListAdapter adapter, DialogInterface.OnClickListener l) { return a(adapter, l); }
        public B setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { return a(text, l); }
        public B setPositiveButton(int textId, DialogInterface.OnClickListener l) { return a(textId, l); }
        public B setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { return b(text, l); }
        public B setNegativeButton(int textId, DialogInterface.OnClickListener l) { return b(textId, l); }
    }
}
