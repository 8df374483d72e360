/*
 * Builds the help screen, which has two buttons. One opens the knowledge base through the host
 * MainActivity, and the other starts an Instabug bug report with the app's log file attached. Each
 * button label is a spannable made of an inline icon, padding spaces and the text.
 * getSpannableString chooses the icon, its pixel size and the padding by a numeric type, and dp2px
 * converts sizes to pixels.
 */
package life.axis.axisblinds.hamburgermenu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.instabug.bug.BugReporting;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;

import life.axis.axisblinds.R;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.mainActivity.BackPressFragment;
import life.axis.axisblinds.mainActivity.MainActivity;

public class HelpSupportActivity extends Fragment implements BackPressFragment, View.OnClickListener {
    TextView spacer;
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView = inflater.inflate(R.layout.help_centre, container, false);

        initializeListener();
        rootView.setTag("pos3");
        return rootView;
    }
    /**
     * Only writes a debug log line and changes nothing on screen.
     */
    public void refreshHelpLayout() {
           Log.d("help support", "refresh device frag");
    }


    private void initializeListener() {
        Button mButton = rootView.findViewById(R.id.fragment_main_btn_knowledge_base);
        // Type 1 gives the knowledge-base label its icon at 10×17 dp, and type 3 below gives the
        // bug-report label its icon at 17×17 dp.
        mButton.setText(getSpannableString(getString(R.string.zendesk_kc), 1));
        mButton.setOnClickListener(this);
        Button mButton2 = rootView.findViewById(R.id.fragment_main_btn_bug_report);
        mButton2.setText(getSpannableString(getString(R.string.zendesk_br), 3));
        mButton2.setOnClickListener(this);
    }


    public void showBugReport() {
        // Step tracking and the log attachment are set before BugReporting.show, so the report
        // that opens already carries them. The log file is attached under the name log_report.txt.
        Instabug.setTrackingUserStepsState(Feature.State.ENABLED);
        Instabug.addFileAttachment(AxisLogger.getLogFileUri(Instabug.getApplicationContext()),"log_report.txt");
        BugReporting.show(BugReporting.ReportType.BUG);
    }

    @Override
    public boolean allowBackPress() {
        return false;
    }
    /**
     * The knowledge-base branch requires the host to be MainActivity; any other host makes the
     * cast throw.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.fragment_main_btn_knowledge_base:
                ((MainActivity) getActivity()).launchFAQ();
                break;

            case R.id.fragment_main_btn_bug_report:
                showBugReport();
                break;
        }
    }
    /**
     * Builds a single space carrying an ImageSpan, so the drawable shows in its place, then
     * appends the padding spaces and the label. Types 1 to 5 pick set drawables and sizes, and any
     * other value falls back to the group icon at 17×17 dp. For example, type 3 gives the
     * bug-shape icon, ten spaces, then the label.
     */
    public SpannableStringBuilder getSpannableString(String label, int type){
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        Drawable d = null;
        SpannableString span = new SpannableString(" ");
        String spacer = "";
        switch (type){
            case 1:
                spacer ="            ";
                d = getResources().getDrawable(R.drawable.invalid_name);
                d.setBounds(0, 0, dp2px(10), dp2px(17));
                break;
            case 2: d = getResources().getDrawable(R.drawable.combined_shape);
                spacer ="          ";
                d.setBounds(0, 0, dp2px(17), dp2px(17));
                break;
            case 3:
                spacer ="          ";
                d = getResources().getDrawable(R.drawable.shape_bug);
                d.setBounds(0,0,dp2px(17), dp2px(17));
                break;
            case 4: d = getResources().getDrawable(R.drawable.ticket);
                spacer="         ";
                d.setBounds(0,0, dp2px(21), dp2px(22));
                break;
            case 5: d=getResources().getDrawable(R.drawable.group);
                spacer="         ";
                d.setBounds(0,0, dp2px(21), dp2px(22));
                break;
            default: d=getResources().getDrawable(R.drawable.group);
                spacer="         ";
                d.setBounds(0,0, dp2px(17), dp2px(17));
                break;
        }

        // With ALIGN_BOTTOM, the icon's bottom sits on the bottom of the text line. The span
        // covers the whole one-character placeholder.
        ImageSpan span2 = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        span.setSpan(span2, 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

       spannableStringBuilder.append(span);

        spannableStringBuilder.append(new SpannableString(spacer+label));

        return  spannableStringBuilder;
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation. For example, 17 dp at density
     * 1.5 gives 25.5 + 0.5 = 26 px, and at density 2.0 gives 34.5, which truncates to 34.
     */
    protected int dp2px(int dp) {
       return (int) (dp * this.getResources().getDisplayMetrics().density + 0.5F); }


}
