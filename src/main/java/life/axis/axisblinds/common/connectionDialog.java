/*
 * Shows a fixed-size loading dialog whose title comes from the fragment arguments under the TITLE
 * key; for two kinds of titles the spinner is hidden. show and dismissAllowingStateLoss are
 * wrapped so that calls at the wrong point in the fragment lifecycle are logged or ignored instead
 * of thrown.
 */
package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class connectionDialog extends DialogFragment {
    /**
     * Used as the arguments key for the title, not as the title shown.
     */
    public static final String TITLE = "Looking for Gear...";

    private static final String tag = "connectionDialog";
    private connectionDialogListener mlistener;

    public interface connectionDialogListener {
        void setWindowLostFocus(boolean flag);
    }

    public connectionDialog() {
        // Empty constructor required for DialogFragment
    }

    public void setListener(connectionDialogListener listener) {
        mlistener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // No dialog exists when the fragment is not shown as a dialog, so there is no window to
        // size.
        if (getDialog() == null)
            return;
        int dialogWidth = (int) getResources().getDimension(R.dimen.loading_dialog_width);
        int dialogHeight = (int) getResources().getDimension(R.dimen.loading_dialog_height);

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.loading_dialog,null);
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setView(dialogView);
        ProgressBar loadingProgressBar = dialogView.findViewById(R.id.loadingBar);
        // Arguments must be set before showing; otherwise getArguments returns null and this line
        // throws. A missing key yields "default title".
        String title = this.getArguments().getString(TITLE, "default title");
        // A title containing either the adding_gear or the saved_schedule string hides the spinner
        // and leaves only the text.
        if(title.contains(getString(R.string.adding_gear)) || title.contains(getString(R.string.saved_schedule))){
            loadingProgressBar.setVisibility(View.GONE);
        }else{
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        TextView titleTextView = dialogView.findViewById(R.id.textView45);
        titleTextView.setText(title);
        return builder.create();
    }

    public void show(FragmentManager fragmentManager, String loading_dialog) {
        try{
            super.show(fragmentManager,loading_dialog);
        }catch (IllegalStateException ex){
            Log.d(tag, "IllegalStateException" , ex);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void dismissAllowingStateLoss() {
        try {
            // Skips the dismiss when no fragment manager is attached, and discards any exception
            // from dismissing.
            if(getFragmentManager() !=  null)
                super.dismissAllowingStateLoss();
        }catch (Exception e){

        }
    }
}
