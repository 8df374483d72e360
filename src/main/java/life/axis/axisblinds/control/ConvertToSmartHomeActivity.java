/*
 * Converts a single gear to smart home mode over Bluetooth and shows the progress, success and
 * failure screens for it. onCreate takes the gear from the launching intent, points the shared
 * BluetoothGeneralHelper at it, connects, arms a 20-second failure timeout, and starts a thread
 * that fills a progress ring from 0 to 100 percent before asking the helper to update smart home.
 * The helper reports back through the listener callbacks: a feedback read triggers setSmartHome,
 * and a shfeedback read decides success or failure by comparing the returned string. Success
 * enables Done and returns RESULT_OK with the gear; failure offers Try again, which reconnects and
 * restarts both progress and timeout, while cancel or an error disconnection returns
 * RESULT_CANCELED. The success flag, writeSmart and pStatus are shared between the timeout, the
 * progress thread and the callbacks.
 */
package life.axis.axisblinds.control;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.gears.AxisGearDevice;

/**
 * Serves as its own click listener and as the helper's listener, so every Bluetooth result arrives
 * through the callback methods below.
 */
public class ConvertToSmartHomeActivity extends BaseActivity implements View.OnClickListener, BluetoothGeneralHelper.BluetoothGeneralHelperListener {

    private BluetoothGeneralHelper helper;
    private AxisGearDevice device;
    private BluetoothDevice btDevice;
    private Handler handler;
    private boolean confirm;
    private static final byte[] noFeedback = new byte[]{0x00,0x00};
    private static final byte[] smartHomeSuccess = new byte[]{0x01,0x01};
    private static final byte[] smartHomeFailure = new byte[]{0x00,0x01};
    /**
     * Failure timeout in milliseconds (20 s). The progress thread needs 101 steps of 100 ms, about
     * 10.1 s, before it sends the update, which leaves roughly 10 s for the gear to answer.
     */
    private int TimeOutDelay=20000;
    private int SmartHomeDelay=1000;
    /**
     * Delay in milliseconds before setLayout swaps the visible panel.
     */
    private int LayoutDelay=500;
    RelativeLayout layout_convert, layout_success, layout_fail, layout_sh, layout_failure;
    TableLayout tb_layout;
    private TextView cancel_btn, done_button, smart_home_text, txtProgress,success_smart_home_text;
    private ProgressBar progress_bar;
    private View progress_view, success_view;

