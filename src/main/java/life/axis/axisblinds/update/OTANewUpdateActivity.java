/*
 * Runs a firmware update for one gear device over Bluetooth and reports the outcome to the screen
 * that launched it. The flow picks a stored update image by platform type and hardware version,
 * and UpdateFileReader parses it into header values and flash rows. The device is then put into
 * bootloader mode, and BluetoothOTAHelper sends the rows, reporting each row and the completion
 * back through listener callbacks. One Handler carries the delayed start and a retry timeline at
 * 25, 45, 65, 85 and 105 seconds, which the flags EnableBootLoader, updateStarted and
 * flashingStarted steer. Every exit ends in releaseResourcesBeforeFinish, which tears down the
 * helpers, releases the wake lock and returns the firmware log record. mState records the reading,
 * scanning or flashing phase so that a recreated activity can resume.
 */
package life.axis.axisblinds.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.awsServer.cloudClass.CloudHistoryFirmwareData;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothControlHelper;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.BluetoothOTAHelper;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.common.CompleteUpdateDialog;
import life.axis.axisblinds.common.OTAErrorDialog;
import life.axis.axisblinds.common.PopupDialog;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.otaServer.Util;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The activity is the listener for every dialog, file reader and Bluetooth helper it creates, so
 * all progress, error and button events come back into this one object and share its fields.
 */
