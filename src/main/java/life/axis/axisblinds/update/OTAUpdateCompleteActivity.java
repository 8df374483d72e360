/*
 * Runs a firmware update for one gear device over Bluetooth, from picking the update file to
 * returning a result to the calling screen. At startup it reads the device, Bluetooth device,
 * platform type and retry flag from the intent. It finds the update file name in shared
 * preferences and in the app's files directory. When the user selects the device in the list, the
 * file header and rows are parsed and handed to BluetoothOTAHelper, which reports progress through
 * onRowFlashed and onFlashCompleted to the list adapter and to a notification. Timers posted by
 * performRecon retry at 20, 40 and 60 seconds and give up at 80 or 100 seconds if flashing has not
 * begun. Every exit path ends in releaseResourcesBeforeFinish, which builds the result intent
 * carrying the cloud history record.
 */
package life.axis.axisblinds.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import life.axis.axisblinds.common.OTAErrorDialog;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.otaServer.Util;

/**
 * Implements the listener interfaces of the dialogs, file reader and Bluetooth helpers, so all of
 * their callbacks land here. They coordinate through the shared flags below, EnableBootLoader,
 * updateStarted, flashingStarted and dismissUpdate, rather than through return values. Those flags
 * are read from the main thread handler and from the helper callbacks alike.
 */
