/*
 * Shows a non-cancelable progress dialog built from an inflated layout with an optional message,
 * and keeps the activity screen on while the dialog is shown. onCreateDialog adds
 * FLAG_KEEP_SCREEN_ON to the activity window and onDismiss clears it, so the two must stay paired.
 */
package jp.ralrerio.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.util.Log;

public class PlaneProgressDialog extends DialogFragment {
    private static final String MESSAGE = "message";

    private AlertDialog dialog = null;

    /**
     * message is a string resource id, resolved with getString in onCreateDialog.
     */
    public static PlaneProgressDialog newInstance(int message) {
        Bundle args = new Bundle();
        PlaneProgressDialog f = new PlaneProgressDialog();
        args.putInt(MESSAGE, message);
        f.setArguments(args);
        return f;
    }


    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RalrerioDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View progressView = inflater.inflate(R.layout.prograss, null);
        TextView tv = progressView.findViewById(R.id.progress_message);

        // Arguments exist only when the dialog comes from newInstance; a directly constructed
        // dialog hides the message view.
        if (getArguments() != null) {
            tv.setText(getString(getArguments().getInt(MESSAGE)));
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

        builder.setView(progressView);
        builder.setCancelable(false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // When detached there is no activity window to clear, so only the dialog itself is
        // dismissed.
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Logs and drops an IllegalStateException, such as when the dialog is shown after the host has
     * saved its state.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.stackTrace(e);
        }
    }
}
