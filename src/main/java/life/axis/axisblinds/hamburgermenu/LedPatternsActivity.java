/*
 * Reuses the onboarding layout to show one web page about LED patterns. It hides the onboarding
 * frames and setup button so only the WebView shows. It records an analytics event title on
 * creation. If the host MainActivity reports no connection, a dialog leads to wireless settings.
 * Otherwise it logs an LED analytics event, loads a fixed URL with third-party cookies allowed,
 * and installs a client that keeps every navigation inside the WebView and shows an inline page on
 * load errors.
 */
package life.axis.axisblinds.hamburgermenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.FirebaseAnalyzerClient;
import life.axis.axisblinds.mainActivity.MainActivity;

public class LedPatternsActivity extends Fragment {
    private static final String tag = "aboutActivity";
    private View rootView;
    private WebView webView;
    FirebaseAnalyzerClient firebaseAnalyzerClient;
    private RelativeLayout first_frame;
    private RelativeLayout second_frame;
    private TextView setup_last;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The onboarding layout is inflated again here, so the frames and setup button it contains
        // are hidden below.
        rootView = inflater.inflate(R.layout.activity_new_onboarding, container, false);

        // The analytics client is created on every view creation, and its event title is set
        // before any later title, description or save call.
        firebaseAnalyzerClient=new FirebaseAnalyzerClient(getContext());
        firebaseAnalyzerClient.setEventTitle(FirebaseAnalyzerClient.EventTitles.Hamburger_selection);

        first_frame = rootView.findViewById(R.id.onboarding_app_frame);
        second_frame = rootView.findViewById(R.id.onboarding_app_frame_second);
        webView =  rootView.findViewById(R.id.webView);setup_last=rootView.findViewById(R.id.setupbtn_last);

        webView.getSettings().setJavaScriptEnabled(true);
        // Both onboarding frames and the last setup button are hidden, which leaves the WebView as
        // the only visible content.
        first_frame.setVisibility(View.GONE);
        second_frame.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        setup_last.setVisibility(View.GONE);



        // Offline path: the dialog cannot be cancelled, and its OK button writes an offline note
        // into the WebView and then opens the wireless settings. No analytics event is saved on
        // this path.
        if(!((MainActivity) getActivity()).CheckConnection()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("This app needs network access");
            builder.setMessage("Please connect to internet to complete installation.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            webView.loadData("<b>Network not available</b>", "text/html", null);
                            // go to wireless connection
                            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        }else {
            // Title and description are set before saveLogEvent, so the saved event carries the
            // LED section data.
            firebaseAnalyzerClient.setTitle(FirebaseAnalyzerClient.SectionTitle.LED);
            firebaseAnalyzerClient.setDescription(FirebaseAnalyzerClient.descriptions.led);
            firebaseAnalyzerClient.saveLogEvent();
            webView.loadUrl("https://tinyurl.com/yv884tbd");
            // Third-party cookies are allowed for this WebView only, through the process-wide
            // CookieManager.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    System.out.println("your current url when webpage loading.. finish" + url);

                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    loadErrorPage(view);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            // Returns the insets without calling the view's own onApplyWindowInsets, so the
            // WebView does not apply them itself.
            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    return insets;
                }
            });
        }
        return rootView;
    }
    /**
     * A null view is ignored. about:blank clears the failed page before the inline message loads
     * with a null base URL, and invalidate requests a redraw.
     */
    public void loadErrorPage(WebView webView) {

        if (webView != null) {
            String myError;
            webView.loadUrl("about:blank");

            myError = "<html><body><div align=\"center\" ><br/><br/>Hmm, we can't reach this page.<br/><br/>Try checking the connection.</div></body></html>";
            webView.loadDataWithBaseURL(null, myError, "text/html", "UTF-8", null);
            webView.invalidate();
        }
    }
}
