/*
 * Shows an AlertDialog whose icon, title, message, buttons and list come entirely from keys in the
 * fragment's argument Bundle, and reports clicks and cancellation to a DialogFragmentCallback.
 * Builder.create writes those keys, preferring a resource id over a string for each text.
 * onCreateDialog reads back the same key names with the same precedence, so the two must be
 * changed together. The callback is chosen once per instance: one given through setCallback, else
 * the target fragment, else the host activity, else one that does nothing. Both show overloads log
 * and swallow IllegalStateException instead of propagating it.
 */
package jp.ralrerio.pairing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.util.Log;

public final class MyDialogFragment extends DialogFragment {

    /**
     * Receiver for clicks and cancels. It lives only in this instance and not in the arguments, so
     * a fragment recreated by the system starts with it null, and onCreateDialog resolves it again
     * from the target fragment or activity.
     */
    private DialogFragmentCallback mCallback;

    /**
     * <p>ボタンをクリックしたときに呼び出されるインターフェース</p>
     */
    public static interface DialogFragmentCallback {

        /**
         * <p>任意のボタンまたは項目を押下したときに呼び出される</p>
         *
         * @param fragmentTag 表示されたダイアログ画面の固有ID
         * @param params      ダイアログ画面のパラメータ
         * @param which       押された項目またはボタンのID<br>
         *                    {@link DialogInterface#BUTTON_POSITIVE} / {@link DialogInterface#BUTTON_NEGATIVE} / {@link DialogInterface#BUTTON_NEUTRAL}
         * @param isChecked   チェックボックスの項目の場合、チェック状態。それ以外は false
         */
        void onDialogClicked(final String fragmentTag, final Bundle params, int which, boolean isChecked);

        /**
         * <p>ダイアログがキャンセルされたときに呼び出される</p>
         *
         * @param fragmentTag 表示されたダイアログ画面の固有ID
         * @param params      ダイアログ画面のパラメータ
         */
        void onDialogCancelled(final String fragmentTag, final Bundle params);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Resolved only when setCallback has not supplied one. A target fragment that implements
        // the interface wins over the activity, so a dialog opened from such a fragment reports to
        // that fragment even if the activity also implements the interface.
        if (mCallback == null) {
            if (getTargetFragment() != null && getTargetFragment() instanceof DialogFragmentCallback) {
                mCallback = (DialogFragmentCallback) getTargetFragment();
            } else if (getActivity() instanceof DialogFragmentCallback) {
                mCallback = (DialogFragmentCallback) getActivity();
            } else {
                // Fallback that ignores every event, so the listeners and onCancel can call
                // mCallback without null checks.
                mCallback = new DialogFragmentCallback() {
                    public void onDialogCancelled(final String fragmentTag, final Bundle params) {
                        return;
                    }

                    public void onDialogClicked(final String fragmentTag, final Bundle params, int which, boolean isChecked) {
                        return;
                    }
                };
            }
        }

