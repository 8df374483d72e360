/*
 * Shows the support web page in a fragment holding one WebView with JavaScript enabled. The
 * hosting MainActivity's CheckConnection chooses the path. Offline, a dialog that cannot be
 * cancelled leads, on OK, to a short notice in the WebView and the system wireless settings
 * screen. Online, the page loads, a WebViewClient routes every clicked link back into the same
 * view, and load errors swap in a local message via loadErrorPage.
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

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.mainActivity.MainActivity;

public class supportActivity extends Fragment {

    private static final String tag = "aboutActivity";
    View rootView;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the activity_privacy layout, so that layout must provide the view with id
        // webView used below.
        rootView = inflater.inflate(R.layout.activity_privacy, container, false);

        webView=rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        // The cast requires a MainActivity host; any other activity causes a ClassCastException
        // here.
        if (!((MainActivity)getActivity()).CheckConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("This app needs network access");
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
            // The WebViewClient is set after this load starts. Only its error and link callbacks
            // add behaviour; page start and finish simply call the base class.
            webView.loadUrl("https://support.shade-maker.example");
            webView.setWebViewClient(new WebViewClient() {

                                         @Override
                                         public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                             super.onPageStarted(view, url, favicon);
                                         }

                                         @Override
                                         public void onPageFinished(WebView view, String url) {
                                             super.onPageFinished(view, url);
                                         }
                                         @Override
                                         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                             loadErrorPage(view);
                                         }

                                         @Override
                                         public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                             // Returning true after loading the URL manually means
                                             // no link leaves this WebView for a browser or
                                             // another app.
                                             view.loadUrl(url);
                                             return true;
                                         }
                                     }
            );
            // This listener takes over from the view's default inset handling and hands the insets
            // back unchanged.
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
     * Skips a null view. Otherwise it clears the failed page with about:blank, loads the message
     * as UTF-8 HTML with a null base URL, and invalidates the view so it redraws.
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
