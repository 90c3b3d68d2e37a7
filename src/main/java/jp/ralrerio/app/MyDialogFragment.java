/*
 * Builds alert dialogs whose content survives fragment recreation: the nested Builder collects
 * texts, resource ids, list items and a caller Bundle, and create() flattens them into the
 * fragment's argument Bundle under fixed string keys. onCreateDialog reads those keys back into an
 * AlertDialog, so the key names written in create() and read there must stay in step. Every button
 * tap, list tap and multi-choice toggle, plus cancellation, is reported to one
 * DialogFragmentCallback together with the fragment tag and the caller's params Bundle. Both show
 * overloads catch IllegalStateException, so a show attempted at a bad moment is logged instead of
 * crashing.
 */
package jp.ralrerio.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.util.Log;

public final class MyDialogFragment extends DialogFragment {
    /**
     * Set by setCallback, either directly or from Builder.create. It is not stored in the
     * arguments, so after the system recreates the fragment it is null and onCreateDialog falls
     * back to the activity or to a no-op.
     */
    private DialogFragmentCallback mCallback;

    /**
     * Each text setting has a String form and a resource-id form. A value of -1 in an id field
     * means unset, and create() prefers the id whenever both forms are set.
     */
    public static class Builder {
        private int mIcon = -1;
        private String mTitle;
        private int mTitleId = -1;
        private String mMessage;
        private int mMessageId = -1;
        private String mPositiveText;
        private int mPositiveTextId = -1;
        private String mNegativeText;
        private int mNegativeTextId = -1;
        private String mNeutralText;
        private int mNeutralTextId = -1;

        private String[] mItems;
        private int mItemsId = -1;

        private boolean[] mCheckedItems;
        /**
         * Boxed so that null can mean no single-choice list; create() writes checked_item only
         * when it is non-null.
         */
        private Integer mCheckedItem;

        private boolean mCancelable = true;
        private int mRequestCode;

        private DialogFragmentCallback mCallback;

        private Bundle mParams;

        public Builder setIcon(int icon) {
            mIcon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessageId = messageId;
            return this;
        }

        public Builder setPositiveText(String text) {
            mPositiveText = text;
            return this;
        }

        public Builder setPositiveText(int textId) {
            mPositiveTextId = textId;
            return this;
        }

        public Builder setNegativeText(String text) {
            mNegativeText = text;
            return this;
        }

        public Builder setNegativeText(int textId) {
            mNegativeTextId = textId;
            return this;
        }

        public Builder setNeutralText(String text) {
            mNeutralText = text;
            return this;
        }

        public Builder setNeutralText(int textId) {
            mNeutralTextId = textId;
            return this;
        }

        public Builder setItems(String[] items) {
            mItems = items;
            return this;
        }

        public Builder setItems(int itemsId) {
            mItemsId = itemsId;
            return this;
        }

        /**
         * checkedItem is the index preselected in the list. Taps go through the same click
         * listener as the buttons, so the callback's which is the item index.
         */
        public Builder setSingleChoiceItems(String[] items, int checkedItem) {
            mItems = items;
            mCheckedItem = checkedItem;
            return this;
        }

        /**
         * checkedItems should line up with items by index. In onCreateDialog multi-choice takes
         * priority over single choice if both were set.
         */
        public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
            mItems = items;
            mCheckedItems = checkedItems;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setParams(Bundle bundle) {
            // Shallow-copies the caller's Bundle, so later puts or removes on the caller's Bundle
            // don't change what callbacks receive.
            mParams = new Bundle(bundle);
            return this;
        }

        public Builder setCallback(DialogFragmentCallback callback) {
            this.mCallback = callback;
            return this;
        }

