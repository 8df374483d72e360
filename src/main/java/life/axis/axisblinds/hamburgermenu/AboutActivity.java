/*
 * Shows the app's about page: the installed version and four link views that open web pages in an
 * embedded WebView. onCreateView inflates the layout, reads the version and registers this
 * fragment as the click listener for every link. Each click makes the WebView visible, then checks
 * connectivity through the host MainActivity. When offline, a dialog leads to the system wireless
 * settings. When online, the clicked link's URL is loaded, and a new WebViewClient sends some
 * navigations to external apps and swaps failed loads for an inline error page.
 */
package life.axis.axisblinds.hamburgermenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.mainActivity.BackPressFragment;
import life.axis.axisblinds.mainActivity.MainActivity;

public class AboutActivity extends Fragment implements BackPressFragment, View.OnClickListener {
    private static final String tag = "aboutActivity";
    private View rootView;
    private WebView webView;
    String url = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView = inflater.inflate(R.layout.about_page, container, false);
        webView = rootView.findViewById(R.id.webView);
        // JavaScript is switched on before any page loads, so every page opened from the links
        // runs with scripts enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        String version = null;
        try {
            // Reads versionName from the app's own package info; if that lookup throws
            // NameNotFoundException, the literal "A.B" is shown instead.
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "A.B";
        }
        initializeListener();
        TextView appVersion = rootView.findViewById(R.id.text_version);
        // The version string resource is a format pattern, and the version name is substituted
        // into its placeholder.
        appVersion.setText(String.format(getResources().getString(R.string.version), version));
        return rootView;
    }

    /**
     * All four link views share this fragment as their listener, so onClick tells them apart only
     * by view id.
     */
    private void initializeListener() {
        rootView.findViewById(R.id.axis_link).setOnClickListener(this);
        rootView.findViewById(R.id.facebooklink).setOnClickListener(this);
        rootView.findViewById(R.id.twitterlink).setOnClickListener(this);
        rootView.findViewById(R.id.Instalink).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Visibility is set before the connectivity check, so the WebView appears on both paths,
        // and also for an unknown id that returns early below.
        webView.setVisibility(View.VISIBLE);

        // The host activity must be MainActivity, or this cast throws ClassCastException.
        if (!((MainActivity) getActivity()).CheckConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("This app needs network access");
            // The dialog cannot be cancelled, so it closes only through OK, which first writes an
            // offline note into the WebView and then opens the system wireless settings.
            builder.setMessage("Please connect to internet to complete installation.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            webView.loadData("<b>\n\nNetwork not available</b>", "text/html", null);
                            // go to wireless connection
                            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Each link id maps to a string resource. The url field keeps the last chosen address
            // between clicks.
            switch (v.getId()) {
                case R.id.axis_link:
                    url = getResources().getString(R.string.axis_url);
                    break;
                case R.id.facebooklink:
                    url = getResources().getString(R.string.facebook_url);
                    break;
                case R.id.twitterlink:
                    url = getResources().getString(R.string.twitter_url);
                    break;
                case R.id.Instalink:
                    url = getResources().getString(R.string.instagram_url);
                    break;
                default:
                    return;
            }
            webView.loadUrl(url);
            // A fresh client is installed on every online click and replaces the previous one; it
            // governs later navigations and load errors in this WebView.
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
                    Log.d("error", description + failingUrl);
                    loadErrorPage(view);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("facebook")) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(viewIntent);
                    } else if (url.contains("twitter")) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(viewIntent);
                    } else
                        view.loadUrl(url);
                    return true;
                }
            });
            // Returning the insets without calling the view's own onApplyWindowInsets means the
            // WebView does not apply them itself.
            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    return insets;
                }
            });
        }
    }

    /**
     * Resets the webview and loads the error page.
     *
     * @param webView The webview that experienced the web load failure.
     */

    public void loadErrorPage(WebView webView) {

        // A null view is ignored. Loading about:blank first drops the failed page, then the HTML
        // message is shown with a null base URL, and invalidate requests a redraw.
        if (webView != null) {

            String myError;

            webView.loadUrl("about:blank");

            myError = "<html><body><div align=\"center\" ><br/><br/>Hmm, we can't reach this page.<br/><br/>Try checking the connection.</div></body></html>";
            webView.loadDataWithBaseURL(null, myError, "text/html", "UTF-8", null);
            webView.invalidate();
        }
    }

    @Override
    public boolean allowBackPress() {
        return false;
    }
}
