/*
 * A banner view that offers a firmware update and then shows the download progress. Install calls
 * startProgressbar, which starts OtaServerHelper.DownloadTask, switches to the progress part and
 * registers this view for progress reports. At 100 percent the status text becomes tappable;
 * tapping it hides the progress part and calls the listener's updateclick.
 */
package life.axis.axisblinds.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import life.axis.axisblinds.R;
import life.axis.axisblinds.otaServer.otaServerHelper;

public class NotificationView extends FrameLayout implements View.OnClickListener, otaServerHelper.OTAServerListener {

    private Context mContext;
    NotificationListener listener;

        /**
         * Static, so every instance shares the preferences handle last assigned in
         * startProgressbar.
         */
        public static SharedPreferences savedValues;

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    otaServerHelper OtaServerHelper;

    public NotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initButton();
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initButton();
    }

    public NotificationView(Context context) {
        super(context);
        initView();
        initButton();
    }

    private void initButton() {
        findViewById(R.id.moreinfobtn).setOnClickListener(this);
        findViewById(R.id.install_btn).setOnClickListener(this);
    }

    /**
     * Must run before initButton, because the buttons only exist once this layout has been added.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        addView(inflater.inflate(R.layout.notification_firstview, null));
        findViewById(R.id.notification_view).setVisibility(View.VISIBLE);
        findViewById(R.id.download_view).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // statustxt only gets this listener in startProgressbar, so its case applies after a
        // download has started.
        switch (v.getId()) {
        case R.id.install_btn:
            startProgressbar();
            break;

        case R.id.statustxt:
            startUpdate();
            findViewById(R.id.download_view).setVisibility(View.GONE);
            break;

        }
    }

    private void startUpdate() {
         // setListener must be called before the status text can be tapped, or this throws
         // NullPointerException.
         listener.updateclick();
    }


    public void startProgressbar(){
        //Start the OTA Server Connection
        OtaServerHelper = new otaServerHelper(this.getContext());

        OtaServerHelper.setListener(this);

        savedValues = getContext().getSharedPreferences(getContext().getString(R.string.preferences), Context.MODE_PRIVATE);
        // The file name stored under ota_file_name selects what to download, and "noname" is sent
        // when none is stored.
        String strCurrentVersion = savedValues.getString(getContext().getString(R.string.ota_file_name), "noname");

        //Start the OTA download of the new update
        OtaServerHelper.DownloadTask(strCurrentVersion);

        //Start displaying the progress bar UI
        findViewById(R.id.notification_view).setVisibility(View.GONE);
        findViewById(R.id.download_view).setVisibility(View.VISIBLE);
        // Stays disabled until setServerProgress reports 100, so the install tap is only possible
        // once the download has finished.
        findViewById(R.id.statustxt).setEnabled(false);
        findViewById(R.id.statustxt).setOnClickListener(this);

    }

    @Override
    public void setMessage(String message) {


    }

    //ProgressBar Listener
    @Override
    public void setServerProgress(int progress) {
        //If the progress is complete show the complete UI
        ProgressBar pg = findViewById(R.id.install_progressbar);

        // Only exactly 100 completes the download: the spinner hides, the bar fills and the status
        // text is enabled. Any other value, e.g. 45, just moves the bar.
        if (progress == 100){
            findViewById(R.id.circular_progresBar).setVisibility(INVISIBLE);
            pg.setProgress(100);
            ((TextView)findViewById(R.id.statustxt)).setText("Completed, tap to install");
            findViewById(R.id.statustxt).setEnabled(true);


        } else {
            pg.setProgress(progress);
        }

    }

    public interface NotificationListener {

        void updateclick();
    }
}