        final DialogInterface.OnMultiChoiceClickListener multiChoiceListener =
                new DialogInterface.OnMultiChoiceClickListener() {
                    // Used only for multi-choice lists: which is the tapped item's position and
                    // isChecked its new checked state.
                    public void onClick(
                            DialogInterface dialog, int which, boolean isChecked) {
                        mCallback.onDialogClicked(getTag(), getArguments().getBundle("params"), which, isChecked);
                    }
                };

        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    // Shared by the three buttons and by plain or single-choice list items. For a
                    // button, which is one of the negative DialogInterface.BUTTON_* constants; for
                    // an item it is the position, 0 or more, so a receiver tells the two apart by
                    // sign. isChecked is always false here.
                    public void onClick(DialogInterface dialog, int which) {
                        // getBundle returns null when the Builder was given no params, so
                        // receivers must accept a null params argument.
                        mCallback.onDialogClicked(getTag(), getArguments().getBundle("params"), which, false);
                    }
                };

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.RalrerioDialogStyle);
        // Arguments must be set, as Builder.create always does; a fragment made without them fails
        // at the first containsKey call.
        final Bundle args = getArguments();

        // Builder.create leaves this key out while the icon is -1, so an absent key means no icon.
        if (args.containsKey("icon")) {
            alertDialogBuilder.setIcon(args.getInt("icon"));
        }

        // Each text has an id key and a string key, and the id is tested first, matching create,
        // which never writes both. The message and the three buttons below follow the same rule.
        if (args.containsKey("title_id")) {
            alertDialogBuilder.setTitle(args.getInt("title_id"));
        } else if (args.containsKey("title")) {
            alertDialogBuilder.setTitle(args.getString("title"));
        }
        if (args.containsKey("message_id")) {
            alertDialogBuilder.setMessage(args.getInt("message_id"));
        } else if (args.containsKey("message")) {
            alertDialogBuilder.setMessage(args.getString("message"));
        }

        // A button is added only when one of its keys exists, so a dialog built without button
        // texts shows no buttons.
        if (args.containsKey("positive_text_id")) {
            alertDialogBuilder.setPositiveButton(args.getInt("positive_text_id"), clickListener);
        } else if (args.containsKey("positive_text")) {
            alertDialogBuilder.setPositiveButton(args.getString("positive_text"), clickListener);
        }
        if (args.containsKey("negative_text_id")) {
            alertDialogBuilder.setNegativeButton(args.getInt("negative_text_id"), clickListener);
        } else if (args.containsKey("negative_text")) {
            alertDialogBuilder.setNegativeButton(args.getString("negative_text"), clickListener);
        }
        if (args.containsKey("neutral_text_id")) {
            alertDialogBuilder.setNeutralButton(args.getInt("neutral_text_id"), clickListener);
        } else if (args.containsKey("neutral_text")) {
            alertDialogBuilder.setNeutralButton(args.getString("neutral_text"), clickListener);
        }

        // Only one list style is applied, tested in this order: multi-choice, single-choice, array
        // resource, string array. Both choice styles take their labels from the items string
        // array. Example: setSingleChoiceItems(new String[]{"A","B","C"}, 1) stores items and
        // checked_item 1, which gives a radio list with B selected.
        if (args.containsKey("checked_items")) {
            alertDialogBuilder.setMultiChoiceItems(args.getStringArray("items"), args.getBooleanArray("checked_items"), multiChoiceListener);
        } else if (args.containsKey("checked_item")) {
            alertDialogBuilder.setSingleChoiceItems(args.getStringArray("items"),
                    args.getInt("checked_item"), clickListener);
        } else if (args.containsKey("items_id")) {
            alertDialogBuilder.setItems(args.getInt("items_id"), clickListener);
        } else if (args.containsKey("items")) {
            alertDialogBuilder.setItems(args.getStringArray("items"), clickListener);
        }

        // Cancelability is not set on the dialog here; create applies it to the fragment through
        // setCancelable.
        return alertDialogBuilder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // DialogFragment calls this when the dialog is cancelled, not when a button dismisses it.
        // mCallback is already set by then because onCreateDialog runs before the dialog can
        // appear.
        mCallback.onDialogCancelled(getTag(), getArguments().getBundle("params"));
    }

    @Override
    public int show(final FragmentTransaction transaction, final String tag) {
        // -1 is returned when super.show threw, so the caller can tell that no transaction id was
        // obtained.
        int transactionId = -1;
        try {
            transactionId = super.show(transaction, tag);
        } catch (final IllegalStateException e) { // Fragmentの状態による例外発生の回避
            Log.stackTrace(e);
        }
        return transactionId;
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        // Same handling as the transaction overload, but with no return value the caller cannot
        // tell whether the dialog appeared.
        try {
            super.show(manager, tag);
        } catch (final IllegalStateException e) { // Fragmentの状態による例外発生の回避
            Log.stackTrace(e);
        }
    }

    /**
     * ダイアログのプロパティを設定するクラス
     */
    public static class Builder {
        /**
         * コールバック
         */
        private DialogFragmentCallback mCallback;

        /**
         * アイコン
         */
        private int mIcon = -1;

        /**
         * ダイアログのタイトル (Stringsの設定)
         */
        private String mTitle;

        /**
         * ダイアログのタイトル (リソースIDの設定)
         */
        private int mTitleId = -1;

        /**
         * ダイアログの中味 (Stringsの設定)
         */
        private String mMessage;

        /**
         * ダイアログの中味 (リソースIDの設定)
         */
        private int mMessageId = -1;

        /**
         * ダイアログに表示するテキスト (Strings)
         */
        private String mPositiveText, mNegativeText, mNeutralText;

        /**
         * ダイアログ画面に表示する項目の一覧
         */
        private String[] mItems;
        /**
         * アイテムを選択状態にして表示する (ラジオボタン用)
         */
        private Integer mCheckedItem;
        /**
         * アイテムを選択状態にして表示する (チェックボックス用)
         */
        private boolean[] mCheckedItems;

        /**
         * ユーザーからのキャンセルを許可するか
         */
        private boolean mCancelable = true;

        /**
         * ターゲットFragment
         */
        private Fragment mTargetFragment;
        /**
         * リクエストコード
         */
        private int mRequestCode;

        /**
         * ダイアログに任意のパラメータを設定するBundle
         */
        private Bundle mParams;

        /**
         * Stored as given; in create only -1, which is also the initial value, counts as unset.
         */
        public MyDialogFragment.Builder setIcon(int icon) {
            mIcon = icon;
            return this;
        }

        /**
         * If setTitle(int) is also called, the resource id wins in create whatever the call order.
         * A null title leaves the key out, but an empty string is still written.
         */
        public MyDialogFragment.Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public MyDialogFragment.Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        /**
         * Same rule as the title: an id set with setMessage(int) wins over this string.
         */
        public MyDialogFragment.Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public MyDialogFragment.Builder setMessage(int messageId) {
            mMessageId = messageId;
            return this;
        }

        /**
         * Unlike the title and message, an empty string counts as unset in create through
         * TextUtils.isEmpty, so setPositiveText("") adds no button.
         */
        public MyDialogFragment.Builder setPositiveText(String text) {
            mPositiveText = text;
            return this;
        }

        /**
         * Any id other than -1 wins over a string text set through the other overload.
         */
        public MyDialogFragment.Builder setPositiveText(int textId) {
            this.mPositiveTextId = textId;
            return this;
        }

        /**
         * Same empty-string rule as setPositiveText; this text labels the BUTTON_NEGATIVE button.
         */
        public MyDialogFragment.Builder setNegativeText(String text) {
            mNegativeText = text;
            return this;
        }

        public MyDialogFragment.Builder setNegativeText(int textId) {
            this.mNegativeTextId = textId;
            return this;
        }

        public MyDialogFragment.Builder setNeutralText(String text) {
            mNeutralText = text;
            return this;
        }

        public MyDialogFragment.Builder setNeutralText(int textId) {
            this.mNeutralTextId = textId;
            return this;
        }

        /**
         * Plain list; a tap is reported through onDialogClicked with which set to the item
         * position.
         */
        public MyDialogFragment.Builder setItems(String[] items) {
            this.mItems = items;
            return this;
        }

        /**
         * When an id is set, create writes items_id and leaves out the items array, even if an
         * array was also given.
         */
        public MyDialogFragment.Builder setItems(int itemsId) {
            this.mItemsId = itemsId;
            return this;
        }

        /**
         * Also replaces the labels set by setItems or setMultiChoiceItems. The index is an Integer
         * so that null, not 0, means unset; index 0 is a valid preselection.
         */
        public MyDialogFragment.Builder setSingleChoiceItems(String[] items, int checkedItem) {
            mItems = items;
            mCheckedItem = checkedItem;
            return this;
        }

        /**
         * If both choice styles were configured, onCreateDialog shows the multi-choice list
         * because checked_items is tested first. Each flag belongs to the label at the same
         * position.
         */
        public MyDialogFragment.Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
            mItems = items;
            mCheckedItems = checkedItems;
            return this;
        }

        /**
         * Applied to the fragment in create; when false, back presses and outside taps do not
         * cancel the dialog, so onCancel is not reached that way.
         */
        public MyDialogFragment.Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Keeps a copy made with the Bundle copy constructor, so later top-level changes to the
         * caller's bundle do not reach the dialog; the copy is passed back to every callback.
         */
        public MyDialogFragment.Builder setParams(Bundle params) {
            mParams = new Bundle(params);
            return this;
        }

        /**
         * onCreateDialog checks the target before the host activity and uses it only if it
         * implements DialogFragmentCallback. requestCode is only passed on to setTargetFragment.
         */
        public MyDialogFragment.Builder setTargetFragment(Fragment fragment, int requestCode) {
            mTargetFragment = fragment;
            mRequestCode = requestCode;
            return this;
        }

        /**
         * Takes precedence over the target fragment and activity, because onCreateDialog looks
         * those up only while mCallback is null.
         */
        public MyDialogFragment.Builder setCallback(DialogFragmentCallback callback) {
            mCallback = callback;
            return this;
        }

        /**
         * Turns the Builder fields into the argument keys that onCreateDialog reads. Unset values
         * are marked by -1 for ids and the icon, by null for strings, arrays and the Integer
         * index, and by the empty string as well for button texts. Example: setTitle("Hi")
         * followed by setTitle(R.string.x) writes only title_id, so the string title is dropped.
         */
        public MyDialogFragment create() {
            MyDialogFragment frag = new MyDialogFragment();
            if (mTargetFragment != null) {
                frag.setTargetFragment(mTargetFragment, mRequestCode);
            }
            if (mCallback != null) {
                frag.setCallback(mCallback);
            }
            // Everything the dialog shows goes into this Bundle, because the fragment keeps its
            // arguments when recreated, while the Builder fields are not kept.
            final Bundle args = new Bundle();
            if (mIcon != -1) {
                args.putInt("icon", mIcon);
            }
            if (mTitleId != -1) {
                args.putInt("title_id", mTitleId);
            } else if (mTitle != null) {
                args.putString("title", mTitle);
            }
            if (mMessageId != -1) {
                args.putInt("message_id", mMessageId);
            } else if (mMessage != null) {
                args.putString("message", mMessage);
            }
            if (mPositiveTextId != -1) {
                args.putInt("positive_text_id", mPositiveTextId);
            } else if (!TextUtils.isEmpty(mPositiveText)) {
                args.putString("positive_text", mPositiveText);
            }
            if (mNegativeTextId != -1) {
                args.putInt("negative_text_id", mNegativeTextId);
            } else if (!TextUtils.isEmpty(mNegativeText)) {
                args.putString("negative_text", mNegativeText);
            }
            if (mNeutralTextId != -1) {
                args.putInt("neutral_text_id", mNeutralTextId);
            } else if (!TextUtils.isEmpty(mNeutralText)) {
                args.putString("neutral_text", mNeutralText);
            }
            if (mItemsId != -1) {
                args.putInt("items_id", mItemsId);
            } else if (mItems != null) {
                args.putStringArray("items", mItems);
            }
            if (mCheckedItem != null) {
                args.putInt("checked_item", mCheckedItem);
            }
            if (mCheckedItems != null) {
                args.putBooleanArray("checked_items", mCheckedItems);
            }
            if (mParams != null) {
                args.putBundle("params", mParams);
            }
            frag.setCancelable(mCancelable);
            frag.setArguments(args);
            return frag;
        }

        /**
         * アイテムのID
         */
        private int mItemsId = -1;
        /**
         * These start at -1 like the other ids; declaring them after create is harmless because
         * field initializers run when the Builder is constructed.
         */
        private int mPositiveTextId = -1;
        private int mNegativeTextId = -1;
        private int mNeutralTextId = -1;
    }

    /**
     * Builder.create calls this. A call made after the dialog exists still takes effect, because
     * the listeners read mCallback at click time.
     */
    public void setCallback(DialogFragmentCallback callback) {
        mCallback = callback;
    }
}
