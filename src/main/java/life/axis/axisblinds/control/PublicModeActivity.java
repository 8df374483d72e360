/*
 * Shows a one-minute countdown and closes itself when it reaches zero or when the toolbar's back
 * arrow is pressed. A Timer fires every second from creation and hands each tick to the UI thread,
 * which updates the label and counts down the shared seconds field. onDestroy cancels the timer so
 * no ticks arrive after the screen is gone.
 */
package life.axis.axisblinds.control;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.Timer;
import java.util.TimerTask;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;

public class PublicModeActivity extends BaseActivity {
    public int seconds = 60;
    public int minutes = 0;
    private final Timer timer = new Timer();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.public_mode_layout);
        final TextView tv = findViewById(R.id.text_timer);
        initializeToolbar();
        // Zero initial delay and a 1000 ms fixed rate: the first tick shows "00:60" at once, and
        // sixty ticks later "00:0" is shown and the activity finishes, about a minute in all. The
        // value is not zero-padded, so nine seconds reads "00:9".
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tick that reaches zero still writes the label and decrements once
                        // more before the activity closes.
                        if (seconds == 0) {
                            timer.cancel();
                            finish();
                        }
                        tv.setText("00:" + String.valueOf(seconds));
                        seconds--;
                    }
                });
            }
        }, 0, 1000);
    }

    private void initializeToolbar() {
        // Sets the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.public_mode_title);

        // The title is rewrapped in a span that colours all of it black.
        Spannable spannable = new SpannableString(getSupportActionBar().getTitle());
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannable.length(), Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(spannable);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

}
