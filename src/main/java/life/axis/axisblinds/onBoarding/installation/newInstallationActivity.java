package life.axis.axisblinds.onBoarding.installation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;

public class newInstallationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Selects the framed flow. It is read from the intent at start, then read by the web callbacks
     * and by onBackPressed.
     */
    private boolean confirm;
    private WebView webView;
    private RelativeLayout first_frame;
    private RelativeLayout second_frame;
    private TextView setup_last;
    private boolean hideBackbutton = false;
    private TextView back_btn;
    private boolean noShowError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_onboarding);

        // getExtras returns null when the launching intent has no extras, so callers must put the
        // OnboardingConfirm flag in it; a missing key reads as false.
        Bundle b = getIntent().getExtras();
        confirm = b.getBoolean("OnboardingConfirm");
        first_frame = findViewById(R.id.onboarding_app_frame);
        second_frame = findViewById(R.id.onboarding_app_frame_second);
        webView = findViewById(R.id.webView);
        setup_last = findViewById(R.id.setupbtn_last);
        back_btn = findViewById(R.id.back_btn_hiding_frame);
        webView.getSettings().setJavaScriptEnabled(true);
        // Framed flow: only the first frame is visible and all four buttons are wired. setup_last
        // stays hidden until the final web page is reached.
        if (confirm) {
            first_frame.setVisibility(View.VISIBLE);
            second_frame.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            setup_last.setVisibility(View.GONE);
            TextView detailButton = findViewById(R.id.detailbtn);
            TextView setupButton = findViewById(R.id.setupbtn);
            TextView setupSecondButton = findViewById(R.id.setupbtn_second);
            detailButton.setOnClickListener(this);
            setupButton.setOnClickListener(this);
            setupSecondButton.setOnClickListener(this);
            setup_last.setOnClickListener(this);
        } else {
            // Unframed flow: the web view shows immediately and only setup_last is wired, since
            // the frame buttons cannot be reached.
            first_frame.setVisibility(View.GONE);
            second_frame.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            setup_last.setVisibility(View.GONE);
            setup_last.setOnClickListener(this);
        }


        // With no connection, the start page is never loaded and no WebViewClient is installed, so
        // none of the URL handling below runs.
        if (!CheckConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.network_overlay_title));
            builder.setMessage(getString(R.string.network_overlay_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.cap_ok), new DialogInterface.OnClickListener() {
                        // The dialog cannot be cancelled, so OK is the only way out. It leaves a
                        // short placeholder in the web view and opens wireless settings, ignoring
                        // any failure to start that screen.
                        public void onClick(DialogInterface dialog, int id) {

                            webView.loadData("<b>Network not available</b>", "text/html", null);

                            try {
                                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(i);
                            } catch (Exception e) {
                            }
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();

        }
        else {
            // loadUrl starts loading asynchronously, so the client installed on the next line
            // still receives this page's callbacks.
            webView.loadUrl("https://zingtree.com/host.php?tree_id=378479620");
            webView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    System.out.println("your current url when webpage loading.." + url);

                    if (confirm) {
                        if (url.contains("inapp://back")) {
                            System.out.println("when you click on any interlink :-inside");
                            first_frame.setVisibility(View.VISIBLE);
                            second_frame.setVisibility(View.GONE);
                            webView.setVisibility(View.GONE);
                            setup_last.setVisibility(View.GONE);
                            webView.loadUrl("https://zingtree.com/host.php?tree_id=378479620");

                        }
                    } else {
                        // While no n2 link is pending, reaching the start page hides the back
                        // control.
                        if (!hideBackbutton) {
                            if (url.contains("https://zingtree.com/host.php?tree_id=378479620")) {
                                System.out.println("when you click on any interlink :-inside");
                                back_btn.setVisibility(View.GONE);

                            }
                        }


                        if (url.contains("inapp://back")) {
                            cancelActivity();
                        }
                    }
                }

                public void onPageFinished(WebView view, String url) {
                    System.out.println("your current url when webpage loading.. finish" + url);
                    if (confirm) {
                        if (url.contains("inapp://back")) {
                            webView.loadUrl("https://zingtree.com/host.php?tree_id=378479620");
                        }

                        if (url.contains("https://zingtree.com/host.php?tree_id=378479620#43")) {
                            System.out.println("when you click on any interlink on webview that time you got url :-inside");
                            if(confirm){
                                setup_last.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Clears the n2 state once the page with anchor #1 finishes. The contains
                        // test also matches longer anchors such as #10 or #12.
                        if (hideBackbutton) {
                            if (url.contains("https://zingtree.com/host.php?tree_id=378479620#1")) {
                                System.out.println("when you click on any interlink :-outside");
                                back_btn.setVisibility(View.GONE);
                                hideBackbutton = false;
                            }
                        }
                        // Checked on finish as well as on start, so the screen closes if either
                        // callback sees the back URL.
                        if (url.contains("inapp://back")) {
                            cancelActivity();
                        }
                        if (url.contains("https://zingtree.com/host.php?tree_id=378479620#43")) {
                            System.out.println("when you click on any interlink on webview that time you got url :-inside");
                            setup_last.setVisibility(View.VISIBLE);
                        }
                    }

                    super.onPageFinished(view, url);
                }


                // Any error reported through this callback replaces the content with the inline
                // message from loadErrorPage.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    loadErrorPage(view);
                }


                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (confirm) {
                        if (!url.contains("inapp://n2")) {
                            view.loadUrl(url);
                        }
                    }
                    else {
                        if (url.contains("inapp://n2")) {
                            back_btn.setVisibility(View.GONE);
                            hideBackbutton = true;
                        }
                        else {
                            view.loadUrl(url);
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key does nothing in the framed flow; that flow is left through its
        // buttons instead.
        if(!confirm){
            super.onBackPressed();
        }
    }

    //    InitializeToolBar
    private void initializeToolbar() {
        // Keeps the screen awake while this activity is visible. It then installs the layout's
        // Toolbar as the action bar with a back arrow, a white background and the install title.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Toolbar Initialize
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setElevation(0);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        actionbar.setTitle(R.string.install_title);
        // The title is rebuilt as a span so the whole text can be drawn in opaque black,
        // 0xFF000000, from index 0 to its length.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(0xFF000000), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionbar.setTitle(text);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {

        // detailbtn and setup_last finish with RESULT_OK, setupbtn moves from the first frame to
        // the second, and setupbtn_second reveals the web view.
        switch (v.getId()) {
            case R.id.detailbtn:
                finishActivity();
                break;
            case R.id.setupbtn:
                first_frame.setVisibility(View.GONE);
                second_frame.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                setup_last.setVisibility(View.GONE);
                break;
            case R.id.setupbtn_second:
                first_frame.setVisibility(View.GONE);
                second_frame.setVisibility(View.GONE);
                setup_last.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                confirm = true;
                break;
            case R.id.setupbtn_last:
                finishActivity();
                break;
        }
    }

    private void finishActivity() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
    private void cancelActivity() {
        // Sets noShowError before finishing; RESULT_FIRST_USER tells the caller this exit apart
        // from the RESULT_OK paths.
        noShowError = true;
        Intent intent = new Intent();
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    public void loadErrorPage(WebView webView) {
        if(webView!=null){
            // Loading about:blank first drops the failed page before the inline HTML is loaded
            // with a null base URL; invalidate then asks for a redraw.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null,
                    "<html><body><div align=\"center\" ><br/><br/>Hmm, we can't reach this page." +
                            "<br/><br/>Try checking the connection.</div></body></html>",
                    "text/html", "UTF-8", null);
            webView.invalidate();
        }
    }
}