    private TextView progress_text;
    /**
     * Expected shfeedback strings. A reply matching none of the three changes nothing on screen,
     * so the timeout then decides the outcome.
     */
    private final String smarthome_noFeedback = "0000";
    private final String smartHome_success= "0101";
    private final String smartHome_failure= "0001";
    private TextView cancelFailBtn,cancelBtn,doneBtn;
    /**
     * Set once setSmartHome has been issued, so later DeviceDiscovered calls no longer reset
     * scheduling; tryAgain clears it.
     */
    private boolean writeSmart = false;
    /**
     * Set only by a success shfeedback reply; both timeout runnables check it before showing
     * failure.
     */
    private boolean success = false;
    boolean smartHomeSent = false;
    /**
     * Percent shown on the ring, advanced by the progress thread and read by the runnables it
     * posts; Try again resets it to 0.
     */
    private int pStatus = 0;
    private ProgressBar progressBar;
    private Button tryAgainBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smarthome_layout);
        // Bound to the main looper, so the timeout, progress updates and layout swaps all run on
        // the UI thread and can all be cancelled at once with removeCallbacksAndMessages.
        handler = new Handler(getMainLooper());

        layout_convert = findViewById(R.id.c_smart_home_mode);
        layout_success = findViewById(R.id.l_smart_home_success);
        layout_fail = findViewById(R.id.l_smart_home_failure);
        layout_sh = findViewById(R.id.smart_layout);
        layout_sh.setVisibility(View.VISIBLE);
        layout_failure = findViewById(R.id.smart_layout_fail);
        layout_failure.setVisibility(View.GONE);
        tb_layout = findViewById(R.id.smart_table);
        tb_layout.setVisibility(View.VISIBLE);
        cancel_btn = findViewById(R.id.cancelbtn);
        cancel_btn.setVisibility(View.VISIBLE);
        done_button = findViewById(R.id.done_button);
        done_button.setEnabled(false);

        progress_bar = findViewById(R.id.progressBar);
        progress_bar.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress_drawable));
        progress_text = findViewById(R.id.txtProgress);
        progress_text.setText("");
        progress_text.setTextColor(getResources().getColor(R.color.colorAccent));
        smart_home_text = findViewById(R.id.text_smarthome);
        smart_home_text.setText(R.string.converting_smart_home_mode);
        success_smart_home_text = findViewById(R.id.text_smarthome1);
        success_view = findViewById(R.id.smart_layout_progress1);
        progress_view = findViewById(R.id.smart_layout_progress);
        // The progress thread animates these two views found inside progress_view, while
        // progress_bar and progress_text, looked up from the whole layout, are only restyled.
        txtProgress=progress_view.findViewById(R.id.txtProgress);
        progressBar=progress_view.findViewById(R.id.progressBar);

        intializeButton();

        // The gear extra must be present, because its Bluetooth address is used a few lines below
        // to connect.
        device = getIntent().getParcelableExtra("life.axis.gearDevice");
        btDevice = getIntent().getParcelableExtra("life.axis.bluetoothDevice");

        // getInstance returns the shared helper; replacing its listener routes all connection and
        // read callbacks to this activity.
        helper = BluetoothGeneralHelper.getInstance(this);

        helper.setListener(this);
        confirm = getIntent().getExtras().getBoolean("DialogClickConfirm");

        // The helper is configured for a single gear with Control logging before the connection
        // starts, so the callbacks refer to this gear.
        helper.setGroupMode(false);
        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.Control);
        helper.setGear(device);

        helper.ConnectToDevice(device.getBtAddress());

        // One-shot timeout: if no success reply has arrived after TimeOutDelay, the failure screen
        // is shown. loadFailure clears the handler, which also drops this runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("smart home","timedout");
                            loadFailure();
                        }
                    });
                }
            }
        }, TimeOutDelay);
        // Progress starts at the same time as the connection and does not wait for it; the update
        // is sent only when the count finishes.
        setCustomProgress();
    }
    /**
     * Runs on a background thread, posting each percent to the UI through the handler and sleeping
     * 100 ms between steps, then asks the helper to update smart home on the UI thread.
     */
    public void setCustomProgress(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("smart home","inside custom progress");
                while (pStatus <= 100) {
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(pStatus);
                            txtProgress.setText(pStatus + " %");
                        }
                    });

                    try {
                        // Sleep for 100 milliseconds.
                        // Just to display the progress slowly
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The increment happens on this thread, so a posted runnable may show a value
                    // one higher than when it was queued.
                    pStatus++;
                }
                // The loop ends only once pStatus passes 100, that is at 101, so this block runs
                // after the full count.
                if(pStatus>100){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("smart home","read characteristic");
                            // The helper's reply to this request comes back as a dataRead call,
                            // which drives the next step.
                            helper.updateSmartHome(device.getBtAddress(), 2);
                        }
                    });
                }
            }
        }).start(); // Start the operation
    }
    /**
     * Only the two cancel buttons are wired here; done_button gets its handler from loadSuccess or
     * loadFailure.
     */
    public void intializeButton() {
        cancelBtn =findViewById(R.id.cancelbtn);
        cancelBtn.setOnClickListener(this);
        cancelFailBtn = findViewById(R.id.failure_cancelbtn);
        cancelFailBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both cancel buttons take the same path: release the gear and return RESULT_CANCELED.
        switch(v.getId())   {
            case R.id.cancelbtn:
                finishActivity();
                break;
            case R.id.failure_cancelbtn:
                finishActivity();
                break;
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Releases the gear's GATT connection, detaches the listener and sets RESULT_OK with the gear,
     * but does not finish; the Done button does that. If helper is null, no result is set.
     */
    protected void completeActivity() {
        if(helper != null)  {
            helper.removeGatt(device.getBtAddress());
            helper.setListener(null);
            Log.d("convert smart home", "destroying smart home activity");
            Intent intent = new Intent();
            intent.putExtra("life.axis.gearDevice", device);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Releases the connection when a helper exists, then always returns RESULT_CANCELED with the
     * gear and closes the screen.
     */
    protected void finishActivity() {
        if(helper != null)  {
            helper.removeGatt(device.getBtAddress());
            helper.setListener(null);
        }
        Intent intent = new Intent();
        intent.putExtra("life.axis.gearDevice", device);
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }
    @Override
    protected void onResume()  {
        super.onResume();
        helper.reinitialize();
        helper.setListener(this);
    }

    /**
     * Switches the progress panel to the success panel, enables Done and records the OK result.
     * The work is wrapped in runOnUiThread so it can be called from any thread.
     */
    protected void loadSuccess() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancel_btn.setVisibility(View.INVISIBLE);
                progress_view.setVisibility(View.GONE);
                success_view.setVisibility(View.VISIBLE);
                smart_home_text.setVisibility(View.GONE);
                success_smart_home_text.setVisibility(View.VISIBLE);
                // The text is changed while hidden, so it reads as converted if that view is shown
                // again.
                smart_home_text.setText(R.string.converted_smart_home_mode);
                done_button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                done_button.setEnabled(true);
                done_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Called last, after the views are updated; a later Done press finishes with the
                // RESULT_OK set here.
                completeActivity();

            }
        });
    }

    /**
     * Touches views directly, so it must run on the UI thread; both the timeout and the shfeedback
     * path call it from there.
     */
    protected void loadFailure() {
        this.layout_sh.setVisibility(View.GONE);
        tb_layout.setVisibility(View.GONE);
        layout_failure.setVisibility(View.VISIBLE);
        cancel_btn.setVisibility(View.VISIBLE);
        TextView txtView = findViewById(R.id.text_smarthome_failed);
        int height = txtView.getLineHeight();
        // Builds the message as failure text, gear icon, then follow-up text; see
        // getSpannableString.
        txtView.setText(getSpannableString(getString(R.string.smart_home_mode_failed), getString(R.string.smart_home_mode_fail),height));
        done_button.setBackgroundColor(getResources().getColor(R.color.colorAccentRed));
        done_button.setText(R.string.smart_home_try_again);
        done_button.setEnabled(true);
        // Try again restores the converting screen and its Done state, then reconnects through
        // tryAgain.
        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to 0 makes the new progress thread run the full 101 steps again.
                pStatus=0;
                progress_bar.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress_drawable));
                progress_text.setText("");
                progress_text.setTextColor(getResources().getColor(R.color.colorAccent));
                layout_sh.setVisibility(View.VISIBLE);
                tb_layout.setVisibility(View.VISIBLE);
                layout_failure.setVisibility(View.GONE);
                cancel_btn.setVisibility(View.VISIBLE);
                smart_home_text.setText(R.string.converting_smart_home_mode);
                done_button.setBackgroundColor(getResources().getColor(R.color.smart_background));
                done_button.setText(R.string.done);
                done_button.setEnabled(false);
                done_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                tryAgain();
            }
        });
        // Clears every pending runnable, including the timeout and queued progress updates, so a
        // stale timeout cannot trigger a second failure screen.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Repeats the onCreate connection sequence on the shared helper and clears writeSmart, so
     * discovery resets scheduling again.
     */
    public void tryAgain(){
        writeSmart = false;
        // If either gear object is missing, nothing reconnects and no progress runs, but the
        // timeout below is still armed and brings the failure screen back after 20 s.
        if(btDevice != null && device != null) {
            helper = BluetoothGeneralHelper.getInstance(this);

            helper.setListener(this);

            helper.setGroupMode(false);
            helper.setOperationType(AWSCloudWatchLog.LogStatusAction.Control);
            helper.setGear(device);

            helper.ConnectToDevice(device.getBtAddress());
            setCustomProgress();
        }
        // New one-shot timeout, needed because loadFailure removed the earlier one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!success) {
                    loadFailure();
                }
            }
        }, TimeOutDelay);

    }

    /**
     * Shows one of three panels after LayoutDelay: 1 converting, 2 success, 3 failure; any other
     * value changes nothing.
     */
    protected void setLayout(final int layoutID) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch(layoutID) {
                    case 1:
                        layout_convert.setVisibility(View.VISIBLE);
                        layout_success.setVisibility(View.GONE);
                        layout_fail.setVisibility(View.GONE);
                        break;
                    case 2:
                        layout_convert.setVisibility(View.GONE);
                        layout_success.setVisibility(View.VISIBLE);
                        layout_fail.setVisibility(View.GONE);
                        break;
                    case 3:
                        layout_convert.setVisibility(View.GONE);
                        layout_success.setVisibility(View.GONE);
                        layout_fail.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }, LayoutDelay);

    }

    /**
     * Until setSmartHome has been sent, each discovery sets flow status 1 and resets scheduling
     * for that address.
     */
    @Override
    public void DeviceDiscovered(String address) {
        if(!writeSmart) {
            helper.setFlowStatus(1);
            helper.resetScheduling(address);
        }

    }

    @Override
    public void DeviceDisconnected(String address, final String disconnectionReason) {
        // Only the error disconnection reason ends the screen; any other reason is ignored.
        if(disconnectionReason.equals("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR")) {
            Log.d("smart home","Smart Home Failure");
            helper.removeGatt(address);
            handler.removeCallbacksAndMessages(null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Gear has disconnected.", Toast.LENGTH_LONG).show();
                }
            });
            // Runs right after the toast is queued, so the message stays visible after the
            // activity closes.
            finishActivity();
        }
    }

    @Override
    public void dataWrite(BleUtil.dataType datatypeenum) {

        switch (datatypeenum) {
            case control_sh_bootloader:
                Log.d("smart home","setting update smart");
                break;
            default:
                break;
        }

    }

    @Override
    public void DeviceTimedOut(String address, String disconnectionReason) {
    }

    /**
     * Releases the gear, cancels pending timeout and progress posts, tells the user and returns
     * RESULT_CANCELED.
     */
    @Override
    public void disconnectConnections() {
        Log.d("smart home","Smart Home Failure");
        helper.removeGatt(device.getBtAddress());
        handler.removeCallbacksAndMessages(null);

        Toast.makeText(getApplicationContext(), "Unexpected disconnection or Gear has timed out.", Toast.LENGTH_LONG).show();
        finishActivity();
    }

    @Override
    public void dataRead(BleUtil.dataType datatypeenum, String characteristic) {
        switch (datatypeenum) {
            // A feedback read is the answer to the update request sent when progress finishes; it
            // triggers the smart home write and marks it as sent.
            case feedback:

                    Log.d("smart home","reading update smart");
                    Log.d("smart home","setting smart");
                    helper.setSmartHome(device.getBtAddress());
                    writeSmart = true;

                break;

            // The reply to the smart home write; a null characteristic is ignored, leaving the
            // timeout to decide.
            case shfeedback:

                if(characteristic != null) {
                    Log.d("node address", String.valueOf(characteristic));
                    final String finalFeedback = characteristic;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, "0101" sets success and shows the success screen,
                            // "0001" shows the failure screen, and "0000" is only logged while the
                            // timeout keeps running.
                            if (finalFeedback.equals(smarthome_noFeedback)) {
                                Log.d("Smart Home No Feedback", String.valueOf(finalFeedback));
                            } else if (finalFeedback.equals(smartHome_success)) {
                                success = true;
                                Log.d("Smart Home Success", String.valueOf(finalFeedback));
                                loadSuccess();
                            } else if (finalFeedback.equals(smartHome_failure)) {
                                success = false;
                                Log.d("Smart Home Failure", String.valueOf(finalFeedback));
                                loadFailure();
                            }

                        }
                    });
                }
            // shfeedback has no break and falls through to here, which does nothing.
            default:
                break;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }


    /**
     * Returns textString, a space, two spaces drawn as the gear icon, a space and playStoreString,
     * in that order.
     */
    public SpannableStringBuilder getSpannableString(String textString, String playStoreString,int height){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString firstPart = new SpannableString(textString+" ");
        builder.append(firstPart);
        SpannableString playStoreStr = new SpannableString("  ");
        Drawable img = getResources().getDrawable(R.drawable.ic_axisx);
        // The icon is 20 by 20 dp, turned into pixels by dp2px before setting its bounds.
        int width =  20;
        int dHeight = 20;
        img.setBounds(0,0,dp2px(width),dp2px(dHeight));
        ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BOTTOM);
        // The ImageSpan covers both placeholder spaces, indices 0 to 2, so together they draw as a
        // single icon aligned to the text bottom.
        playStoreStr.setSpan(span,0,playStoreStr.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(playStoreStr);
        SpannableString lastPart = new SpannableString(" "+playStoreString);
        builder.append(lastPart);
        return builder;
    }
    /**
     * Converts dp to pixels with the screen density, rounding to nearest; for example, 20 dp at
     * density 2.625 gives 52.5 + 0.5 = 53 px, and at density 1.5 gives 30.5, truncated to 30 px.
     */
    protected int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
