package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import life.axis.axisblinds.R;

/**
 * Dialog that asks for a short name of at most 20 characters with no emoji, and reports it through
 * EditTextDialogListener.
 */
public class EditTextDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Constants
     */
    private static final String tag = "EditTextDialog";


    //Interface to communicate the result back to the fragment using this
    //custom dialog
    //This code has to be added in the Fragment class that uses this dialog
    public interface EditTextDialogListener {
        void onDialogOkClick(String result);
        void onDialogCancelClick();
    }
    /**
     * Set this with setEditTextDialogListener before either button can be tapped, because onClick
     * calls it without a null check.
     */
    private EditTextDialogListener mListener;


    /**
     * -1 means no title was set, so the layout's own title text stays.
     */
    private int mTitleRes = -1;
    private EditText editText;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        /********************************************************************************************
         * Creating the View of the DIALOG
         ********************************************************************************************/
        //Get the current layout view
        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_text_dialog, null);

        if (mTitleRes != -1){
            //Display the title
            ((TextView)view.findViewById(R.id.text_dialogTitle)).setText(mTitleRes);
        }


        //Set onClick listener so we can communicate with the user
        //1- Btn Agree
        view.findViewById(R.id.button_dialogAgree).setOnClickListener(this);
        //2- Btn Cancel
        view.findViewById(R.id.button_dialogCancel).setOnClickListener(this);

        //3- EditText
        editText = view.findViewById(R.id.editText_dialog);
        // Filters run in array order: emoji are dropped first, then the result is cut to 20
        // characters.
        editText.setFilters(new InputFilter[]{ new EmojiExcludeFilter(), new InputFilter.LengthFilter(20) });



        //Correctly format the message part
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Focus alone may not open the keyboard. simulateTap sends a synthetic tap for that.
        editText.requestFocus();

        return builder.create();
    }



    /**
     * Posts a down/up touch pair to editText after 500 ms. Call it only after onCreateDialog has
     * set editText.
     */
    public void simulateTap(){
        /**
         * @function simulate a screen tap on the editText after a short delay so that it
         * gets the touch focus and opens the keyboard
         */
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        //Open keyboard
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                },
                500);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_dialogAgree:
                //Make sure the user entered a valid name
                if(!editText.getText().toString().trim().matches("")){
                    // The check above trims, but the listener gets the untrimmed text, so leading
                    // and trailing spaces are kept.
                    mListener.onDialogOkClick(editText.getText().toString());
                    hideKeyboard();
                } else {
                    // Neither branch here dismisses the dialog, so after an empty name it stays
                    // open for another try.
                    Toast.makeText(getActivity(), "You did not enter a Gear name", Toast.LENGTH_LONG).show();
                    //Close the keyboard
                    hideKeyboard();
                }


                break;

            case R.id.button_dialogCancel:
                mListener.onDialogCancelClick();
                hideKeyboard();
                break;

            default:
                break;
        }
    }

    public void setEditTextDialogListener(EditTextDialogListener listener){
        mListener = listener;
    }

    public void setTitle(int titleRes){
        mTitleRes = titleRes;
    }

    private void showKeyboard(View view){

        final Context context = getActivity();
        if(context == null){
            return;
        }
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, 0);
    }

    private void hideKeyboard(){
        final Context context = getActivity();
        if(context == null){
            return;
        }
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() skips the hide call when no view is using the input method.
        if(manager != null && manager.isActive()){
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        //Close the keyboard when the dialog is closed
        hideKeyboard();

        super.onDestroy();
    }

    /**
     * Rejects a whole insertion if any inserted character is a surrogate (as most emoji are) or
     * OTHER_SYMBOL. Returning null keeps the input as typed.
     */
    private class EmojiExcludeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {

                //Fix the emaoji error
                if (source.length() > 20)
                {
                    // Truncate the length of input
                    return source.subSequence(0, 20);
                }

                //Reject surrogates and other symbols (emojis)
                int type = Character.getType(source.charAt(index));
                // Returning "" drops the entire inserted chunk, not just the offending character,
                // so a pasted "Hi" plus an emoji inserts nothing.
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {

                    return "";
                }
            }
            return null;
        }
    }
}
