package at.dratatia.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import at.dratatia.android.LoginActivity;
import at.dratatia.android.model.UserManager;

import itpm.dratatia.me.kino.R;

/**
 * Login fragment
 * - user is already loggedin: show logout dialog
 * - otherwise: open login activity
 */
public class LoginFragment extends Fragment {
    /**
     * Runs on every resume, so each return to this fragment either shows the logout dialog again
     * or starts the login activity again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // if user is loggedin
        if (UserManager.getInstance().isLoggedIn()) {
            // show logout confirmation dialog
            LogoutDialogFragment newFragment = new LogoutDialogFragment();
            // A new dialog instance is added under the tag "dialog" only when none is there yet,
            // so a dialog kept or restored from before the pause is not stacked on.
            if (getFragmentManager().findFragmentByTag("dialog") == null) {
                newFragment.show(getFragmentManager(), "dialog");
            }
        } else {
            // open login activity
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            // Finishing the host activity keeps Back from returning to it after login.
            getActivity().finish();
        }
    }

    /**
     * Logout dialog
     */
    public static class LogoutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity(), R.style.DialogDratatiaTheme)
                    .setMessage(R.string.logout_dialog_message)
                    // positive button
                    .setPositiveButton(R.string.logout_dialog_message_yes,
                            new DialogInterface.OnClickListener() {
                                // on click logout
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // open login activity
                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    // This is the only place that sets the "logout" extra. The
                                    // plain login path in onResume starts LoginActivity without
                                    // it.
                                    intent.putExtra("logout", true);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }
                    )
                    // negative button
                    .setNegativeButton(R.string.logout_dialog_message_no,
                            new DialogInterface.OnClickListener() {
                                // on click cancel (dismiss dialog)
                                public void onClick(DialogInterface dialog, int id) {
                                    // Besides closing the dialog, pops the top back-stack entry,
                                    // so cancelling also navigates back instead of staying on this
                                    // screen.
                                    dismiss();
                                    getFragmentManager().popBackStack();
                                }
                            }
                    )
                    .create();
        }
    }
}
