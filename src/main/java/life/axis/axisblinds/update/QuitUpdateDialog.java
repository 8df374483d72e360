/*
 * Builds a confirmation dialog asking whether to quit the update, with an icon placed inline in
 * its message, and forwards the two buttons to a QuitUpdateDialogListener.
 * setQuitUpdateDialogListener must be called before a button can be pressed, since onClick uses
 * the listener without a null check.
 */
package life.axis.axisblinds.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class QuitUpdateDialog extends DialogFragment implements View.OnClickListener {

    private final static String tag = "QuitUpdateDialog";
    private QuitUpdateDialogListener mListener;

    public interface QuitUpdateDialogListener{
        void onQuitUpdateProceed();

        void onQuitUpdateCancel();
    }


    public void setQuitUpdateDialogListener(QuitUpdateDialogListener listener) {
        mListener=listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.confirm_dialog, null);
        Button noButton = view.findViewById(R.id.button_dialogNo);
        Button yesButton = view.findViewById(R.id.button_dialogYes);
        TextView titleText = view.findViewById(R.id.text_dialogTitle);
        TextView contentText = view.findViewById(R.id.text_dialogContent);
        yesButton.setText(R.string.quit);
        yesButton.setOnClickListener(this);
        noButton.setText(R.string.cancel);
        noButton.setOnClickListener(this);
        titleText.setText(R.string.quit_update_title);
        // Read before the text is set, so the icon can be sized to one line of this view's font.
        int lineHeight = contentText.getLineHeight();
        contentText.setText(getSpannableString(getString(R.string.quit_update_content), getString(R.string.quit_update_content_remaining), lineHeight));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        // Marks the fragment itself non-cancelable as well, because DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_dialogNo:
                mListener.onQuitUpdateCancel();
                break;
            // The yes button carries the quit label, so it maps to onQuitUpdateProceed.
            case R.id.button_dialogYes:
                mListener.onQuitUpdateProceed();
                break;
        }

    }

    /**
     * Returns left, a space, an icon, a space, then right. With left A and right B the result is
     * six characters: A, a space, two placeholder spaces that the icon covers at indexes 2 and 3,
     * a space, then B.
     */
    public SpannableStringBuilder getSpannableString(String stringLeft, String stringRight, int lineHeight) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(new SpannableString(stringLeft + " "));

        SpannableString spacing = new SpannableString("  ");
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_axisx);
        // Square lineHeight bounds keep the icon as tall as one text line. The ImageSpan sizes and
        // draws itself from these bounds.
        drawable.setBounds(0, 0, lineHeight, lineHeight);
        ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        spacing.setSpan(imageSpan, 0, spacing.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        builder.append(spacing);

        builder.append(new SpannableString(" " + stringRight));
        return builder;
    }

}