        public MyDialogFragment create() {
            MyDialogFragment fragment = new MyDialogFragment();
            if (mCallback != null)
                fragment.setCallback(mCallback);

            Bundle bundle = new Bundle();
            // Example: calling both setTitle("A") and setTitle(someResId) stores only title_id,
            // and onCreateDialog uses the resource.
            if (mIcon != -1)
                bundle.putInt("icon", mIcon);
            if (mTitleId != -1)
                bundle.putInt("title_id", mTitleId);
            else if (mTitle != null)
                bundle.putString("title", mTitle);

            if (mMessageId != -1)
                bundle.putInt("message_id", mMessageId);
            else if (mMessage != null)
                bundle.putString("message", mMessage);

            // Buttons use TextUtils.isEmpty, so an empty label adds no button at all. Title and
            // message differ: an empty non-null string is still stored for them.
            if (mPositiveTextId != -1)
                bundle.putInt("positive_text_id", mPositiveTextId);
            else if (!TextUtils.isEmpty(mPositiveText))
                bundle.putString("positive_text", mPositiveText);
            if (mNegativeTextId != -1)
                bundle.putInt("negative_text_id", mNegativeTextId);
            else if (!TextUtils.isEmpty(mNegativeText))
                bundle.putString("negative_text", mNegativeText);
            if (mNeutralTextId != -1)
                bundle.putInt("neutral_text_id", mNeutralTextId);
            else if (!TextUtils.isEmpty(mNeutralText))
                bundle.putString("neutral_text", mNeutralText);

            if (mItemsId != -1)
                bundle.putInt("items_id", mItemsId);
            else if (mItems != null)
                bundle.putStringArray("items", mItems);

            // Choice lists in onCreateDialog read only the items String array and never items_id,
            // so single- and multi-choice lists need setSingleChoiceItems or setMultiChoiceItems
            // with a String array.
            if (mCheckedItem != null)
                bundle.putInt("checked_item", mCheckedItem);
            if (mCheckedItems != null)
                bundle.putBooleanArray("checked_items", mCheckedItems);

            if (mParams != null)
                bundle.putBundle("params", mParams);

            // Cancelable is applied to the fragment itself, which DialogFragment saves on its own,
            // so it is not put in the Bundle.
            fragment.setCancelable(mCancelable);
            fragment.setArguments(bundle);
            return fragment;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Resolution order is the explicit callback, then the host activity if it implements the
        // interface, then an empty implementation, so the later calls never hit a null callback.
        if (mCallback == null) {
            if (getActivity() instanceof DialogFragmentCallback)
                mCallback = (DialogFragmentCallback) getActivity();
            else
                mCallback = new DialogFragmentCallback() {
                    @Override
                    public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {

                    }

                    @Override
                    public void onDialogCancelled(String tag, Bundle params) {

                    }
                };
        }

        // params is read from the arguments at click time and is null if the Builder was given no
        // params.
        DialogInterface.OnMultiChoiceClickListener multiChoiceListener = (dialog, which, isChecked) -> mCallback
                .onDialogClicked(getTag(), getArguments().getBundle("params"), which, isChecked);

        DialogInterface.OnClickListener clickListener = (dialog, which) -> mCallback
                .onDialogClicked(getTag(), getArguments().getBundle("params"), which, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RalrerioDialogStyle);

        Bundle arguments = getArguments();
        if (arguments.containsKey("icon"))
            builder.setIcon(arguments.getInt("icon"));

        if (arguments.containsKey("title_id"))
            builder.setTitle(arguments.getInt("title_id"));
        else if (arguments.containsKey("title"))
            builder.setTitle(arguments.getString("title"));

        if (arguments.containsKey("message_id"))
            builder.setMessage(arguments.getInt("message_id"));
        else if (arguments.containsKey("message"))
            builder.setMessage(arguments.getString("message"));

        // For buttons, the callback's which is the AlertDialog button constant (BUTTON_POSITIVE is
        // -1), so it never collides with item indexes, which start at 0.
        if (arguments.containsKey("positive_text_id"))
            builder.setPositiveButton(arguments.getInt("positive_text_id"), clickListener);
        else if (arguments.containsKey("positive_text"))
            builder.setPositiveButton(arguments.getString("positive_text"), clickListener);
        if (arguments.containsKey("negative_text_id"))
            builder.setNegativeButton(arguments.getInt("negative_text_id"), clickListener);
        else if (arguments.containsKey("negative_text"))
            builder.setNegativeButton(arguments.getString("negative_text"), clickListener);
        if (arguments.containsKey("neutral_text_id"))
            builder.setNeutralButton(arguments.getInt("neutral_text_id"), clickListener);
        else if (arguments.containsKey("neutral_text"))
            builder.setNeutralButton(arguments.getString("neutral_text"), clickListener);

        // Order matters: multi-choice wins over single choice, which wins over a plain list; for a
        // plain list a resource id wins over a String array.
        if (arguments.containsKey("checked_items"))
            builder.setMultiChoiceItems(arguments.getStringArray("items"), arguments.getBooleanArray("checked_items"), multiChoiceListener);
        else if (arguments.containsKey("checked_item"))
            builder.setSingleChoiceItems(arguments.getStringArray("items"), arguments.getInt("checked_item"), clickListener);
        else if (arguments.containsKey("items_id"))
            builder.setItems(arguments.getInt("items_id"), clickListener);
        else if (arguments.containsKey("items"))
            builder.setItems(arguments.getStringArray("items"), clickListener);

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on back press or outside touch while the dialog is cancelable; button clicks
        // dismiss the dialog without passing through here.
        mCallback.onDialogCancelled(getTag(), getArguments().getBundle("params"));
    }

    /**
     * Returns -1 instead of a back-stack id when the transaction cannot be committed, for example
     * after the host has saved its state.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try {
            return super.show(transaction, tag);
        } catch (IllegalStateException e) {
            Log.stackTrace(e);
            return -1;
        }
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.stackTrace(e);
        }
    }


    /**
     * Must be called before onCreateDialog to take precedence over the activity fallback.
     */
    public void setCallback(DialogFragmentCallback callback) {
        mCallback = callback;
    }


    public interface DialogFragmentCallback {
        void onDialogClicked(String tag, Bundle params, int which, boolean isChecked);

        void onDialogCancelled(String tag, Bundle params);
    }
}