public class OTAUpdateCompleteActivity extends BaseActivity implements QuitUpdateDialog.QuitUpdateDialogListener,
		CancelDialog.CancelDialogListener, UpdateFileReader.FileReadStatusUpdater, BluetoothOTAHelper.ProgressListener,
		BluetoothControlHelper.ControlHelperListener, UpdateAdapter.ClickListener, View.OnClickListener,BluetoothGeneralHelper.BluetoothGeneralHelperListener {

    /**
     * Holds the update file names. initializefile must assign it before checkForUpdateFile or
     * prepareUpdateFile reads it.
     */
    public SharedPreferences savedValues;

	// State values
	private static final int READING_FILE_STATE = 0;
	/**
	 * mState only moves forward: READING_FILE_STATE, then SCANNING_STATE (startOTAProcess), then
	 * FLASHING_STATE (initializeOTAParameters). onSaveInstanceState saves more data the further
	 * along it is.
	 */
	private static final int SCANNING_STATE = 1;
	private static final int FLASHING_STATE = 2;

	// For saving/restoring state
	private static final String DEVICES_KEY = "deviceArrayList";
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both sides must use
	 * the same key for each value.
	 */
	private static final String DEVICE_POSITION_KEY = "position";
	private static final String TOTAL_LINES_KEY = "totalNumberLines";
	private static final String SILICON_ID_KEY = "siliconId";
	private static final String SILICON_REV_KEY = "siliconRevision";
	private static final String CHECKSUM_TYPE_KEY = "checkSumType";
	private static final String ROW_MODELS_KEY = "flashRowModelArray";
	private static final String QUIT_DIALOG_KEY = "quitDialog";
	private static final String CANCEL_DIALOG_KEY = "cancelDialog";
	private static final String BLUETOOTH_OTA_HELPER = "bluetoothOTAHelper";
	private static final String STATE_KEY = "state";
	private static final String UPDATE_STATES_KEY = "updateStatesList";

	// View references
	private UpdateAdapter updateAdapter;
	private QuitUpdateDialog quitDialog;
	private CancelDialog cancelDialog;
	private OTAErrorDialog errorDialog;

    // Global variables
    private static final String tag = "OTAUpdateActivity";
    private static final int NORMAL_STATE = 3;
    private int mTotalLines = 0;
    /**
     * Static, so it is shared by every instance in the process. It is reset in onCreate and set
     * true only in onFlashCompleted. It chooses the success branch of releaseResourcesBeforeFinish
     * and makes disconnectConnections do nothing.
     */
    private static boolean updateSuccess;
    private ArrayList<AxisGearDevice> deviceList;
    private AxisGearDevice mDevice;

    // Storing values for entering row values in cloud
    private CloudHistoryFirmwareData cloud_log_firmware;
    /**
     * Header values parsed from the update file by prepareUpdateFile; they are passed to the
     * BluetoothOTAHelper constructor.
     */
    private static String mSiliconID;
    private static String mSiliconRev;
    private static String mCheckSumType;

    /**
     * Device firmware version before the update. It is shown as the current version, passed to the
     * OTA helper, and compared in onFlashCompleted to choose the completion layout.
     */
    private static String firmware_version_current;
    private String platformType;

    private int mState = READING_FILE_STATE;
    /**
     * Adapter index of the item whose progress and flags are updated. resetStates sets it to the
     * selected position.
     */
    private int mDevicePosition = 0;
    /**
     * Parsed data rows from the update file; the OTA helper receives this list and writes it to
     * the device.
     */
    private ArrayList<FlashRowModel> mFlashRowList;
    /**
     * Set to the intent's Bluetooth device once its address matches the gear; the 80 second timer
     * passes it to enableOTAAgain.
     */
    private BluetoothDevice devicetoOTA = null;
    /**
     * Set by AvailableStateChange(true) and cleared by resetStates. Together with the flags below
     * it decides what each performRecon timer does.
     */
    boolean updateStarted =false;

    /**
     * True only while wl holds the wake lock. Every release site checks it first, then clears it.
     */
    private static boolean lock_status;

    /**
     * True once bootloader mode is requested or assumed. cancelOTA and the retry timers check it.
     */
    boolean EnableBootLoader = false;

    Handler handler;
    /**
     * Set by onError, so the 80 second timer skips its own failure handling for an attempt that
     * has already failed.
     */
    boolean dismissUpdate = false;

    /**
     * Update file names found by checkForUpdateFile or prepareUpdateFile. OTAConstants.invalidFile
     * is used when the file is absent. updateDisplayFile is the trimmed form shown as the new
     * version and logged to the cloud.
     */
    private static String updateFile = "";
    private static String updateDisplayFile = "";
    private static String updateZigbeeFile = "";

    Context context = this;

    private BluetoothDevice bltDevice;

    private static int popupCount = 0;

    /**
     * Decide what the toolbar home button does: quit dialog before any selection, cancel dialog
     * while updating, direct finish otherwise.
     */
    private static boolean updateNotStarted = true;
    private static boolean updateInprogress = false;

    private static boolean locationStatus = false;

    private BluetoothGeneralHelper helper;

    /**
     * Becomes true on the first onRowFlashed. It gates cancelOTA in the cancel paths and stops the
     * retry timers from restarting a running flash.
     */
    boolean flashingStarted = false;

    /**
     * Index of the item last selected; the failure paths mark that adapter item as cancelled.
     */
    private static int lastClickedPosition;

    private static int myPos;

    private NotificationCompat.Builder mBuilder;
    private Notification newBuilder;

    private PowerManager.WakeLock wl;
    private NotificationManager mNotifyManager;

    /**
     * Retry marker from the intent. initializeList replaces a null value, so the OTA helper later
     * receives a non-null flag.
     */
    private String retryFlag = "No";

    private ProgressBar pBar;

    private LinearLayout first_layout,sec_layout,third_layout,fourth_layout;

    private TextView currVersion,newVersion;

    private ImageView iView_one, iView_two;
    TextView item_desc_one,item_desc_two;

    /**
     * True while reinitializeParameters tears down an attempt, so
     * releaseResourcesBeforeReconnection keeps the wake lock for the retry.
     */
    private boolean reconState = false;

	///	END OF INITIAL ATTRIBUTES	///

    private BluetoothControlHelper mBluetoothControlHelper;
	// Instance variables of possible connected services;

	// Scanning members
	private BluetoothOTAHelper mBluetoothOTAHelper;
	private ScanManager scanManager;
	private FrameLayout fadeScreen;

	/**
	 * Last status passed to saveLogData. This class uses 1 for success, 2 for cancel or quit and 3
	 * for error. releaseResourcesBeforeFinish does not overwrite 3.
	 */
	private int update_status = 2;


	///		CONSTRUCTORS		///

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_activity);

        // Both devices come from the intent. initializeLayout and the OTA steps assume they are
        // non-null.
        mDevice =  getIntent().getParcelableExtra("life.axis.gearDevice");
		bltDevice = getIntent().getParcelableExtra("life.axis.bluetoothDevice");
		platformType =  getIntent().getStringExtra("life.axis.testingPlatform");
		retryFlag =  getIntent().getStringExtra("life.axis.firmwareUpdateRetry");

		Log.d(tag, platformType);

		// initializeLayout reads mDevice's firmware version, so mDevice must be assigned before it
		// runs.
		initializeToolBar();
		initializeLayout();
		// The list always holds exactly this one device.
		deviceList = new ArrayList<>();
		deviceList.clear();
		deviceList.add(mDevice);

		handler = new Handler();

		updateInprogress = false;
		flashingStarted = false;

		// A null list makes the adapter start with fresh update states.
		initializeList(null);
		updateSuccess = false;

		cloud_log_firmware =new CloudHistoryFirmwareData();

        // initializefile must come first because checkForUpdateFile reads savedValues.
        initializefile();
		checkForUpdateFile();

		// Shows the new version from the Bluetooth or Zigbee file name, depending on the hardware.
		// For any other hardware the new version text stays unset.
		if(mDevice.getHardwareVersion().contains(OTAConstants.bluetoothHardware)) {
			changeFileNameForDisplay(updateFile);
		}else if(mDevice.getHardwareVersion().contains(OTAConstants.zigbeeHardware)) {
			changeFileNameForDisplay(updateZigbeeFile);
		}

	}

	public void initializefile() {

        // The field keeps the preferences returned by the second call.
        savedValues = this.getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

        savedValues = this.getSharedPreferences(getString(R.string.preferences), Context.MODE_MULTI_PROCESS);

    }

	/**
	 * Only detaches this activity as listener, so later callbacks from the control helper no
	 * longer reach onAvailableStateChanged or dataWrite; the field itself keeps its reference.
	 */
	private void destroyControlHelper()
	{
		if(mBluetoothControlHelper!=null)
		{
			mBluetoothControlHelper.setListener(null);
		}
	}

	/**
	 * Four panels share the screen. The guide shows first; onSelect switches to the update panel,
	 * and onFlashCompleted shows one of the two completion panels.
	 */
	public void initializeLayout()
	{

         pBar =findViewById(R.id.OTAProcessing_pbar);
		// Tints the indeterminate spinner orange; onRowFlashed hides it once rows start flashing.
		pBar.getIndeterminateDrawable().setColorFilter(
				pBar.getContext().getResources().getColor(R.color.orange),
				PorterDuff.Mode.SRC_IN);

		first_layout = findViewById(R.id.ota_guide_layout);
		first_layout.setVisibility(View.VISIBLE);
		sec_layout = findViewById(R.id.ota_update_layout);
		sec_layout.setVisibility(View.GONE);
		third_layout = findViewById(R.id.ota_complete_success_layout_nf);
		third_layout.setVisibility(View.GONE);
		fourth_layout = findViewById(R.id.ota_complete_success_layout_of);
		fourth_layout.setVisibility(View.GONE);

		TextView text_success = findViewById(R.id.ota_success_text);

		// The text line height sizes the inline icon so it matches the surrounding text.
		int height = text_success.getLineHeight();
		text_success.setText(getSpannableString(getString(R.string.ota_success), getString(R.string.ota_success_remaining), height));

		Button got_it_button = findViewById(R.id.got_it_button);

		got_it_button.setOnClickListener(this);

		Button got_it_button_complete = findViewById(R.id.got_it_button_complete);

		got_it_button_complete.setOnClickListener(this);

		currVersion = findViewById(R.id.text_deviceName);
		newVersion = findViewById(R.id.text_deviceName1);

		firmware_version_current = mDevice.getFirmwareVersion();

		currVersion.setText(firmware_version_current);

		iView_one = findViewById(R.id.item_description_img);
		item_desc_one = findViewById(R.id.item_description);

		iView_one.setOnClickListener(this);

		iView_two = findViewById(R.id.item_description_img2);
		item_desc_two = findViewById(R.id.item_description2);

		iView_two.setOnClickListener(this);
	}


	/**
	 * Builds "first, icon, second" with a height by height icon. For example, "Done" and "ok" give
	 * "Done " plus two spaces drawn as the icon plus " ok".
	 */
	public SpannableStringBuilder getSpannableString(String firstString, String secondString, int height) {


		SpannableStringBuilder ssb = new SpannableStringBuilder();

		SpannableString firstPart = new SpannableString(firstString + " ");


		ssb.append(firstPart);

		SpannableString iconPart = new SpannableString("  ");
		Drawable myIcon = getResources().getDrawable(R.drawable.ic_axisx);
		myIcon.setBounds(0, 0, height, height);
		ImageSpan span = new ImageSpan(myIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
		// The span covers both placeholder spaces, so together they draw as one icon.
		iconPart.setSpan(span, 0, iconPart.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		ssb.append(iconPart);

		SpannableString secondPart = new SpannableString(" " + secondString);
		ssb.append(secondPart);

		return ssb;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mDevice = savedInstanceState.getParcelable(DEVICES_KEY);
		mState = savedInstanceState.getInt(STATE_KEY);
		mDevicePosition = savedInstanceState.getInt(DEVICE_POSITION_KEY);
		// Restoring the adapter from saved states keeps each item's progress and cancel flags
		// across recreation.
		initializeList(savedInstanceState.<UpdateState>getParcelableArrayList(UPDATE_STATES_KEY));

		// Reinitialize fields and members based on the current application state
		if (mState == READING_FILE_STATE) {
            // In the reading state nothing parsed was saved, so the Bluetooth update file is
            // parsed again.
            prepareUpdateFile(OTAConstants.bluetooth_updatefile);

		}
		else {
			// Restore the parsed update file data
			mTotalLines = savedInstanceState.getInt(TOTAL_LINES_KEY);
			mSiliconID = savedInstanceState.getString(SILICON_ID_KEY);
			mSiliconRev = savedInstanceState.getString(SILICON_REV_KEY);
			mCheckSumType = savedInstanceState.getString(CHECKSUM_TYPE_KEY);
			mFlashRowList = savedInstanceState.getParcelableArrayList(ROW_MODELS_KEY);

			// Interrupted before flashing, so the parsed data restored above is enough to restart
			// the OTA process.
			if (mState == SCANNING_STATE) {
				// Interrupted before flashing, restart the OTA process
				startOTAProcess(mDevice);
			}
			else {
				// Restore the OTA helper if possible
				mBluetoothOTAHelper = savedInstanceState.getParcelable(BLUETOOTH_OTA_HELPER);
				// No status was saved previously, must return to device list and start over
				if (mBluetoothOTAHelper == null) {
					// Without a saved helper the flash cannot resume, so the caller gets
					// RESULT_CANCELED.
					setResult(RESULT_CANCELED, new Intent());
					finish();
				}
				else {
					mBluetoothOTAHelper.initialize(this);
					mBluetoothOTAHelper.setProgressListener(this);
				}
			}
		}
	}


	@Override
	public void onAvailableStateChanged(boolean available)
	{
		// Called by the control helper when its connection becomes usable. The bootloader command
		// is written at most once: the flag is set only when the write succeeds, so a later
		// availability callback can retry.
		if(available)
		{
			if(!EnableBootLoader) {

				boolean status = mBluetoothControlHelper.EnableBootLoaderMode();
				AxisLogger.addEntry(this, tag, "Enable bootloader :" + String.valueOf(status));
				if (status) {
					EnableBootLoader = true;
				}
			}
		}
	}

	private void initializeNotification()
	{
		// The notification id is the resource value R.string.notification_number. onRowFlashed,
		// onFlashCompleted and the cancel paths post with the same id, so each update replaces the
		// previous notification.
		mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			PendingIntent.getActivity(this, 0, new Intent(),  PendingIntent.FLAG_IMMUTABLE);
		} else {
			PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// From Android O onward a channel is needed before the builder can post, so the channel is
		// created first and the builder is bound to its id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String NOTIFICATION_CHANNEL_ID = "1337";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "AXIS", importance);
			notificationChannel.setDescription("OTA Notification");
			notificationChannel.setShowBadge(false);
			notificationChannel.setSound(null, null);
			notificationChannel.setLockscreenVisibility(1);
			mNotifyManager.createNotificationChannel(notificationChannel);


			mBuilder =new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_system_update)
					.setContentTitle("OTA")
					.setContentText("Update in progress")
					.setOngoing(false)
					.setVisibility(1)
					.setAutoCancel(true)
					.setPriority(Notification.PRIORITY_DEFAULT);

		} else {
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_system_update)
					.setContentTitle("OTA")
					.setContentText("Update in progress")
					.setOngoing(false)
					.setVisibility(1)
					.setAutoCancel(true)
					.setPriority(Notification.PRIORITY_DEFAULT);
		}

		mNotifyManager.notify(R.string.notification_number, mBuilder.build());
	}

	private void initializeToolBar()
	{
		Window window = getWindow();
		// A white status bar with dark icons. The light status bar flag is needed so the icons
		// stay visible on white.
		window.setStatusBarColor(Color.WHITE);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		final Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		// The home button shows a cancel icon; onOptionsItemSelected handles the press.
		ab.setHomeAsUpIndicator(R.drawable.ic_cancel); // set a custom icon for the default home button
		ab.setDisplayShowHomeEnabled(true); // show or hide the default home button
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setElevation(0);
		ab.setDisplayShowCustomEnabled(true);
		ab.setTitle(R.string.updating_firmware);
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

		// Sets the title again as a spannable so it can be drawn black.
		Spannable s = new SpannableString(getSupportActionBar().getTitle());
		s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ab.setTitle(s);
	}

	private void initializeList(List<UpdateState> states)
	{
		final ListView listView = findViewById(R.id.list_updateItems);

        // Create and set the adapters
        int connectionState = OTAConstants.update_connection;
         // The retry display parameter selects the retry connection state; any other non-null flag
         // selects the normal update state.
         if(retryFlag!=null)
         {
             if(retryFlag.equals(OTAConstants.retry_display_parameter))
             {
                 connectionState = OTAConstants.retry_connection;
             } else
             {
                 connectionState = OTAConstants.update_connection;
             }
         } else {
			 // A missing intent flag is replaced here, so the later OTA helper receives a non-null
			 // retry flag.
			 retryFlag = OTAConstants.update_display_parameter;
			 connectionState = OTAConstants.update_connection;
		 }
         // With null states the adapter starts fresh; otherwise the restored states are reused.
         if (states == null)
         {
             updateAdapter = new UpdateAdapter(this, R.layout.update_list_item, deviceList, connectionState);
         }
         else
         {
             updateAdapter = new UpdateAdapter(this, R.layout.update_list_item, deviceList, states, connectionState);
         }
         updateAdapter.setOnClickListener(this);
         listView.setAdapter(updateAdapter);

	}


	public boolean isBluetoothEnabled() {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}


	///  END OF CONSTRUCTORS     ///


	///  LISTENERS, OVERRIDDEN METHODS

	@Override
	public void onClick(View view) {
		// Both "got it" buttons end the screen through finishUpdate. The two image views each
		// toggle their description text between visible and gone.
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
				} else {
					item_desc_one.setVisibility(View.GONE);
				}
				break;
			case R.id.item_description_img2:
				if (item_desc_two.getVisibility() != View.VISIBLE) {
					item_desc_two.setVisibility(View.VISIBLE);
				} else {
					item_desc_two.setVisibility(View.GONE);
				}
				break;
		}
	}

	private void changeFileNameForDisplay(String fileString)
	{
		if(fileString!=null)
		{
			// Strips ".cyacd", turns underscores into dots and drops the first eight characters.
			// For example, "abcdefg_1_2_3.cyacd" becomes "abcdefg.1.2.3" and then "1.2.3". The
			// name needs at least eight characters after the replacements, or substring throws.
			fileString = fileString.replace(".cyacd","");
			fileString = fileString.replace("_",".");
			updateDisplayFile = fileString.substring(8);
			newVersion.setText(updateDisplayFile);
		}
	}


	public void saveLogData(int update_status)
	{
		// The history id is the Bluetooth address joined with the current time. The status is also
		// kept in update_status, so releaseResourcesBeforeFinish can see that an error status of 3
		// was already logged.
		cloud_log_firmware.setHistoryID(mDevice.getBtAddress() + Util.getCurrentTime());
		cloud_log_firmware.setBTAddress(mDevice.getBtAddress());
		cloud_log_firmware.setFirmwareVersion(updateDisplayFile);
		cloud_log_firmware.setPrevfirmwareVersion(mDevice.getFirmwareVersion());
		cloud_log_firmware.setUpdateDate(Util.getCurrentTime());
		cloud_log_firmware.setState(CloudHistoryFirmwareData.TO_UPDATE_STATE);
		cloud_log_firmware.setUpdateStatus(update_status);
		this.update_status = update_status;
	}

	private void checkForUpdateFile()
	{
		String OLD_FILENAME ="";
		String ZIGFILENAME ="";
		File btUpdateFile;
		File zigbeeUpdateFile;
        Log.d("debug purpose",platformType);
		// platformType must be non-null here. "external" picks the external preference keys and
		// any other value the internal ones; both fall back to "otafile".
		if(platformType.equalsIgnoreCase("external"))
        {
            OLD_FILENAME = savedValues.getString(getString(R.string.ota_file_name), "otafile");
            btUpdateFile = new File(getFilesDir() + "/" + OLD_FILENAME);
            Log.d(tag, "bt_fILENAME " + OLD_FILENAME);

            ZIGFILENAME = savedValues.getString(getString(R.string.ota_zigbee_file_name), "otafile");
            zigbeeUpdateFile = new File(getFilesDir() + "/" + ZIGFILENAME);
            Log.d(tag, "zb_fILENAME " + ZIGFILENAME);
        } else {
            OLD_FILENAME = savedValues.getString(getString(R.string.ota_int_file_name), "otafile");
            btUpdateFile = new File(getFilesDir() + "/" + OLD_FILENAME);
            Log.d(tag, "bt_fILENAME " + OLD_FILENAME);

            ZIGFILENAME = savedValues.getString(getString(R.string.ota_int_zigbee_file_name), "otafile");
            zigbeeUpdateFile = new File(getFilesDir() + "/" + ZIGFILENAME);
            Log.d(tag, "zb_fILENAME " + ZIGFILENAME);
        }
        Log.d("debug purpose", String.valueOf(btUpdateFile.length()));
		// Only file names are recorded here; nothing is parsed until prepareUpdateFile.
		if(btUpdateFile.exists())
		{
			String BT_VTWO0_FILENAME = OLD_FILENAME;
			Log.d("bt_FILE NAME", BT_VTWO0_FILENAME);
			updateFile=BT_VTWO0_FILENAME;
		} else {
			String V20_FILENAME = OTAConstants.invalidFile;
			Log.d("FILE NAME", "FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
			updateFile = V20_FILENAME;
		}
		if(zigbeeUpdateFile.exists()) {
			Log.d("zb_FILE NAME", ZIGFILENAME);
			updateZigbeeFile = ZIGFILENAME;
		}
		else
		{
			String ZIGBEE_FILENAME = OTAConstants.invalidFile;
			Log.d("FILE NAME", "FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
			updateZigbeeFile = ZIGBEE_FILENAME;
		}

	}

    /**
     * Parses the chosen update file into header fields and flash rows. If the file is missing,
     * finishUpdate runs and parsing is skipped. The caller must check isFinishing afterward, as
     * onSelect does.
     */
    private void prepareUpdateFile(int gateway_bluetooth) {
        // Prepare Update File
        UpdateFileReader fileReader = null;
        String FILENAME ="";
        boolean file_exist = false;

		// 1 selects the zigbee update file, anything else the bluetooth one
		if(gateway_bluetooth == 1)
        {

            if(platformType.equalsIgnoreCase("external"))
            {
                FILENAME = savedValues.getString(getString(R.string.ota_zigbee_file_name), "otafile");
            } else
            {
                FILENAME = savedValues.getString(getString(R.string.ota_int_zigbee_file_name), "otafile");
            }
            File bluetoothUpdateFile = new File(getFilesDir() + "/" + FILENAME);
            Log.d(tag, "fILENAME " + FILENAME);
            if(!bluetoothUpdateFile.exists())
            {
                // finishUpdate has already called finish. The fileReader stays null, and
                // file_exist stays false so the parse block below is skipped.
                finishUpdate();
                file_exist = false;
            } else {
                Log.d("FILE NAME", FILENAME);
                fileReader = new UpdateFileReader(this, bluetoothUpdateFile);
                file_exist  = true;
                updateZigbeeFile = FILENAME;
                Log.d("FILE NAME", FILENAME);
            }

        } else {

        if(platformType.equalsIgnoreCase("external"))
        {
            FILENAME = savedValues.getString(getString(R.string.ota_file_name), "otafile");
        } else {
            FILENAME = savedValues.getString(getString(R.string.ota_int_file_name), "otafile");
        }
        File bluetoothUpdateFile = new File(getFilesDir() + "/" + FILENAME);
        Log.d(tag, "FILENAME " + FILENAME);
        if(!(bluetoothUpdateFile).exists())
        {
            finishUpdate();
            file_exist = false;
        } else {
            Log.d("FILE NAME", FILENAME);
            fileReader = new UpdateFileReader(this, bluetoothUpdateFile);
            file_exist  = true;
            updateFile = FILENAME;
        }
        }

        if(file_exist) {
            fileReader.setFileReadStatusUpdater(this);
            // Header array positions 0, 1 and 2 hold the silicon ID, silicon revision and checksum
            // type.
            String[] fileHeaders = fileReader.analyseFileHeader();
            mSiliconID = fileHeaders[0];
            mSiliconRev = fileHeaders[1];
            mCheckSumType = fileHeaders[2];
            // mTotalLines is set before readDataLines, so onFileReadProgressUpdate has its divisor
            // while rows are read.
            mTotalLines = fileReader.getTotalLines();

            Log.d(tag, "Number of lines: " + mTotalLines);
			mFlashRowList = fileReader.readDataLines();
        }

    }

	@Override
	public void onFileReadProgressUpdate(int linesRead)
	{
		// Float division, then truncation. For example, 50 of 200 lines gives 25 percent.
		int progress = (int)(((float)linesRead/mTotalLines)*100);
		Log.d(tag, "Line " + linesRead + " read -- " + progress + "% completed");
		if (linesRead == mTotalLines) {
			Log.d(tag, "Reading file complete.");
		}
	}

	public void scanForDevice(AxisGearDevice mDevice)
	{
		mState = SCANNING_STATE;
		// Continues only when the intent's Bluetooth device has the gear's address, compared
		// without case; otherwise nothing starts and only the timers act.
		if(bltDevice.getAddress().equalsIgnoreCase(mDevice.getBtAddress())) {
			enableBootLoader();
			devicetoOTA = bltDevice;
		}
	}

	public void startOTAProcess(AxisGearDevice mDevice)
	{
		mState = SCANNING_STATE;

		// With matching addresses the bootloader is treated as enabled and the OTA starts at once
		// on the intent's device. Without a match only mState changes, and the performRecon timers
		// retry and then fail.
		if(bltDevice.getAddress().equalsIgnoreCase(mDevice.getBtAddress())) {
			EnableBootLoader = true;
			startOTA(bltDevice);
			devicetoOTA = bltDevice;
		}
	}

	private void enableBootLoader()
	{
        Log.d(tag, "inside enable boot loader");

        // Uses the shared general helper. Connecting leads to DeviceDiscovered, which asks for
        // bootloader mode; the acknowledged write arrives in dataWrite, which then calls
        // startOTAProcess.
        helper = BluetoothGeneralHelper.getInstance(this);

        helper.setListener(this);

        helper.setGroupMode(false);

        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.OTAStage1);

        helper.setGear(mDevice);

        helper.ConnectToDevice(mDevice.getBtAddress());
	}

	/**
	 * From onDestroy the OTA helper only loses its listener. Any other caller unpairs and
	 * disconnects first. In both cases the helper is destroyed and cleared, then the control
	 * helper is detached.
	 */
	private void destroyHelpers(String caller) {
		// Clear and reset all helpers

        if(mBluetoothOTAHelper!=null)
        {
			if(caller.equalsIgnoreCase("ondestroy")) {
				mBluetoothOTAHelper.setProgressListener(null);
			}
			else
			{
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
		// Removing pending callbacks stops the performRecon timers and the completion runnable
		// from running after the activity is gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if(lock_status)
		{
			wl.release();
			lock_status = false;
		}
		if (scanManager != null)
		{
			stopScan();
		}
		destroyHelpers("ondestroy");
		updateAdapter  =  null;
		mDevice = null;
		cancelDialog  =  null;
		quitDialog = null;
		errorDialog  =  null;

		super.onDestroy();
	}

	/**
	 * Rebuilds the OTA helper on the same device without creating the notification again. The 80
	 * second timer uses it when the connection came up but flashing never began.
	 */
	private void enableOTAAgain(BluetoothDevice device)
	{
		Log.d(tag, "destroying OTA helper");
		destroyHelpers("enableota");

		initializeOTAParameters(device);
	}

	@Override
	public void onBackPressed() {
			// finishUpdate sets the result and calls finish before the default back handling runs.
			destroyControlHelper();
			finishUpdate();

		super.onBackPressed();
	}

	private void stopScan()
	{
		if (scanManager == null) return;
		scanManager.stopScanning();
		scanManager.setOnNewDeviceFoundListener(null);
		scanManager = null;
	}

	private void enableBootLoader(BluetoothDevice mDevice_temp)
	{
		Log.d(tag, "inside enable boot loader");

		// The control helper's availability callback, onAvailableStateChanged, writes the
		// bootloader command.
		mBluetoothControlHelper = new BluetoothControlHelper(this, mDevice_temp , mDevice);
		mBluetoothControlHelper.initialize();
		mBluetoothControlHelper.setListener(this);
	}

	private void initializeOTAParameters(BluetoothDevice device)
	{
		Log.d(tag, "inside starting ota");

		// mState becomes FLASHING_STATE even when device is null and no helper is created.
		mState = FLASHING_STATE;

		if (device == null) return;
		// Requires prepareUpdateFile to have filled the rows and header fields.
		mBluetoothOTAHelper = new BluetoothOTAHelper(device, mFlashRowList, mCheckSumType,
				mSiliconID, mSiliconRev,retryFlag,firmware_version_current);
		mBluetoothOTAHelper.initialize(this);
		mBluetoothOTAHelper.setProgressListener(this);

	}


	private void startOTA(BluetoothDevice device) {


		initializeOTAParameters(device);

		// mBuilder and mNotifyManager, which the progress and cancel updates use, are first
		// created here.
		initializeNotification();

	}


	// Bluetooth OTA progress listener
	@Override
	public void onRowFlashed(final int rowNumber)
	{
		// For example, row 30 of 120 gives 25 percent. The same value drives the list item and the
		// notification bar.
		final int progress = (int) (((float) rowNumber / mTotalLines) * 100);
		flashingStarted = true;
		pBar.setVisibility(View.GONE);
		Log.d(tag, "Line flashed: " + rowNumber + " -- progress: " + progress);
		updateAdapter.getItem(mDevicePosition).setProgress(progress);
		updateAdapter.notifyDataSetChanged();

		mBuilder.setProgress(100, progress, false);
		mBuilder.setOngoing(false)
				.setAutoCancel(false);

		mNotifyManager.notify(R.string.notification_number, mBuilder.build());
	}


	@Override
	public void onFlashCompleted() {
		// Clearing the handler cancels every pending performRecon timer, so no retry or failure
		// fires after success.
		handler.removeCallbacksAndMessages(null);
		// The completion UI appears five seconds later. Meanwhile the flags below are set at once
		// and the helpers are torn down with unpair and disconnect.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				updateAdapter.getItem(mDevicePosition).setUpdated(true);
				updateAdapter.notifyDataSetChanged();

				mBuilder.setContentText("Update complete").setProgress(0,0,false);
				mBuilder.setSmallIcon(R.drawable.ic_checkmark);
				mBuilder.setOngoing(false)
						.setAutoCancel(true);
				mNotifyManager.notify(R.string.notification_number, mBuilder.build() );
				sec_layout.setVisibility(View.GONE);

				// Devices that came from either of these two versions get the fourth layout; all
				// others get the third.
				if (firmware_version_current.equalsIgnoreCase("03.28.17") || firmware_version_current.equalsIgnoreCase("04.04.17")) {
					fourth_layout.setVisibility(View.VISIBLE);
				} else {
					third_layout.setVisibility(View.VISIBLE);
				}
				flashingStarted = false;


			}
		}, 5000);


		updateInprogress = false;
		updateSuccess = true;
		destroyHelpers("flashcompleted");

	}

	@Override
	public void onError()
	{
				// Tears down the attempt but keeps the OTA helper object, because the "ongoing"
				// path only unpairs and stops the service.
				reconState = false;

				cancelOTA();

				destroyControlHelper();

				finishOngoingUpdate();
				updateAdapter.getItem(lastClickedPosition).setCancelUpdate(true);
				updateAdapter.notifyDataSetChanged();

				Toast.makeText(OTAUpdateCompleteActivity.this, "Update failed due to error, try again.",Toast.LENGTH_SHORT).show();

		dismissUpdate = true;

		updateInprogress = false;
		flashingStarted = false;
		// Status 3 survives finishUpdate, which skips overwriting it. The caller "complete" also
		// makes the result RESULT_OK with the log extras.
		saveLogData(3);

		finishUpdate();
	}

	private void showCancelOTAMessage()
	{
		// A toast with a custom rounded view, centred vertically, shown while the cancel commands
		// are sent.
		final Toast mToast = new Toast(this);
		final LinearLayout toastView = new LinearLayout(this);
		final TextView toastMessage = new TextView(this);
		toastMessage.setBackground(getResources().getDrawable(R.drawable.rounded_textbox));
		toastMessage.setTextColor(getResources().getColor(R.color.lightText));
		toastMessage.setGravity(Gravity.CENTER);
		toastMessage.setTextAppearance(this, R.style.roboto_light_small);
		toastMessage.setText(" Cancelling OTA...");
		toastView.addView(toastMessage);
		mToast.setView(toastView);
		mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		mToast.show();
	}

	@Override
	public void AvailableStateChange(boolean available) {
		// Called by the general helper on a second connection. updateStarted stops the 20, 40 and
		// 60 second retries. If flashing has still not begun by 80 seconds, the helper is rebuilt
		// through enableOTAAgain.
		if(available)
		{
			AxisLogger.addEntry(this,tag,"Successfully connected to device for second attempt to initialize send OTA");
			updateStarted = true;
		}
	}


	///	END OF BluetoothOTAHelper.ProgressListener METHODS	///


	///	QuitUpdateDialogListener methods and CancelDialogListener methods ///
	@Override
	public void onQuitUpdateProceed() {
		quitDialog.dismiss();

			// Logs status 2 (cancel or quit) before finishing.
			saveLogData(2);
			finishUpdate();

	}

	@Override
	public void onQuitUpdateCancel() {
		quitDialog.dismiss();
	}

	@Override
	public void disconnectConnections()
	{
		// Does nothing after a successful flash. A cancel command goes only to a device that is
		// already flashing, and the notification is updated only in the flashing state.
		if(!updateSuccess) {
			if (EnableBootLoader && flashingStarted) {
				cancelOTA();
			}
			destroyControlHelper();

			Toast.makeText(getBaseContext(), "Update cancelled, press and hold the GROUP button if white lights don't turn off automatically.", Toast.LENGTH_LONG).show();
			if (mState == FLASHING_STATE) {
				mBuilder.setContentText("Update cancelled").setProgress(0, 0, false);
				mBuilder.setSmallIcon(R.drawable.ic_checkmark);
				mBuilder.setOngoing(false)
						.setAutoCancel(true);
				mNotifyManager.notify(R.string.notification_number, mBuilder.build());
			}

			saveLogData(2);
			finishUpdate();
		}
	}


	@Override
	public void onDialogCancelClick() {
		cancelDialog.dismiss();
		showCancelOTAMessage();
		// The cancel command is sent twice, 300 ms apart. The teardown waits until 500 ms, so both
		// commands go out before the helpers are released: cancel at 0, cancel at 300, teardown
		// and finish at 500.
		if(EnableBootLoader && flashingStarted) {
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

				Toast.makeText(getBaseContext(), "Update cancelled, press and hold the GROUP button if white lights don't turn off automatically.", Toast.LENGTH_LONG).show();
				if (mState == FLASHING_STATE) {
					mBuilder.setContentText("Update cancelled").setProgress(0, 0, false);
					mBuilder.setSmallIcon(R.drawable.ic_checkmark);
					mBuilder.setOngoing(false)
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

	///	END OF QuitUpdateDialogListener methods and CancelDialogListener methods ///


	///	UTILITY METHODS	///

	public void cancelOTA() {
		// Sends the cancel only when bootloader mode was requested and a helper exists; otherwise
		// the call does nothing.
		if (EnableBootLoader && mBluetoothOTAHelper!=null)
			mBluetoothOTAHelper.cancelOTA();
	}

	///	End of utility methods	///


	///	MENU METHODS	///

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Before any selection the quit dialog shows. During an update the cancel dialog
			// shows. Otherwise the screen finishes at once.
			if(updateNotStarted)
				showQuitUpdateDialog();
			else {
				if (updateInprogress)
						showCancelDialog();
					else
					{
						Toast.makeText(OTAUpdateCompleteActivity.this, "Update cancelled, press and hold the GROUP button if white lights don't turn off automatically.", Toast.LENGTH_SHORT).show();
						finishUpdate();
					}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void showCancelDialog() {
		// The dialog instance is reused. It is not cancelable, so only its buttons close it, and
		// each reports back through the listener set here.
		if (cancelDialog == null)
			cancelDialog = new CancelDialog();
		cancelDialog.setCancelable(false);
		cancelDialog.setCancelDialogListener(this);
		cancelDialog.show(getFragmentManager(), CANCEL_DIALOG_KEY);
	}

	private void showQuitUpdateDialog() {
		if (quitDialog == null)
			quitDialog = new QuitUpdateDialog();
		quitDialog.setCancelable(false);
		quitDialog.setQuitUpdateDialogListener(this);
		quitDialog.show(getFragmentManager(), QUIT_DIALOG_KEY);
	}


	///	END OF MENU METHODS	///


	// Method overrides

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save important instance state values
		super.onSaveInstanceState(outState);

		// Save the attributes

		switch (mState) {
			// The cases fall through on purpose. FLASHING saves the helper plus everything
			// SCANNING saves; SCANNING saves the parsed file data; READING saves nothing extra.
			// All three then save position, device and state.
			case FLASHING_STATE:
				outState.putParcelable(BLUETOOTH_OTA_HELPER, mBluetoothOTAHelper);
			case SCANNING_STATE:
				// Save parsed update file data
				outState.putString(SILICON_ID_KEY, mSiliconID);
				outState.putString(SILICON_REV_KEY, mSiliconRev);
				outState.putString(CHECKSUM_TYPE_KEY,  mCheckSumType);
				outState.putInt(TOTAL_LINES_KEY,  mTotalLines);
				outState.putParcelableArrayList(ROW_MODELS_KEY,  mFlashRowList);
			case READING_FILE_STATE:
				break;
			// Any other mState returns early, saving none of the keys that onRestoreInstanceState
			// reads.
			default:
				return;
		}

		// Save the active device and state
			outState.putInt(DEVICE_POSITION_KEY, mDevicePosition);
			outState.putParcelable(DEVICES_KEY, mDevice);


		// Save the state of the allocated fields
		outState.putInt(STATE_KEY, mState);
		saveUpdateStates(outState);
	}

	private void saveUpdateStates(Bundle outState) {
		// Copies each adapter item, so onRestoreInstanceState can rebuild the list with its
		// progress and cancel flags.
		ArrayList<UpdateState> deviceStates = new ArrayList<>();
		for (int i = 0; i < updateAdapter.getCount(); i++) {
			deviceStates.add(updateAdapter.getItem(i));
		}
		outState.putParcelableArrayList(UPDATE_STATES_KEY,  deviceStates);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void releaseResourcesBeforeFinish(String caller)
	{
		// Clears every pending timer first, so none fires after finish. handler is created in
		// onCreate.
		handler.removeCallbacksAndMessages(null);

		if(mBluetoothOTAHelper!=null) {
			mBluetoothOTAHelper.unpairDevice();
			mBluetoothOTAHelper.stopBLEService();
		}

		if(lock_status)
		{
			wl.release();
			lock_status = false;
		}
		Intent resultIntent = new Intent();
		// On success the status is 1 and the result is RESULT_OK with the cloud record, version,
		// status and device. Otherwise the status becomes 2 unless it is already 3. The caller
		// "complete" still returns RESULT_OK with the same extras, and any other caller returns
		// RESULT_FIRST_USER with no extras.
		if (updateSuccess) {
			saveLogData(1);
			resultIntent.putExtra("life.axis.cloudFirmwareLog",cloud_log_firmware);
			resultIntent.putExtra("life.axis.firmwareVersion", updateDisplayFile);
			resultIntent.putExtra("life.axis.updateStatus", update_status);
			resultIntent.putExtra("life.axis.gearDevice", mDevice);
			setResult(RESULT_OK, resultIntent);
		} else {
			if(update_status!=3)
			saveLogData(2);
			if(caller.equalsIgnoreCase("complete")) {
				resultIntent.putExtra("life.axis.cloudFirmwareLog", cloud_log_firmware);
				resultIntent.putExtra("life.axis.firmwareVersion", updateDisplayFile);
				resultIntent.putExtra("life.axis.updateStatus", update_status);
				resultIntent.putExtra("life.axis.gearDevice", mDevice);
				setResult(RESULT_OK, resultIntent);
			} else {
				setResult(RESULT_FIRST_USER, resultIntent);
			}
		}
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);

	}

	private void releaseResourcesBeforeReconnection(String device)
	{
		// During a retry (reconState) the wake lock is kept, so the screen stays awake for the
		// next attempt.
		if(lock_status && !reconState)
		{
			wl.release();
			lock_status = false;
		}
		// "current" detaches the control helper and fully destroys the OTA helper. "ongoing" only
		// unpairs and stops its service, keeping the object.
		if(device.equalsIgnoreCase("current")) {
			destroyControlHelper();
		}

		if(mBluetoothOTAHelper!=null)
		{
			Log.d(tag, "Unpairing the device, inside finishing current update");
			mBluetoothOTAHelper.unpairDevice();
			mBluetoothOTAHelper.stopBLEService();

			if(device.equalsIgnoreCase("current")) {
				mBluetoothOTAHelper.disconnect();
				mBluetoothOTAHelper.onDestroy();
				mBluetoothOTAHelper = null;
			}
		}
		// The notification shows the cancel only in the flashing state, when one was created by
		// startOTA.
		if (mState == FLASHING_STATE) {
			mBuilder.setContentText("Update cancelled").setProgress(0,0,false);
			mBuilder.setSmallIcon(R.drawable.ic_checkmark);
			mBuilder.setOngoing(false)
					.setAutoCancel(true);
			mNotifyManager.notify(R.string.notification_number, mBuilder.build() );
		}
	}

	/**
	 * These wrappers fix the caller string. finishUpdate passes "complete", so its result stays
	 * RESULT_OK; finishIncompleteUpdate passes "incomplete", which gives RESULT_FIRST_USER unless
	 * the update succeeded.
	 */
	private void finishUpdate()
	{
		releaseResourcesBeforeFinish("complete");
	}
	private void finishIncompleteUpdate()
	{
		releaseResourcesBeforeFinish("incomplete");
	}

	private void finishCurrentUpdate() {
		releaseResourcesBeforeReconnection("current");
	}

	private void finishOngoingUpdate() {
		releaseResourcesBeforeReconnection("ongoing");
	}


	public boolean CheckBatteryOptimization()
	{
		Log.d(tag,"checking battery optimization");
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// True when the app is exempt from battery optimizations.
		return pm.isIgnoringBatteryOptimizations(getPackageName());
	}

	public void checkWakeLock()
	{
		// Any earlier lock is released first, so at most one wake lock is held.
		if(lock_status)
		{
			wl.release();
			lock_status = false;
		}
		if(CheckBatteryOptimization())
		{
			Log.d(tag,"Battery is optimized");
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// A screen-dim lock with no timeout, held until finish, onDestroy or a reconnection
			// release outside a retry.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "App:WakeLock");
			wl.acquire();
			lock_status = true;
		}
	}

	/**
	 * Clears the per-attempt flags before a new attempt starts. Setting updateInprogress makes the
	 * home button open the cancel dialog.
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

	@Override
	public void onSelect(int position) {
updateNotStarted =false;
		myPos = position;
		lastClickedPosition = position;
		flashingStarted = false;

		// The local copy shadows the field; it is always the single intent device, whatever the
		// position.
		AxisGearDevice mDevice = this.mDevice;

			first_layout.setVisibility(View.GONE);
			sec_layout.setVisibility(View.VISIBLE);
			pBar.setVisibility(View.VISIBLE);

			// Zigbee hardware picks the Zigbee update file; any other hardware picks the Bluetooth
			// one.
			if(mDevice.getHardwareVersion().contains(OTAConstants.zigbeeHardware))
			{
				prepareUpdateFile(OTAConstants.zigbee_updatefile);
			} else
			{
				prepareUpdateFile(OTAConstants.bluetooth_updatefile);
			}

			// A missing update file has already finished the screen.
			if (isFinishing()) return;
			checkWakeLock();
			resetStates(position);

			updateAdapter.getItem(mDevicePosition).setCancelUpdate(false);
			updateAdapter.notifyDataSetChanged();

			startOTAProcess(mDevice);

			Toast.makeText(OTAUpdateCompleteActivity.this, mDevice.getName()+ " Updating", Toast.LENGTH_SHORT).show();

			performRecon();
	}

	public void performRecon()
	{
		// All five timers share one handler, so removeCallbacksAndMessages(null) cancels them
		// together. At 20, 40 and 60 seconds an attempt that has neither connected nor started
		// flashing is restarted as attempt 0, 1 or 2.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After onSelect with matching addresses EnableBootLoader is true, so this reduces
				// to "not flashing and not connected".
				if((EnableBootLoader && !flashingStarted && !updateStarted) || !EnableBootLoader)
				{
					reinitializeParameters(0);
				}
			}
		}, 20000);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if((EnableBootLoader && !flashingStarted && !updateStarted) || !EnableBootLoader)
				{
					reinitializeParameters(1);

				}
			}
		}, 40000);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if((EnableBootLoader && !flashingStarted && !updateStarted) || !EnableBootLoader)
				{
					reinitializeParameters(2);
				}
			}
		}, 60000);


		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// At 80 seconds, with the bootloader never enabled and no connection, the update
				// fails unless onError already handled it. With a connection but no flashing, the
				// OTA helper is rebuilt instead.
				if((!EnableBootLoader && !updateStarted))
				{
					if(!dismissUpdate) {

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
				} else  if(EnableBootLoader && updateStarted && !flashingStarted)
				{
					enableOTAAgain(devicetoOTA);
				}
			}
		}, 80000);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The condition reduces to !flashingStarted, so at 100 seconds any attempt that
				// has not begun flashing ends as incomplete.
				if(EnableBootLoader && !flashingStarted || !EnableBootLoader && !flashingStarted) {
					Toast.makeText(context,"Update failed,try again later.",Toast.LENGTH_SHORT).show();
					finishIncompleteUpdate();
				}
			}
		}, 100000);
	}


	public void changeFlashingState(boolean flashingState)
	{
		this.flashingStarted = flashingState;
	}

	public void reinitializeParameters(int count)
	{
		// count runs 0 to 2. The list item shows update_connection plus count, so count 1 displays
		// update_connection + 1.
		Log.d(tag, "inside reconnecting OTA, attempt:" + count);

		// Set before the teardown, so releaseResourcesBeforeReconnection keeps the wake lock for
		// this retry.
		reconState = true;

		finishCurrentUpdate();

		updateAdapter.getItem(lastClickedPosition).setConnectionState(OTAConstants.update_connection + count);
		updateAdapter.notifyDataSetChanged();

		startOTAProcess(mDevice);
	}

	@Override
	public void DeviceDiscovered(String BTaddress) {
		// The general helper found the device; bootloader mode is requested on that address.
		helper.enableBootloaderMode(BTaddress);
	}

	/**
	 * Disconnects and timeouts from the general helper take no action here; the performRecon
	 * timers handle stalled attempts.
	 */
	@Override
	public void DeviceDisconnected(String BTaddress, String message) {

	}

	@Override
	public void DeviceTimedOut(String BTaddress, String message) {

	}

	@Override
	public void dataRead(BleUtil.dataType characteristicUUID, String Values) {

	}

	@Override
	public void dataWrite(BleUtil.dataType characteristicUUID) {
		// Only an acknowledged bootloader write acts. It marks the bootloader enabled, detaches
		// the control helper and starts the OTA; other characteristics are ignored.
		switch (characteristicUUID)
		{
			case control_sh_bootloader:
				EnableBootLoader = true;
				destroyControlHelper();
				startOTAProcess(mDevice);
				break;

		}
	}

	@Override
	public void onBatteryLevelReceived(int BatteryLevelReceived) {

	}

	@Override
	public void onNodeAddressReceived(byte[] nodeAddress) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}
}
