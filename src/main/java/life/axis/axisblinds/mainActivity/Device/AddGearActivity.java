/*
 * Shows two tappable panels and returns the user's choice to the activity that started this one
 * for a result. Tapping the install panel or the config panel finishes with RESULT_OK and an extra
 * keyed "life.axis.addGearType" holding "Installation" or "Configuration". The toolbar's cancel
 * icon and the back key finish with RESULT_CANCELED and an empty intent. The toolbar is styled
 * white with a black title and dark status bar icons.
 */
package life.axis.axisblinds.mainActivity.Device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;

// show options to prepare gear for installation or start configuration
public class AddGearActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_gear);

        final LinearLayout installView = findViewById(R.id.install);
        final LinearLayout configView = findViewById(R.id.config);

        // Both panels route to this activity's onClick, which tells them apart by view id.
        installView.setOnClickListener(this);
        configView.setOnClickListener(this);

        initializeToolbar();

    }

    private void initializeToolbar() {

        Window window = this.getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The light status bar flag draws dark icons, so they stay visible on the white status bar
        // set above.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar the styling below is skipped, while the window styling
        // above still applies.
        if (actionBar == null) return;

        // The up arrow is replaced by a cancel icon, so the home button acts as a close that
        // onOptionsItemSelected turns into a cancelled result.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.add_new_gear);

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        // The title just set from the string resource is wrapped in a span covering its whole
        // length, so it renders in black, and is then set back.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        switch (v.getId()) {
            case R.id.install:
                data.putExtra("life.axis.addGearType", "Installation");
                setResult(Activity.RESULT_OK, data);
                break;
            case R.id.config:
                data.putExtra("life.axis.addGearType", "Configuration");
                setResult(Activity.RESULT_OK, data);
                break;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The cancelled result is set before finish so that the caller receives it.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
