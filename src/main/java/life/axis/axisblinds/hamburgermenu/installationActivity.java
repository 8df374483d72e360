/*
 * Runs a guided installation flow inside a fragment. The user first sees a setup screen, and
 * tapping its setup button swaps it for a WebView showing a remote page. A WebViewClient subclass
 * watches navigation to toggle back_btn and to return to the setup screen on a special link; its
 * callbacks share the hideBackbutton flag. The hosting MainActivity's CheckConnection decides
 * between an offline dialog and the web flow. Load errors replace the page with a local message.
 */
package life.axis.axisblinds.hamburgermenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.FirebaseAnalyzerClient;
import life.axis.axisblinds.mainActivity.MainActivity;

public class installationActivity extends Fragment implements  View.OnClickListener {

    private static final String tag = "aboutActivity";
    View rootView;
    private TextView setup_last,back_btn;
    private WebView webView;
    private RelativeLayout first_frame,second_frame;
    private boolean hideBackbutton;
    FirebaseAnalyzerClient firebaseAnalyzerClient;

    public installationActivity() {
        // Starts false, so the first load of the start URL shows back_btn.
        hideBackbutton=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_new_onboarding, container, false);
        // The client gets its event title here, but its title, description and saveLogEvent follow
        // only on the online path below.
        firebaseAnalyzerClient=new FirebaseAnalyzerClient(getContext());
        firebaseAnalyzerClient.setEventTitle(FirebaseAnalyzerClient.EventTitles.Hamburger_selection);
        first_frame=rootView.findViewById(R.id.onboarding_app_frame);
        second_frame=rootView.findViewById(R.id.onboarding_app_frame_second);
        webView=rootView.findViewById(R.id.webView);
        setup_last=rootView.findViewById(R.id.setupbtn_last);
        back_btn=rootView.findViewById(R.id.back_btn_hiding_frame);

        webView.getSettings().setJavaScriptEnabled(true);
        // Initial state: only second_frame shows. The WebView, setup_last and back_btn stay hidden
        // until onClick or the page callbacks reveal them.
        first_frame.setVisibility(View.GONE);
        second_frame.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        setup_last.setVisibility(View.GONE);
        back_btn.setVisibility(View.GONE);
        // Only setupbtn_second gets this fragment as its listener, and onClick checks that id.
        rootView.findViewById(R.id.setupbtn_second).setOnClickListener(this);

        // Casts the host to MainActivity, so this fragment must be attached to that activity or a
        // ClassCastException is thrown.
        if (!((MainActivity)getActivity()).CheckConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("This app needs network access");
            // The dialog is not cancelable, so OK is the only way out. OK writes a short notice
            // into the WebView and opens the system wireless settings. The web flow is never
            // started on this path.
            builder.setMessage("Please connect to internet to complete installation.").setCancelable(
                    false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            webView.loadData("<b>Network not available</b>", "text/html", null);
                            startActivity(new Intent(
                                    Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            firebaseAnalyzerClient.setTitle(FirebaseAnalyzerClient.SectionTitle.Installation);
            firebaseAnalyzerClient.setDescription(FirebaseAnalyzerClient.descriptions.installation);
            firebaseAnalyzerClient.saveLogEvent();
            // The same start URL is matched in the callbacks to recognise the first page and to
            // restore it.
            webView.loadUrl("https://zingtree.com/host.php?tree_id=378479620");
            webView.setWebViewClient(new WebViewClient() {

                                         @Override
                                         public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                             super.onPageStarted(view, url, favicon);
                                             System.out.println("onpagestarted");
                                             System.out.println("your current url when webpage loading.." + url);
                                             if(!hideBackbutton && url.contains("https://zingtree.com/host.php?tree_id=378479620")) {
                                                 System.out.println("when you click on any interlink :-inside");
                                                 back_btn.setVisibility(View.VISIBLE);
                                             }
                                             if(url.contains("inapp://back"))
                                             {
                                                 System.out.println("when you click on any interlink :-inside");
                                                 first_frame.setVisibility(View.GONE);
                                                 second_frame.setVisibility(View.VISIBLE);
                                                 webView.setVisibility(View.GONE);
                                                 setup_last.setVisibility(View.GONE);
                                                 webView.loadUrl("https://zingtree.com/host.php?tree_id=378479620");

                                             }
                                         }

                                         @Override
                                         public void onPageFinished(WebView view, String url) {
                                             System.out.println("onpagefinished");
                                             System.out.println("your current url when webpage loading.. finish" + url);
                                             // back_btn reappears only when the flag is set and
                                             // the finished URL contains the start URL with #1.
                                             // Clearing the flag hands the button back to
                                             // onPageStarted.
                                             if(hideBackbutton && url.contains("https://zingtree.com/host.php?tree_id=378479620#1")) {
                                                 System.out.println("when you click on any interlink :-outside");
                                                 back_btn.setVisibility(View.VISIBLE);
                                                 hideBackbutton=false;
                                             }
                                             super.onPageFinished(view, url);
                                         }
                                         @Override
                                         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                             loadErrorPage(view);
                                         }

                                         @Override
                                         public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                             System.out.println("your current url when webpage loading.. override" + url);
                                             // the inapp://n2 link hides the back button until the first page is reached again
                                             if(url.contains("inapp://n2")) {
                                                 back_btn.setVisibility(View.GONE);
                                                 hideBackbutton=true;
                                             }
                                             else
                                           view.loadUrl(url);
                                             return true;
                                         }


                                     }
            );
            // The listener runs instead of the view's own inset handling and returns the insets
            // exactly as received.
            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    return insets;
                }
            });

        }
       return rootView;
    }

    @Override
    public void onClick(View view) {

        // Hides both frames and setup_last and reveals the WebView. back_btn is left to the page
        // callbacks.
        if(view.getId()==R.id.setupbtn_second)
        {
            first_frame.setVisibility(View.GONE);
            second_frame.setVisibility(View.GONE);
            setup_last.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Does nothing for a null view. Loading about:blank first drops the failed page. The inline
     * HTML is then shown with no base URL, and invalidate requests a redraw.
     */
    public void loadErrorPage(WebView wb) {
        if (wb != null) {
            wb.loadUrl("about:blank");
            String summary = "<html><body><div align=\"center\" ><br/><br/>Hmm, we can't reach this page.<br/><br/>Try checking the connection.</div></body></html>";
            wb.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
            wb.invalidate();

        }
    }
}
