/*
 * Shows an external refer-a-friend web page in a WebView with JavaScript enabled, reusing the
 * privacy-page layout. onCreateView asks MainActivity whether a connection exists. Offline, a
 * non-cancelable dialog's OK writes a short offline notice into the WebView and opens the system
 * wireless settings. Online, it loads the page and installs a WebViewClient that keeps links
 * inside the WebView and replaces a failed page with the message built by loadErrorPage.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.mainActivity.MainActivity;

public class friendBuyActivity extends Fragment{

    private static final String tag = "aboutActivity";
    private WebView webView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_privacy,container,false);
        webView = rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        if (!((MainActivity)getActivity()).CheckConnection()){
            //Handle case with no internet

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("This app needs network access");
            builder.setMessage("Please connect to internet to complete installation.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The notice is written before the settings screen opens, so the user
                            // sees it on returning to the fragment.
                            webView.loadData("<b>Network not available</b>", "text/html", null);
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });


            AlertDialog alert = builder.create();
            alert.show();

        }else {

            webView.loadUrl("https://www.brand.example/refer-a-friend");

            // The client is installed only on the online path, after the page load has been
            // requested.
            webView.setWebViewClient(new WebViewClient() {


                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                public void onReceivedError(WebView view, int error_code, String description, String failingUrl) {
                    loadErrorPage(view);
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link is reloaded in this same WebView, so navigation never leaves the
                    // fragment.
                    view.loadUrl(url);
                    return true; // then it is not handled by default action
                }
            });

            // Overrides the view's default inset handling; the insets are returned untouched and
            // the WebView applies none of them.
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
     * Clears the failed page with about:blank, then writes the inline HTML message and redraws; a
     * null view is ignored.
     */
    public void loadErrorPage(WebView view){
        if(view != null){
            view.loadUrl("about:blank");
            view.loadDataWithBaseURL(null, "<html><body><div align=\"center\" ><br/><br/>Hmm, we can't reach this page.<br/><br/>Try checking the connection.</div></body></html>","text/html", "UTF-8",null);
            view.invalidate();
        }
    }
}
