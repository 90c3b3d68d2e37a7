/*
 * Dialog fragment that carries an optional title and message resource id in its arguments, and
 * whose show overloads log an IllegalStateException instead of letting it escape.
 */
package jp.ralrerio.pairing;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.ralrerio.util.Log;

/**
 * タイトルとメッセージのリソースIDを引数に持つダイアログ
 */
public class PlaneProgressDialog extends DialogFragment {

    /**
     * newInstance writes each key only for a positive id, so an absent key means no id was given.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    /**
     * @param titleId     ダイアログのタイトル (0以下の場合、無視)
     * @param messageId   ダイアログの中味 (0以下の場合、無視)
     */
    public static PlaneProgressDialog newInstance(int titleId, int messageId) {
        final Bundle args = new Bundle();
        final PlaneProgressDialog fragment = new PlaneProgressDialog();
        if (titleId > 0) {
            args.putInt(TITLE, titleId);
        }
        if (messageId > 0) {
            args.putInt(MESSAGE, messageId);
        }
        fragment.setArguments(args);
        fragment.onPause();
        return fragment;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // -1 tells the caller that super.show threw and no transaction id was obtained.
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
        try {
            super.show(manager, tag);
        } catch (final IllegalStateException e) { // Fragmentの状態による例外発生の回避
            Log.stackTrace(e);
        }
    }

}
