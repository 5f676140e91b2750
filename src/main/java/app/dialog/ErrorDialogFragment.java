/*
 * Wraps a caller-supplied Dialog in a DialogFragment so a FragmentManager can show it. newInstance
 * stores the dialog and an optional cancel listener. onCreateDialog hands back that stored dialog.
 * onCancel forwards the cancel event to the listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private Dialog defaultDialog;

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Listeners already attached to the dialog are dropped, so cancel events are handled only
        // by onCancel and the listener given here.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        errorDialog.dialog = checkedDialog;
        if (cancelListener != null) {
            errorDialog.cancelListener = cancelListener;
        }
        return errorDialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        if (this.dialog != null) {
            return this.dialog;
        }
        // Reached only when the instance was not built through newInstance; turning off dialog
        // mode keeps the empty placeholder from being shown.
        setShowsDialog(false);
        if (this.defaultDialog == null) {
            // Throws if the fragment has no activity, since the builder needs one.
            this.defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity())).create();
        }

        return this.defaultDialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }
}