public class OTANewUpdateActivity extends BaseActivity implements
        QuitUpdateDialog.QuitUpdateDialogListener,
        CancelDialog.CancelDialogListener,
        UpdateFileReader.FileReadStatusUpdater,
        BluetoothOTAHelper.ProgressListener,
        BluetoothControlHelper.ControlHelperListener,
        NewOTAUpdateAdapter.ClickListener,
        View.OnClickListener,
        PopupDialog.popupListener,
        BluetoothGeneralHelper.BluetoothGeneralHelperListener {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; both sides must use the
     * same key for each value.
     */
    private static final String tag = "OTANewUpdateActivity";
    private static final String DEVICES_KEY = "deviceArrayList";
    private static final String DEVICE_POSITION_KEY = "position";
    private static final String ROW_MODELS_KEY = "flashRowModelArray";
    private static final String SILICON_ID_KEY = "siliconId";
    private static final String SILICON_REV_KEY = "siliconRevision";
    private static final String CHECKSUM_TYPE_KEY = "checkSumType";
    private static final String TOTAL_LINES_KEY = "totalNumberLines";
    private static final String STATE_KEY = "state";
    private static final String UPDATE_STATES_KEY = "updateStatesList";
    private static final String BLUETOOTH_OTA_HELPER = "bluetoothOTAHelper";
    private static final String CANCEL_DIALOG_KEY = "cancelDialog";
    private static final String QUIT_DIALOG_KEY = "quitDialog";

    /**
     * Phases kept in mState. onSaveInstanceState saves more data the further the phase has
     * advanced, and for any other value, such as NORMAL_STATE, it saves nothing of its own.
     */
    private static final int READING_FILE_STATE = 0;
    private static final int SCANNING_STATE = 1;
    private static final int FLASHING_STATE = 2;
    private static final int NORMAL_STATE = 3;

    /**
     * Holds only the device from the launching intent, so the adapter shows a single row and
     * positions are 0.
     */
    private ArrayList<AxisGearDevice> deviceList;
    private NewOTAUpdateAdapter updateAdapter;
    private ArrayList<FlashRowModel> mFlashRowList;
    /**
     * Header values from the parsed image, passed into BluetoothOTAHelper. They are static, so
     * they are shared by every instance of this activity in the process.
     */
    private static String mSiliconID;
    private static String mSiliconRev;
    private static String mCheckSumType;
    /**
     * Line count of the image and the denominator of every progress percentage; it is set before
     * the rows are read.
     */
    private int mTotalLines = 0;
    private int mState = 0;
    private BluetoothControlHelper mBluetoothControlHelper;
    private BluetoothOTAHelper mBluetoothOTAHelper;
    /**
     * When true, the home button opens the cancel dialog instead of finishing straight away.
     */
    private static boolean updateInprogress;
    private AxisGearDevice mDevice;
    private BluetoothDevice bltDevice;
    private CancelDialog cancelDialog;
    private QuitUpdateDialog quitDialog;
    private OTAErrorDialog errorDialog;
    /**
     * Set as soon as flashing completes; it stops disconnectConnections from treating the later
     * disconnect as a cancellation, and it selects RESULT_OK on finish.
     */
    private static boolean updateSuccess;
    /**
     * Starts true and is cleared by onSel and onSelect; nothing in this class sets it back to
     * true, and it is static, so later instances in the same process see false.
     */
    private static boolean updateNotStarted = true;
    /**
     * True while a retry reconnection is in progress; releaseResourcesBeforeReconnection keeps the
     * wake lock held while it is set.
     */
    private boolean reconState = false;


    //search parameters
    private ScanManager scanManager;
    private FrameLayout fadeScreen;
    private int mDevicePosition = 0;

    /**
     * Firmware version read from the device before the update; it is shown as the current version
     * and handed to BluetoothOTAHelper.
     */
    private static String firmware_version_current;

    /**
     * Taken from the launching intent; initializeList replaces null with
     * OTAConstants.update_display_parameter, so the value later passed to BluetoothOTAHelper is
     * never null.
     */
    private String retryFlag = "No";

    private boolean isShown = false;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private Notification newBuilder;
    private static int myPos;
    /**
     * Target for flashing, set when the launch device's address matches; the 85 second retry
     * rebuilds the OTA helper for it.
     */
    private BluetoothDevice devicetoOTA = null;
    /**
     * Row index that onError and the 85 second failure path mark as cancelled.
     */
    private static int lastClickedPosition;
    /**
     * Set when the general helper reports a connection; it stops the 25, 45 and 65 second retries.
     */
    boolean updateStarted = false;
    /**
     * Set once bootloader mode has been entered or the OTA process has been started for the
     * matching device; cancelOTA and the retry timeline both depend on it.
     */
    boolean EnableBootLoader = false;
    private ProgressBar pBar;

    private ImageView iView_one;
    private ImageView iView_two;
    private ImageView iView_three;

    TextView item_desc_one;
    TextView item_desc_two;
    TextView item_desc_three;

    private TextView currVersion;
    private TextView newVersion;

    private LinearLayout first_layout;
    private LinearLayout sec_layout;
    private LinearLayout third_layout;
    private LinearLayout fourth_layout;
    public SharedPreferences savedValues;

    private String platformType;

    private BluetoothGeneralHelper helper;
    /**
     * Set by onError so that the 85 second timer does not run the failure path a second time.
     */
    boolean dismissUpdate = false;


    /**
     * Kept so that Runnables can build Toasts, where "this" would refer to the Runnable itself.
     */
    Context context = this;

    PopupDialog popupDialog;
    /**
     * flashingStarted turns true on the first flashed row; flashingCompleted turns true only after
     * the completion popup has been shown.
     */
    boolean flashingStarted = false;
    boolean flashingCompleted = false;


    /**
     * Names of the Bluetooth and Zigbee images, or OTAConstants.invalidFile when the file is
     * missing; updateDisplayFile is the version label derived from one of them.
     */
    private static String updateFile = "";
    private static String updateZigbeeFile = "";
    private static String updateDisplayFile = "";

    /**
     * Outcome code for the firmware log: saveLogData is called with 1 on success, 2 on cancel or
     * quit and 3 on error. The field starts at 2.
     */
    private int update_status = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);

        popupDialog = new PopupDialog();
        popupDialog.setListener(this);
        popupDialog.setCancelable(false);
        // The screen stays on for the whole transfer, which can take minutes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GifImageView gifImageView = findViewById(R.id.gif_image);
        // Restarts the progress GIF from its first frame.
        drawable = (GifDrawable) gifImageView.getDrawable();
        drawable.reset();
        drawable.setLoopCount(0);


        // Both device extras and the platform extra must be present; mDevice and platformType are
        // dereferenced without null checks below.
        mDevice = getIntent().getParcelableExtra("life.axis.gearDevice");
        bltDevice = getIntent().getParcelableExtra("life.axis.bluetoothDevice");
        this.platformType = getIntent().getStringExtra("life.axis.testingPlatform");
        retryFlag = getIntent().getStringExtra("life.axis.firmwareUpdateRetry");
        Log.d(tag,"platform"+this.platformType);


        deviceList = new ArrayList<>();
        deviceList.clear();
        deviceList.add(mDevice);

        // Passing null builds fresh row states; onRestoreInstanceState rebuilds the list from
        // saved states.
        initializeList(null);
        initializeToolBar();
        initializeLayout();
        // The Handler must exist before onSel, which posts the delayed start and the retry timers
        // on it.
        handler = new Handler();
        updateInprogress = false;
        flashingStarted = false;
        updateSuccess =false;

        // Created before any saveLogData call, which fills this object in place.
        cloud_log_firmware = new CloudHistoryFirmwareData();



        // Preferences must be opened first, because checkForUpdateFile reads the file names from
        // them.
        initializefile();
        checkForUpdateFile();

        // The version label comes from the image matching the hardware; if neither constant
        // matches, newVersion keeps its layout text.
        if (mDevice.getHardwareVersion().contains(OTAConstants.bluetoothHardware)) {
            changeFileNameForDisplay(updateFile);
        } else if (mDevice.getHardwareVersion().contains(OTAConstants.zigbeeHardware)) {
            changeFileNameForDisplay(updateZigbeeFile);
        }

        // On recreation the update is not started again: onRestoreInstanceState picks it up from
        // the bundle.
        if (savedInstanceState != null) {
            return;
        }
        // A fresh launch starts the update immediately on row 0.
        onSel(0);
    }

    /**
     * Both calls open the same preference file; the field keeps the handle from the second call,
     * which the file lookups use.
     */
    public void initializefile() {
        String filePrefs = getString(R.string.preferences);
        savedValues = getSharedPreferences(filePrefs, Context.MODE_PRIVATE);

        savedValues = getSharedPreferences(filePrefs, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Only detaches this activity as listener; the helper object stays referenced, but its
     * callbacks no longer arrive here.
     */
    private void destroyControlHelper() {
        if (mBluetoothControlHelper != null) {
            mBluetoothControlHelper.setListener(null);
        }
    }
    /**
     * Shows the progress layout and hides the guide and the two completion layouts. It must run
     * after mDevice is set, because it reads the current firmware version from it.
     */
    public void initializeLayout(){
        pBar = findViewById(R.id.OTAProcessing_pbar);
        // Tints the indeterminate spinner with the accent colour; onRowFlashed hides it once the
        // first row has been sent.
        pBar.getIndeterminateDrawable().setColorFilter(pBar.getContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);


        first_layout = findViewById(R.id.ota_guide_layout);
        first_layout.setVisibility(View.GONE);
        sec_layout = findViewById(R.id.ota_update_layout);
        sec_layout.setVisibility(View.VISIBLE);
        third_layout = findViewById(R.id.ota_complete_success_layout_nf);
        third_layout.setVisibility(View.GONE);

        fourth_layout = findViewById(R.id.ota_complete_success_layout_of);
        fourth_layout.setVisibility(View.GONE);


        // Success message with an inline icon sized to the text line height
        TextView tvOTASuccess = findViewById(R.id.ota_success_text);
        int newTextHeight = tvOTASuccess.getLineHeight();
        String startingWord = getString(R.string.ota_success);
        tvOTASuccess.setText(getSpannableString(startingWord, getString(R.string.ota_success_remaining), newTextHeight));



        Button guideButton = findViewById(R.id.got_it_button);
        guideButton.setOnClickListener(this);

        Button completeButton = findViewById(R.id.got_it_button_complete);
        completeButton.setOnClickListener(this);


        //ota guide layout

        currVersion = findViewById(R.id.text_deviceName);
        newVersion = findViewById(R.id.text_deviceName1);

        // Stored as well as displayed, because initializeOTAParameters passes it to the OTA
        // helper.
        firmware_version_current = mDevice.getFirmwareVersion();
        currVersion.setText(firmware_version_current);


        iView_three = findViewById(R.id.item_description_img3);
        item_desc_three = findViewById(R.id.item_description3);

        // Each info image toggles its matching description text in onClick.
        iView_three.setOnClickListener(this);

        iView_one = findViewById(R.id.item_description_img);
        item_desc_one = findViewById(R.id.item_description);

        iView_one.setOnClickListener(this);

        iView_two = findViewById(R.id.item_description_img2);
        item_desc_two = findViewById(R.id.item_description2);

        iView_two.setOnClickListener(this);
    }

    /**
     * Builds "text1 ", then two spaces fully covered by an ImageSpan of the icon, then " text2".
     * The icon is a square newTextHeight pixels on each side, so it matches the line height. For
     * example, "Done" and "is ready" with height 40 give "Done " plus a 40x40 icon plus " is
     * ready".
     */
    public SpannableStringBuilder getSpannableString(String text1, String text2, int newTextHeight) {

        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString s1 = new SpannableString(text1+" ");
        builder.append(s1);

        SpannableString s2 = new SpannableString("  ");
        Drawable d = getResources().getDrawable(R.drawable.ic_axisx);
        d.setBounds( 0, 0, newTextHeight, newTextHeight);
        ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
        // The span covers both spaces, from 0 to 2, so the icon replaces them entirely.
        s2.setSpan(span, 0, s2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(s2);

        SpannableString s3 = new SpannableString(" "+text2);
        builder.append(s3);
        return builder;

    }



    /**
     * onCreate skips onSel when a bundle exists, so this method alone resumes the update,
     * according to the saved phase.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mDevice = savedInstanceState.getParcelable(DEVICES_KEY);
        mState = savedInstanceState.getInt(STATE_KEY);
        mDevicePosition = savedInstanceState.getInt(DEVICE_POSITION_KEY);

        initializeList(savedInstanceState.<UpdateState>getParcelableArrayList(UPDATE_STATES_KEY));

        if (mState == READING_FILE_STATE) {
            // Still in the reading phase: the image selected by OTAConstants.bluetooth_updatefile
            // is parsed again from scratch.
            prepareUpdateFile(OTAConstants.bluetooth_updatefile);
        } else {
            mTotalLines = savedInstanceState.getInt(TOTAL_LINES_KEY);
            mSiliconID = savedInstanceState.getString(SILICON_ID_KEY);
            mSiliconRev = savedInstanceState.getString(SILICON_REV_KEY);
            mCheckSumType = savedInstanceState.getString(CHECKSUM_TYPE_KEY);
            mFlashRowList = savedInstanceState.getParcelableArrayList(ROW_MODELS_KEY);
            // Scanning: the parsed data is restored and the OTA process is started again for the
            // same device.
            if (mState == SCANNING_STATE) {
                startOTAProcess(mDevice);
            } else {
                mBluetoothOTAHelper = savedInstanceState.getParcelable(BLUETOOTH_OTA_HELPER);
                // Flashing can only resume with the saved helper; without it the activity returns
                // RESULT_CANCELED with no extras.
                if (mBluetoothOTAHelper == null) {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    return;
                }
                // The restored helper must be initialized again with this activity and its
                // progress listener reattached before it can report rows.
                mBluetoothOTAHelper.initialize(this);
                mBluetoothOTAHelper.setProgressListener(this);
            }
        }
    }

    /* OTA HELPER */
    @Override
    public void onAvailableStateChanged(boolean available) {
        // Asks for bootloader mode on the first available connection. The flag is set only when
        // the request is accepted, so a later available event can try again.
        if (available && !EnableBootLoader) {
            boolean enable = mBluetoothControlHelper.EnableBootLoaderMode();
            AxisLogger.addEntry(this, tag, "Enable bootloader :" + String.valueOf(enable));
            if (enable) {
                EnableBootLoader = true;
            }
        }
    }

    /**
     * Posts the "Update in progress" notification. Android 8 and later need a channel, and
     * creating it again with the same id is allowed. Every later notify call uses the id
     * R.string.notification_number, so it replaces this same notification.
     */
    private void initializeNotification() {
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "1337";
            String channelName = "AXIS";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("OTA Notification");
            notificationChannel.setShowBadge(false);
            // A null sound keeps the many progress updates silent.
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotifyManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_system_update)
                    .setContentTitle("OTA")
                    .setContentText("Update in progress")
                    .setOngoing(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        } else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_system_update)
                    .setContentTitle("OTA")
                    .setContentText("Update in progress")
                    .setOngoing(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // mBuilder is kept, because onRowFlashed, onFlashCompleted and the cancel paths change it
        // and post it again.
        mNotifyManager.notify(R.string.notification_number, mBuilder.build());
    }

    private void initializeToolBar() {
        Window window = getWindow();

        // -1 is the ARGB int 0xFFFFFFFF, opaque white; SYSTEM_UI_FLAG_LIGHT_STATUS_BAR then draws
        // dark status icons on it.
        window.setStatusBarColor(-1);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The home button shows a cancel icon; its press goes to onOptionsItemSelected.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setElevation(0);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.updating_firmware);


        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        // The title set from the resource is wrapped again in a black ForegroundColorSpan so it
        // reads on the white bar.
        Spannable spannable = new SpannableString(getSupportActionBar().getTitle());
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(spannable);
    }

    /**
     * Chooses the row's connection state from retryFlag: the retry parameter gives
     * retry_connection, and any other non-null value or null gives update_connection. A null flag
     * is also replaced, so later code always has a value.
     */
    private void initializeList(List<UpdateState> updateStateList) {
        ListView listView = findViewById(R.id.list_updateItems);
        listView.setVisibility(View.VISIBLE);

        int connectionState = OTAConstants.update_connection;

        if(retryFlag != null){
            if(retryFlag.equals(OTAConstants.retry_display_parameter)){
                connectionState = OTAConstants.retry_connection;
            }
        }
        else{
            connectionState = OTAConstants.update_connection;
            retryFlag = OTAConstants.update_display_parameter;
        }

        // With saved states, as in onRestoreInstanceState, the rows keep their progress and flags
        // instead of starting empty.
        if (updateStateList == null) {
            updateAdapter = new NewOTAUpdateAdapter(
                    this,
                    R.layout.new_update_list_item,
                    deviceList,connectionState);
        } else {
            updateAdapter = new NewOTAUpdateAdapter(
                    this,
                    R.layout.new_update_list_item,
                    deviceList,
                    updateStateList,connectionState);
        }

        updateAdapter.setOnClickListener(this);
        listView.setAdapter(updateAdapter);
    }

    /**
     * Reports whether the default Bluetooth adapter is switched on.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        // Both "got it" buttons close the screen through finishUpdate. Each info image switches
        // its description between VISIBLE and GONE, and an INVISIBLE description also becomes
        // VISIBLE.
        switch (view.getId()) {
            case R.id.got_it_button:
                finishUpdate();
                break;
            case R.id.got_it_button_complete:
                finishUpdate();
                break;

            case R.id.item_description_img:

                if (item_desc_one.getVisibility() != View.VISIBLE) {
                    item_desc_one.setVisibility(View.VISIBLE);
                }else{
                    item_desc_one.setVisibility(View.GONE);
                }
                break;

            case R.id.item_description_img2:

                if (item_desc_two.getVisibility() != View.VISIBLE) {
                    item_desc_two.setVisibility(View.VISIBLE);
                }else{
                    item_desc_two.setVisibility(View.GONE);
                }
                break;

            case R.id.item_description_img3:

                if (item_desc_three.getVisibility() != View.VISIBLE) {
                    item_desc_three.setVisibility(View.VISIBLE);
                }else{
                    item_desc_three.setVisibility(View.GONE);
                }
                break;
        }
    }

    private CloudHistoryFirmwareData cloud_log_firmware;
    GifDrawable drawable;


    /**
     * Turns an image file name into a version label. ".cyacd" is removed, underscores become dots
     * and the first 8 characters are dropped. For example, "ABCDEFGH1_2_3.cyacd" becomes
     * "ABCDEFGH1.2.3" and then "1.2.3".
     */
    private void changeFileNameForDisplay(String updateFile) {

        try {

            if (updateFile != null) {
                updateDisplayFile = updateFile.replace(".cyacd", "");
                updateDisplayFile = updateDisplayFile.replace("_", ".");

                // If the name is shorter than 8 characters, substring throws and the catch leaves
                // the label unchanged. In that case updateDisplayFile keeps the dotted name,
                // because that assignment ran before the cut.
                String updatedFile = updateDisplayFile = updateDisplayFile.substring(8);
                newVersion.setText(updatedFile);
            }
        } catch (Exception e) {
        }

    }


    /**
     * Fills the shared log record in place. The history id joins the Bluetooth address with the
     * current time, and the version is the display label. The status is also stored in
     * update_status so that releaseResourcesBeforeFinish can tell that an error (3) was already
     * recorded.
     */
    public void saveLogData(int update_status) {

        cloud_log_firmware.setHistoryID((mDevice.getBtAddress()+ Util.getCurrentTime()));
        cloud_log_firmware.setBTAddress(mDevice.getBtAddress());
        cloud_log_firmware.setFirmwareVersion(updateDisplayFile);
        cloud_log_firmware.setPrevfirmwareVersion(mDevice.getFirmwareVersion());
        cloud_log_firmware.setUpdateDate(Util.getCurrentTime());
        cloud_log_firmware.setState(CloudHistoryFirmwareData.TO_UPDATE_STATE);
        cloud_log_firmware.setUpdateStatus(update_status);
        this.update_status = update_status;
    }


    /**
     * Only resolves names, for the version label; parsing happens in prepareUpdateFile. "external"
     * selects one pair of preference keys, and any other platform selects the "int" keys. A
     * missing preference falls back to "otafile". platformType must be non-null, because
     * equalsIgnoreCase is called on it.
     */
    private void checkForUpdateFile() {

        Log.d("debug purpose",platformType);
        File bt_file;
        String bt_fILENAME;
        File zb_file;
        String zb_fILENAME;


        if(platformType.equalsIgnoreCase("external")){
            bt_fILENAME = savedValues.getString(getString(R.string.ota_file_name), "otafile");
             bt_file = new File(getFilesDir() + "/" +bt_fILENAME);
            Log.d("OTANewUpdateActivity", "bt_fILENAME " + bt_fILENAME);

            zb_fILENAME = savedValues.getString(getString(R.string.ota_zigbee_file_name), "otafile");
            zb_file = new File(getFilesDir() + "/" + zb_fILENAME);
            Log.d("OTANewUpdateActivity", "zb_fILENAME " + zb_fILENAME);
        }
        else{
            bt_fILENAME = savedValues.getString(getString(R.string.ota_int_file_name), "otafile");
            bt_file = new File(getFilesDir() + "/" +bt_fILENAME);
            Log.d("OTANewUpdateActivity", "bt_fILENAME " + bt_fILENAME);

            zb_fILENAME = savedValues.getString(getString(R.string.ota_int_zigbee_file_name), "otafile");
            zb_file = new File(getFilesDir() + "/" + zb_fILENAME);
            Log.d("OTANewUpdateActivity", "zb_fILENAME " + zb_fILENAME);
        }

        Log.d("debug purpose", String.valueOf(bt_file.length()));
        // A missing file records OTAConstants.invalidFile instead of the name.
        if (bt_file.exists()) {
            Log.d("bt_FILE NAME", bt_fILENAME);

            updateFile = bt_fILENAME;
        } else {
            Log.d("FILE NAME", "FILE NAME DOESNT EXIST, USING OLD FIRMWARE");

            updateFile = OTAConstants.invalidFile;

        }

        if (zb_file.exists()) {
            Log.d("zb_FILE NAME", zb_fILENAME);

            updateZigbeeFile = zb_fILENAME;
        } else {
            Log.d("FILE NAME", "FILE NAME DOESNT EXIST, USING OLD FIRMWARE");

            updateZigbeeFile = OTAConstants.invalidFile;

        }

    }

    /**
     * Parses the chosen image into the fields that BluetoothOTAHelper needs. If the file is
     * missing, finishUpdate ends the activity and the method returns, so callers check
     * isFinishing() before continuing.
     */
    private void prepareUpdateFile(int fileID) {
        String fILENAME;
        File file;
        int prepared = 0;
        UpdateFileReader fileReader = null;
        // 1 selects the Zigbee image, anything else the Bluetooth image
        if (fileID != 1) {
                if(platformType.equalsIgnoreCase("external")){
                     fILENAME = savedValues.getString(getString(R.string.ota_file_name), "otafile");
                }
                else{
                     fILENAME = savedValues.getString(getString(R.string.ota_int_file_name), "otafile");
                }
                file = new File(getFilesDir() + "/" +fILENAME);
                Log.d(tag, "FILENAME " + fILENAME);

                if (!file.exists()) {
                    finishUpdate();
                    return;
                } else {
                    Log.d("FILE NAME", fILENAME);
                    fileReader = new UpdateFileReader(this, file);
                    prepared = 1;
                    updateFile = fILENAME;
                }
        } else {
                if(platformType.equalsIgnoreCase("external")){
                    fILENAME = savedValues.getString(getString(R.string.ota_zigbee_file_name), "otafile");
                }
                else {
                     fILENAME = savedValues.getString(getString(R.string.ota_int_zigbee_file_name), "otafile");
                }
                file = new File(getFilesDir() + "/" +fILENAME);
                Log.d(tag, "fILENAME " + fILENAME);

                if (!file.exists()) {
                    finishUpdate();
                    return;
                } else {
                    Log.d("FILE NAME", fILENAME);
                    fileReader = new UpdateFileReader(this, file);
                    prepared = 1;
                    updateZigbeeFile = fILENAME;

                    Log.d("FILE NAME", fILENAME);
                }
        }


        // prepared is 1 only when a reader was created, so fileReader is non-null inside this
        // block.
        if (prepared != 0) {
            fileReader.setFileReadStatusUpdater(this);
            // The header array is read positionally: silicon id, silicon revision, then checksum
            // type.
            String[] headerInfo = fileReader.analyseFileHeader();
            mSiliconID = headerInfo[0];
            mSiliconRev = headerInfo[1];
            mCheckSumType = headerInfo[2];
            // The total is taken before readDataLines, so the progress callbacks fired while
            // reading already have a denominator.
            mTotalLines = fileReader.getTotalLines();
            Log.d(tag, "Number of lines: " + mTotalLines);
            mFlashRowList = fileReader.readDataLines();
        }
    }

    @Override
    public void onFileReadProgressUpdate(int lineNumber) {

        Log.d(tag, "Line " + lineNumber + " read -- " + (int) ((float) lineNumber / (float) mTotalLines * 100) + "% completed");

        if (lineNumber == mTotalLines) {
            Log.d(tag, "Reading file complete.");
        }
    }


    /*############################# Search Start ############################################*/
    public void scanForDevice(AxisGearDevice device) {
        mState = SCANNING_STATE;
        if (bltDevice.getAddress().equalsIgnoreCase(device.getBtAddress())) {
            enableBootLoader();
            devicetoOTA = bltDevice;
        }
    }

    /**
     * Skips the bootloader request and schedules flashing directly through startOTA when the
     * launch device's address matches. Otherwise only mState changes.
     */
    public void startOTAProcess(AxisGearDevice d) {
        mState = SCANNING_STATE;
        if (bltDevice.getAddress().equalsIgnoreCase(d.getBtAddress())) {
            EnableBootLoader = true;
            devicetoOTA = bltDevice;
            startOTA(devicetoOTA);
        }
    }

    /**
     * The shared general helper is pointed at this gear and connects. DeviceDiscovered then
     * requests bootloader mode, and dataWrite reports that the request was written.
     */
    private void enableBootLoader() {
        Log.d(tag, "inside enable boot loader");
        helper = BluetoothGeneralHelper.getInstance(this);
        helper.setListener(this);
        helper.setGroupMode(false);
        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.OTAStage1);
        helper.setGear(mDevice);
        helper.ConnectToDevice(mDevice.getBtAddress());
    }

    /**
     * "ondestroy" only detaches the progress listener. Any other type unpairs and disconnects
     * first. In every case the helper is destroyed and dropped, and the control helper is
     * detached.
     */
    private void destroyHelpers(String type) {
        if (mBluetoothOTAHelper != null) {
            if (type.equalsIgnoreCase("ondestroy")) {
                mBluetoothOTAHelper.setProgressListener(null);
            } else {
                mBluetoothOTAHelper.unpairDevice();
                mBluetoothOTAHelper.disconnect();
            }
            mBluetoothOTAHelper.onDestroy();
            mBluetoothOTAHelper = null;
        }

        destroyControlHelper();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending delayed start and retry timer so none of them runs against a
        // destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // lock_status guards the release, so a lock that is not held is never released.
        if (lock_status) {
            wl.release();
            lock_status = false;
        }
        if (scanManager != null) {
            stopScan();
        }
        destroyHelpers("ondestroy");

        updateAdapter = null;
        mDevice = null;
        cancelDialog = null;
        quitDialog = null;
        errorDialog = null;


        super.onDestroy();
    }

    /**
     * Rebuilds the OTA helper for the same device right away, with no 5 second delay and no new
     * notification.
     */
    private void enableOTAAgain(BluetoothDevice bluetoothDevice){
        Log.d(tag, "destroying OTA helper");
        destroyHelpers("enableota");
        initializeOTAParameters(bluetoothDevice);

    }

    @Override
    public void onBackPressed() {
        // finishUpdate sets the result and calls finish() before the default back handling runs.
        destroyControlHelper();
        finishUpdate();
        super.onBackPressed();
    }

    /**
     * Stops scanning and detaches the listener before dropping the manager; a second call finds it
     * null and returns.
     */
    private void stopScan() {
        if (scanManager == null) {
            return;
        }
        scanManager.stopScanning();
        scanManager.setOnNewDeviceFoundListener(null);
        scanManager = null;
    }

    /*############################# Search End ############################################*/

    private void enableBootLoader(BluetoothDevice bluetoothDevice) {
        Log.d(tag, "inside enable boot loader");
        mBluetoothControlHelper = new BluetoothControlHelper(this, bluetoothDevice, mDevice);
        mBluetoothControlHelper.initialize();
        mBluetoothControlHelper.setListener(this);
    }

    private void initializeOTAParameters(BluetoothDevice bluetoothDevice) {
        Log.d(tag, "inside starting ota");
        // mState becomes FLASHING_STATE before the null check, so onSaveInstanceState treats the
        // update as flashing even when no device was given.
        mState = FLASHING_STATE;
        if (bluetoothDevice == null) {
            return;
        }
        //starting OTA
        mBluetoothOTAHelper = new BluetoothOTAHelper(
                bluetoothDevice,
                mFlashRowList,
                mCheckSumType,
                mSiliconID,
                mSiliconRev, retryFlag,firmware_version_current);
        mBluetoothOTAHelper.initialize(this);
        mBluetoothOTAHelper.setProgressListener(this);
    }

    private void startOTA(final BluetoothDevice bluetoothDevice) {

        // Flashing begins 5 seconds later. The helper is created before the notification, so
        // mBuilder is set in the same step as the first point where rows can be reported.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initializeOTAParameters(bluetoothDevice);


                initializeNotification();
            }
        }, 5000);

    }

    @Override
    public void onRowFlashed(int sentRow) {
        // Same truncated percentage as file reading; for example, 300 rows sent of 600 lines gives
        // 50.
        int progress = (int) ((float) sentRow / (float) mTotalLines * 100);

        flashingStarted = true;
        pBar.setVisibility(View.GONE);
        Log.d(tag, "Line flashed: " + sentRow + " -- progress: " + progress);
        // Progress goes both to the adapter row at mDevicePosition and to the notification, which
        // switches to a determinate bar out of 100.
        updateAdapter.getItem(mDevicePosition).setProgress(progress);
        updateAdapter.notifyDataSetChanged();
        mBuilder.setProgress(100, progress, false);
        mBuilder.setOngoing(false)
                .setAutoCancel(false);
        mNotifyManager.notify(R.string.notification_number, mBuilder.build());
    }

    @Override
    public void onDialogOkClick() {
        finishUpdate();
    }

    /**
     * Shared by all delayed work, so one removeCallbacksAndMessages(null) cancels the start delay,
     * the retry timers and the cancel steps together.
     */
    Handler handler;

    @Override
    public void onFlashCompleted() {
        // Pending retry timers are cleared first, so the 105 second timer cannot end a successful
        // update as incomplete.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAdapter.getItem(mDevicePosition).setUpdated(true);
                updateAdapter.notifyDataSetChanged();
                mBuilder.setContentText("Update complete")
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.ic_checkmark)
                        .setOngoing(false)
                        .setAutoCancel(true);
                mNotifyManager.notify(R.string.notification_number, mBuilder.build());

                showCompletePopup();

                flashingStarted = false;
                flashingCompleted = true;

            }
        }, 5000);

        // The success flags are set right away, before the 5 second delay, so a disconnect
        // arriving meanwhile is not treated as a cancellation by disconnectConnections.
        updateInprogress = false;
        updateSuccess = true;
        // "flashcompleted" unpairs and disconnects before destroying the helper.
        destroyHelpers("flashcompleted");
    }

    /**
     * Reuses one dialog instance and shows it only while it is not already added, which prevents a
     * duplicate fragment.
     */
    private void showSuccessPopup() {

        if (successDialog == null || !successDialog.isAdded()) {
            {
                if(successDialog == null)
                {
                    successDialog = new CompleteUpdateDialog();
                }
                successDialog.setCancelable(false);
                successDialog.show(getFragmentManager(), "successful update");

            }
        }
    }

    /**
     * The button has no handler, so it just dismisses. Every dismissal ends the screen through
     * finishUpdate, which returns RESULT_OK with status 1 after a successful flash.
     */
    private void showCompletePopup() {
        AlertDialog.Builder AD = new AlertDialog.Builder(this);
        AD.setTitle(R.string.ota_popup_title);
        AD.setMessage(R.string.ota_popup_message);
        AD.setPositiveButton(R.string.new_onboarding_sec_install, null);

        AD.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishUpdate();
            }
        });

        AD.show();
    }

    CompleteUpdateDialog successDialog;

    /**
     * Tears the transfer down in stages. The cancel command goes first, then the control helper is
     * detached, then the "ongoing" release unpairs and stops the service but keeps the helper for
     * finishUpdate to destroy. Status 3 is recorded before finishing, so
     * releaseResourcesBeforeFinish keeps it instead of writing 2. dismissUpdate stops the 85
     * second timer from failing the update again.
     */
    @Override
    public void onError() {
        reconState = false;
        cancelOTA();
        destroyControlHelper();
        finishOngoingUpdate();
        updateAdapter.getItem(lastClickedPosition).setCancelUpdate(true);
        updateAdapter.notifyDataSetChanged();
        Toast.makeText(this,"Update failed due to error, try again.",Toast.LENGTH_SHORT).show();
        dismissUpdate = true;
        updateInprogress = false;
        flashingStarted = false;
        saveLogData(3);
        finishUpdate();
    }
    /**
     * A Toast with a custom centred view showing the cancelling message.
     */
    private void showCancelOTAMessage(){

        Toast toast = new Toast(this);

        LinearLayout bLayout = new LinearLayout(this);

        TextView textView = new TextView(this);
        textView.setBackground(getResources().getDrawable(R.drawable.rounded_textbox));
        textView.setTextColor(getResources().getColor(R.color.lightText));
        textView.setGravity(Gravity.CENTER);
        textView.setTextAppearance(this, R.style.roboto_light_small);
        textView.setText(" Cancelling OTA...");

        bLayout.addView(textView);
        toast.setView(bLayout);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();

    }


    /**
     * A true state means the general helper connected. updateStarted then stops the early retries
     * and lets the 85 second timer rebuild the OTA helper if no row has been flashed.
     */
    @Override
    public void AvailableStateChange(boolean state) {
        if (state) {
            AxisLogger.addEntry(this, OTANewUpdateActivity.tag, "Successfully connected to device for second attempt to initialize send OTA");
            updateStarted = true;
        }
    }

    /**
     * Quitting records status 2 (cancelled) before closing.
     */
    @Override
    public void onQuitUpdateProceed() {
        quitDialog.dismiss();
        saveLogData(2);
        finishUpdate();
    }

    @Override
    public void onQuitUpdateCancel() {
        quitDialog.dismiss();
    }

    /**
     * Ignored once the update has succeeded. Otherwise the cancel command is sent only if rows
     * were already being flashed. The notification changes only in the flashing phase, and the
     * update is logged as status 2 before finishing.
     */
    @Override
    public void disconnectConnections() {
        if (!updateSuccess) {
            if (EnableBootLoader && flashingStarted) {
                cancelOTA();
            }
            destroyControlHelper();
            Toast.makeText(this.getBaseContext(), "Update cancelled, press and hold the GROUP button if white lights don't turn off automatically.", Toast.LENGTH_LONG).show();
            if (mState == FLASHING_STATE) {
                mBuilder.setContentText("Update cancelled")
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.ic_checkmark)
                        .setOngoing(false)
                        .setAutoCancel(true);
                mNotifyManager.notify(R.string.notification_number, mBuilder.build());
            }
            saveLogData(2);
            finishUpdate();
        }
    }

    /**
     * Sends the cancel command at once and again 300 ms later while flashing, then finishes at 500
     * ms. finishUpdate clears the Handler, but by then both cancel commands have already run.
     */
    @Override
    public void onDialogCancelClick() {
        cancelDialog.dismiss();
        showCancelOTAMessage();
        if (EnableBootLoader && flashingStarted) {
            cancelOTA();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelOTA();
                }
            }, 300);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                destroyControlHelper();
                Toast.makeText(OTANewUpdateActivity.this.getBaseContext(), "Update cancelled, press and hold the GROUP button if white lights don't turn off automatically.", Toast.LENGTH_LONG).show();

                if (mState == FLASHING_STATE) {
                    mBuilder.setContentText("Update cancelled")
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_checkmark)
                            .setOngoing(false)
                            .setAutoCancel(true);
                    mNotifyManager.notify(R.string.notification_number, mBuilder.build());
                }
                saveLogData(2);

                finishUpdate();

            }
        }, 500);

    }

    @Override
    public void onDialogContinueClick() {
        cancelDialog.dismiss();
    }

    /**
     * A cancel is sent only when bootloader mode was reached and an OTA helper exists.
     */
    public void cancelOTA() {
        if (EnableBootLoader && mBluetoothOTAHelper != null) {
            mBluetoothOTAHelper.cancelOTA();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before any update has started the quit dialog is shown, and during an update the cancel
        // dialog. Otherwise, for example after a failure, a Toast is shown and the screen closes.
        if (item.getItemId() == android.R.id.home) {
            if (updateNotStarted) {
                showQuitUpdateDialog();
            } else {
                if (updateInprogress) {
                    showCancelDialog();
                } else {
                    String msg = "Update cancelled, press and hold the GROUP button if white lights don't turn off automatically.";



                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    finishUpdate();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One dialog instance is reused, and its listener is set again on each show.
     */
    private void showCancelDialog() {
        if (cancelDialog == null) {
            cancelDialog = new CancelDialog();
        }
        cancelDialog.setCancelable(false);
        cancelDialog.setCancelDialogListener(this);
        cancelDialog.show(getFragmentManager(), CANCEL_DIALOG_KEY);
    }

    private void showQuitUpdateDialog() {

        if (quitDialog == null) {
            quitDialog = new QuitUpdateDialog();
        }
        quitDialog.setCancelable(false);
        quitDialog.setQuitUpdateDialogListener(this);
        quitDialog.show(getFragmentManager(), QUIT_DIALOG_KEY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fall-through is what makes the phases add up. FLASHING saves the helper plus
        // everything SCANNING saves, SCANNING saves the header values, line count and rows, and
        // READING saves only the common fields below. Any other state returns, so nothing of this
        // activity's own is saved.
        switch (mState) {
            case FLASHING_STATE:
                outState.putParcelable(BLUETOOTH_OTA_HELPER, mBluetoothOTAHelper);
            case SCANNING_STATE:
                outState.putString(SILICON_ID_KEY, mSiliconID);
                outState.putString(SILICON_REV_KEY, mSiliconRev);
                outState.putString(CHECKSUM_TYPE_KEY, mCheckSumType);
                outState.putInt(TOTAL_LINES_KEY, mTotalLines);
                outState.putParcelableArrayList(ROW_MODELS_KEY, mFlashRowList);
            case READING_FILE_STATE:
                break;

            default:
                return;
        }

        outState.putInt(DEVICE_POSITION_KEY, mDevicePosition);
        outState.putParcelable(DEVICES_KEY, mDevice);
        outState.putInt(STATE_KEY, mState);
        saveUpdateStates(outState);
    }

    /**
     * Copies each row's UpdateState so initializeList can rebuild the adapter with its progress
     * after recreation.
     */
    private void saveUpdateStates(Bundle outState) {
        ArrayList<UpdateState> updateStates = new ArrayList<>();
        for (int i = 0; i < updateAdapter.getCount(); i++) {
            updateStates.add(updateAdapter.getItem(i));
        }
        outState.putParcelableArrayList(UPDATE_STATES_KEY, updateStates);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }



    /**
     * Ends the screen. It clears pending Handler work, fully tears down the OTA helper, releases
     * the wake lock, and sets a result carrying the log record, the version label, the status and
     * the device.
     */
    private void releaseResourcesBeforeFinish(String status) {

        handler.removeCallbacksAndMessages(null);


        if (mBluetoothOTAHelper != null) {
            mBluetoothOTAHelper.unpairDevice();
            mBluetoothOTAHelper.stopBLEService();
            mBluetoothOTAHelper.disconnect();
            mBluetoothOTAHelper.onDestroy();
            mBluetoothOTAHelper = null;
        }

        if (lock_status) {
            wl.release();
            lock_status = false;
        }
        Intent returnIntent = new Intent();
        //firmware update
        if (updateSuccess) {
            saveLogData(1);
            returnIntent.putExtra("life.axis.cloudFirmwareLog", cloud_log_firmware);
            returnIntent.putExtra("life.axis.firmwareVersion", updateDisplayFile);
            returnIntent.putExtra("life.axis.updateStatus", update_status);
            returnIntent.putExtra("life.axis.gearDevice", mDevice);
            setResult(RESULT_OK, returnIntent);
        } else {
            if(update_status != 3){
                saveLogData(2);
            }
            if (status.equalsIgnoreCase("complete")) {
                returnIntent.putExtra("life.axis.cloudFirmwareLog", cloud_log_firmware);
                returnIntent.putExtra("life.axis.firmwareVersion", updateDisplayFile);
                returnIntent.putExtra("life.axis.updateStatus", update_status);
                returnIntent.putExtra("life.axis.gearDevice", mDevice);
                setResult(RESULT_CANCELED, returnIntent);
            } else {
                returnIntent.putExtra("life.axis.cloudFirmwareLog", cloud_log_firmware);
                returnIntent.putExtra("life.axis.firmwareVersion", updateDisplayFile);
                returnIntent.putExtra("life.axis.updateStatus", update_status);
                returnIntent.putExtra("life.axis.gearDevice", mDevice);
                setResult(RESULT_CANCELED, returnIntent);
            }

        }

        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }


    /**
     * Stops the current attempt without closing the screen. The wake lock is kept while a retry is
     * in progress. "current" fully destroys the OTA helper and detaches the control helper.
     * "ongoing" only unpairs and stops the service, leaving the helper object for a later finish.
     */
    private void releaseResourcesBeforeReconnection(String status) {

        if (lock_status && !reconState) {
            wl.release();
            lock_status = false;
        }

        if (status.equalsIgnoreCase("current")) {
            destroyControlHelper();
        }

        if (mBluetoothOTAHelper != null) {
            Log.d(tag, "Unpairing the device, inside finishing current update");
            mBluetoothOTAHelper.unpairDevice();
            mBluetoothOTAHelper.stopBLEService();
            if (status.equalsIgnoreCase("current")) {
                mBluetoothOTAHelper.disconnect();
                mBluetoothOTAHelper.onDestroy();
                mBluetoothOTAHelper = null;
            }
        }

        if (mState == FLASHING_STATE) {
            mBuilder.setContentText("Update cancelled")
                    .setProgress(0, 0, false)
                    .setSmallIcon(R.drawable.ic_checkmark)
                    .setOngoing(false)
                    .setAutoCancel(true);
            mNotifyManager.notify(R.string.notification_number, mBuilder.build());
        }

    }

    /**
     * Named wrappers: "complete" and "incomplete" end the screen, while "current" and "ongoing"
     * only stop the current attempt.
     */
    private void finishUpdate() {
        releaseResourcesBeforeFinish("complete");
    }

    private void finishIncompleteUpdate() {
        releaseResourcesBeforeFinish("incomplete");
    }

    private void finishCurrentUpdate() {
        releaseResourcesBeforeReconnection("current");
    }

    private void finishOngoingUpdate() {
        releaseResourcesBeforeReconnection("ongoing");
    }

    /**
     * lock_status records whether wl is held, and every release path checks it first.
     */
    private PowerManager.WakeLock wl;
    private static boolean lock_status;

    /**
     * Returns true when the app is exempt from battery optimizations; only then is a wake lock
     * taken.
     */
    public boolean CheckBatteryOptimization() {

        Log.d(tag, "checking battery optimization");
        PowerManager pwrm = (PowerManager) getSystemService(POWER_SERVICE);
        String name = getPackageName();
        if (pwrm.isIgnoringBatteryOptimizations(name))
            return true;
        else
            return false;
    }

    /**
     * Any held lock is released before a new one is taken, so repeated calls on every retry hold
     * at most one. acquire() has no timeout, so the lock lasts until a release path runs.
     */
    public void checkWakeLock() {
        if (lock_status) {
            wl.release();
            lock_status = false;
        }
        if (CheckBatteryOptimization() == true) {
            Log.d(tag, "Battery is optimized");
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wl = powerManager.newWakeLock(6, "App:WakeLock");
            wl.acquire();
            lock_status = true;
        }
    }

    /**
     * Clears the flags of the previous attempt and marks the update as in progress, which makes
     * the home button open the cancel dialog.
     */
    public void resetStates(int position) {
        dismissUpdate = false;
        reconState = false;
        EnableBootLoader = false;
        updateStarted = false;
        mDevicePosition = position;
        lastClickedPosition = position;
        updateInprogress = true;
    }

    /**
     * Adapter click path. It matches onSel but leaves the layouts alone, always uses row 0 and
     * schedules no retry timers.
     */
    @Override
    public void onSelect(int position) {
        updateNotStarted = false;
        myPos = position;
        lastClickedPosition = position;
        flashingStarted = false;

        if (mDevice.getHardwareVersion().contains(OTAConstants.zigbeeHardware)) {
            prepareUpdateFile(OTAConstants.zigbee_updatefile);
        } else {
            prepareUpdateFile(OTAConstants.bluetooth_updatefile);
        }
        // A missing update file has already finished the screen.
        if (isFinishing()) return;
        checkWakeLock();
        resetStates(0);
        updateAdapter.getItem(mDevicePosition).setCancelUpdate(false);
        updateAdapter.notifyDataSetChanged();
        startOTAProcess(mDevice);
        Toast.makeText(this,mDevice.getName()+" Updating",Toast.LENGTH_SHORT).show();
    }

    /**
     * Start path from onCreate. It shows the spinner, parses the matching image, takes the wake
     * lock and starts the OTA process, then schedules the retry timeline.
     */
    public void onSel(int position) {
        updateNotStarted = false;
        myPos = position;
        lastClickedPosition = position;
        flashingStarted = false;

        AxisGearDevice device = mDevice;
        mDevicePosition = 0;
        first_layout.setVisibility(View.GONE);
        sec_layout.setVisibility(View.VISIBLE);
        pBar.setVisibility(View.VISIBLE);
        if (device.getHardwareVersion().contains(OTAConstants.zigbeeHardware)) {
            prepareUpdateFile(OTAConstants.zigbee_updatefile);
        } else {
            prepareUpdateFile(OTAConstants.bluetooth_updatefile);
        }
        // A missing update file has already finished the screen.
        if (isFinishing()) return;
        checkWakeLock();
        resetStates(position);
        updateAdapter.getItem(mDevicePosition).setCancelUpdate(false);
        updateAdapter.notifyDataSetChanged();
        startOTAProcess(mDevice);
        Toast.makeText(this, mDevice.getName() + " Updating", Toast.LENGTH_SHORT).show();
        performRecon();
    }

    /**
     * Schedules checks at 25, 45 and 65 seconds that reconnect with attempt counters 0, 1 and 2. A
     * check at 85 seconds either fails or rebuilds the OTA helper, and a final check at 105
     * seconds gives up. For example, if the device connects at 30 s but sends no rows, the 45 and
     * 65 s checks skip, 85 s rebuilds the helper, and 105 s finishes as incomplete if still no row
     * has flashed.
     */
    public void performRecon() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Equivalent to: bootloader mode is not set, or neither a flashed row nor a
                // connection has been reported.
                if ((EnableBootLoader && !flashingStarted && !updateStarted) || !EnableBootLoader) {
                    reinitializeParameters(0);
                }
            }
        }, 25000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((EnableBootLoader && !flashingStarted && !updateStarted) || !EnableBootLoader) {
                    reinitializeParameters(1);
                }
            }
        }, 45000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((EnableBootLoader && !flashingStarted && !updateStarted) || !EnableBootLoader) {
                    reinitializeParameters(2);
                }
            }
        }, 65000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without bootloader mode or a connection the attempt fails, unless onError has
                // already handled it. With a connection but no flashed rows, only the OTA helper
                // is rebuilt.
                if (!EnableBootLoader && !updateStarted) {
                    if (!dismissUpdate) {
                        reconState = false;
                        destroyControlHelper();
                        finishCurrentUpdate();
                        changeFlashingState(false);
                        updateAdapter.getItem(lastClickedPosition).setCancelUpdate(true);
                        updateAdapter.notifyDataSetChanged();
                        updateInprogress = false;
                        Toast.makeText(context,"Update failed,try again.",Toast.LENGTH_SHORT).show();
                        finishIncompleteUpdate();

                    }

                } else if (EnableBootLoader && updateStarted && !flashingStarted) {
                    enableOTAAgain(devicetoOTA);
                }
            }
        }, 85000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both halves reduce to: no row was ever flashed and flashing did not complete.
                if ((EnableBootLoader && !flashingStarted && !flashingCompleted) || (!EnableBootLoader && !flashingStarted && !flashingCompleted)) {
                    finishIncompleteUpdate();
                }
            }
        }, 105000);

    }

    public void changeFlashingState(boolean flag) {
        flashingStarted = flag;
    }

    /**
     * Tears down the current attempt and shows the attempt number on the row as update_connection
     * plus counter; for example, counter 2 gives update_connection + 2. reconState keeps the wake
     * lock through the teardown, checkWakeLock takes it again, and startOTAProcess schedules a new
     * 5 second start.
     */
    public void reinitializeParameters(int counter) {
        Log.d(tag, "inside reconnecting OTA, attempt:" + counter);
        reconState = true;
        finishCurrentUpdate();
        updateAdapter.getItem(0).setConnectionState(OTAConstants.update_connection + counter);
        updateAdapter.notifyDataSetChanged();
        checkWakeLock();
        startOTAProcess(mDevice);
    }

    /**
     * General-helper callbacks that the update flow does not act on.
     */
    @Override
    public void onBatteryLevelReceived(int batteryLevel) {

    }

    @Override
    public void onNodeAddressReceived(byte[] nodeAddress) {

    }

    @Override
    public void DeviceDisconnected(String deviceModel, String deviceAddress) {

    }

    @Override
    public void DeviceTimedOut(String deviceModel, String deviceAddress) {

    }

    @Override
    public void dataRead(BleUtil.dataType type, String value) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * Once the device is found, the helper is asked to switch it into bootloader mode; the write
     * completion arrives in dataWrite.
     */
    @Override
    public void DeviceDiscovered(String deviceAddress) {
        helper.enableBootloaderMode(deviceAddress);
    }

    @Override
    public void dataWrite(BleUtil.dataType type) {
        // Only completion of the bootloader write matters. It sets the flag, detaches the control
        // helper and starts the OTA process, which flashes after the 5 second delay. Other write
        // types are ignored.
        switch (type) {
            case control_sh_bootloader:
                EnableBootLoader = true;
                destroyControlHelper();
                startOTAProcess(mDevice);
                break;
            default:
                break;
        }
    }

}
