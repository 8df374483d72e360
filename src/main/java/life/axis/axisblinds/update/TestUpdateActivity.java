/*
 * Runs firmware updates for a list of gear devices, one at a time, and hands the results back to
 * the calling activity. onCreate finds the Bluetooth and Zigbee update files named in shared
 * preferences, lists the devices from the intent and marks those already on the file's version.
 * Tapping a row scans for that device, then launches OTAUpdateActivity and, if it succeeds,
 * OTANewUpdateActivity; onActivityResult records updated devices and cloud logs. A second path,
 * through the BluetoothOTAHelper callbacks, flashes rows directly and shows progress in a
 * notification. finishUpdate returns the updated devices, logs and file names through setResult.
 */
package life.axis.axisblinds.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.cloudClass.CloudHistoryFirmwareData;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.BluetoothOTAHelper;
import life.axis.axisblinds.bluetooth.BluetoothScanManager;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.common.LostConnectionDialog;
import life.axis.axisblinds.common.OTAErrorDialog;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;

public class TestUpdateActivity extends BaseActivity
		implements
		CancelDialog.CancelDialogListener,
		UpdateFileReader.FileReadStatusUpdater,
		View.OnClickListener,
		BluetoothOTAHelper.ProgressListener,
		BluetoothGeneralHelper.BluetoothGeneralHelperListener,
		NewUpdateAdapter.ClickListener {
	private static final int NORMAL_STATE = 3; //Showing the update hub
	private int mDevicePosition = 0; //The position of the device that is being updated

	private static final String tag = "updateActivity";

	/**
	 * These states track how far the work has gone: startOTAProcess moves to SCANNING_STATE and
	 * startOTA to FLASHING_STATE. onSaveInstanceState stores more data the further along the state
	 * is.
	 */
	private static final int READING_FILE_STATE = 0; //Reading file before flashing
	private static final int SCANNING_STATE = 1; //Redirecting to bootloader
	private static final int FLASHING_STATE = 2; //Flashing process when bootloading

	private static final String STATE_KEY = "state"; //State of flashing process during orientation change
	private static final String DEVICE_POSITION_KEY = "position"; //Current device being flashed
	private static final String DEVICES_KEY = "deviceArrayList"; //DeviceList for storage
	private static final String UPDATED_DEVICES_KEY = "updatedDeviceArrayList"; //Devices updated so far
	private static final String CLOUD_LOGS_KEY = "cloudFirmwareLogList"; //Firmware logs of those updates
	private static final String ROW_MODELS_KEY = "flashRowModelArray"; //Pass the row data in case file cannot be re-loaded
	private static final String TOTAL_LINES_KEY = "totalNumberLines"; //Total lines in the file to be flashed to device
	private static final String SILICON_ID_KEY = "siliconId";
	private static final String SILICON_REV_KEY = "siliconRevision";
	private static final String CHECKSUM_TYPE_KEY = "checkSumType";
	private static final String CANCEL_DIALOG_KEY = "cancelDialog";
	private static final String BLUETOOTH_OTA_HELPER = "bluetoothOTAHelper";
	private static final String UPDATE_STATES_KEY = "updateStatesList";

	/**
	 * Static, so these values outlive a recreated activity in the same process.
	 * onRestoreInstanceState also reloads them from the bundle once the state is past
	 * READING_FILE_STATE.
	 */
	private static String mSiliconID; //The silicon id of the device
	private static String mSiliconRev; //The silicon revision of the device
	private static String mCheckSumType; //The checksum type for the file

	private int mTotalLines = 0; //Total lines in the file to be flashed to device

	private ArrayList<FlashRowModel> mFlashRowList; //A list of the flash array data

	/**
	 * Both names are set by checkForUpdateFile on every onCreate, to the stored name or to
	 * OTAConstants.invalidFile when no such file exists, and finishUpdate returns them to the
	 * caller.
	 */
	private static String updateFile = ""; //Filename of the .cyacd file to be copied to local memory of device
	private static String updateZigbeeFile = ""; //Filename of the .cyacd file to be copied to local memory of device

	ListView listView;

	private NewUpdateAdapter updateAdapter; //The Adapter for the items list

	private ArrayList<AxisGearDevice> devices; //The Arraylist of the connected devices

	private int mState = READING_FILE_STATE; //Current state of flashing

	private BluetoothOTAHelper mBluetoothOTAHelper; //Bluetooth helper for OTA process

	private CancelDialog cancelDialog; //Dialog that appears on cancel button click

	private FrameLayout fadeScreen; //Fade screen when updating

	private NotificationManager mNotifyManager; //Manager that shows notifications of the update progress
	private Notification.Builder mBuilder;  //Builder for notification

	/**
	 * Static. resetStates sets it when a row is tapped, and completion, failure, cancel and the
	 * scan timeout clear it. While it is true, onSelect ignores taps and the home button asks
	 * before leaving.
	 */
	private static boolean updateInprogress = false; //Boolean to indicate if flashing is in progress

	private boolean reconState = false; //Boolean to indicate a reconnection for OTA

	LostConnectionDialog connFailDialog; //Dialog thrown on connection error
	private BluetoothDevice devicetoOTA = null; //Device that is used
	private BluetoothGeneralHelper helper;

	private OTAErrorDialog errorDialog; //Dialog to indicate error with updating

	/**
	 * Static, so it is shared across instances; finishUpdate and finishCurrentUpdate release wl
	 * only while this is true.
	 */
	private static boolean lock_status = false; //Whether the wake lock is held

	private PowerManager.WakeLock wl; //Wake lock for foreground service

	/**
	 * Set by AvailableStateChange when a connection succeeds, cleared by resetStates.
	 */
	boolean updateStarted = false;

	/**
	 * Set once a device is handed to the OTA helper path; cancelOTA and onError send a cancel only
	 * while it is true. resetStates clears it.
	 */
	boolean EnableBootLoader = false;

	/**
	 * Set by onError and cleared by resetStates at the next tap.
	 */
	boolean dismissUpdate = false;

	/**
	 * Becomes true at the first onRowFlashed; onDialogCancelClick cancels the OTA only after that
	 * point.
	 */
	boolean flashingStarted = false;

	/**
	 * Devices updated in this session, returned to the caller under "life.axis.gearDevices".
	 */
	private ArrayList<AxisGearDevice> deviceList;

	private ArrayList<String> uuidstring;

	public SharedPreferences savedValues;

	Thread updateThread;

	int count = 0;

	Handler handler;

	/**
	 * Set when the target device is found or already connected. The 25-second check in onSelect
	 * treats false as a failed scan.
	 */
	boolean scan_flag = false;

	/**
	 * Static; resetStates sets it to the same row as mDevicePosition, and onError marks that row
	 * cancelled.
	 */
	private static int lastClickedPosition;

	/**
	 * Cloud firmware logs taken from OTANewUpdateActivity results, returned with the updated
	 * devices.
	 */
	private ArrayList<CloudHistoryFirmwareData> cloudList;

	/**
	 * Version written to a Bluetooth device after a successful update: the update file name
	 * without its last six characters.
	 */
	String new_firmware ="";

	/**
	 * While true, onSelect ignores taps. Every path that ends an attempt sets it false.
	 */
	boolean updateStart = false;

	private ScanManager scanManager;

	/**
	 * checkForUpdateFile reads the external preference keys when this equals "external", ignoring
	 * case, and the internal keys otherwise.
	 */
	String platformType = OTAConstants.testingPlatform;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_update_activity);

		initializeToolBar();  //Initializes the toolbar

		deviceList = new ArrayList<>();
		cloudList = new ArrayList<>();
		deviceList.clear();
		handler = new Handler();
		helper = BluetoothGeneralHelper.getInstance(this);
		// Preferences must be loaded before checkForUpdateFile reads the file names from them.
		initializefile();
		checkForUpdateFile();

		// On recreation, onRestoreInstanceState rebuilds devices and the list from the bundle, so
		// the intent is not read again and checkVersion is not rerun.
		if (savedInstanceState != null) return;

		devices = getIntent().getParcelableArrayListExtra("life.axis.gearDevices");
		//if the flash is in progress
		updateInprogress = false;
		flashingStarted = false;

		// The adapter must exist before checkVersion, which marks rows through it.
		initializeList(null); // Initializes the list
		//compare the versions and mark devices already on the update file's version
		checkVersion();
	}

	/**
	 * The second lookup replaces the first, so savedValues ends up as the MODE_MULTI_PROCESS
	 * handle to the same preferences file.
	 */
	public void initializefile() {
		String str =getString(R.string.preferences);
		savedValues = getSharedPreferences(str, MODE_PRIVATE);
		savedValues = getSharedPreferences(str,MODE_MULTI_PROCESS);
	}

	//When flashing activity is first created after it is killed, check whether there is saved a state
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so updateFile already holds the name found by checkForUpdateFile
		// when new_firmware is derived below.
		super.onRestoreInstanceState(savedInstanceState);
		devices = savedInstanceState.getParcelableArrayList(DEVICES_KEY);
		deviceList = savedInstanceState.getParcelableArrayList(UPDATED_DEVICES_KEY);
		cloudList = savedInstanceState.getParcelableArrayList(CLOUD_LOGS_KEY);
		mState = savedInstanceState.getInt(STATE_KEY);
		mDevicePosition = savedInstanceState.getInt(DEVICE_POSITION_KEY);
		// The bounds check keeps a stale position from throwing; otherwise dev keeps its previous
		// value.
		if (devices != null && mDevicePosition < devices.size()) dev = devices.get(mDevicePosition);
		// Removes the last six characters, the length of ".cyacd". For example, "gear_v2.cyacd"
		// becomes "gear_v2".
		new_firmware = updateFile.substring(0, updateFile.length()-6);
		initializeList(savedInstanceState.getParcelableArrayList(UPDATE_STATES_KEY));

		//If reading file has not started, return
		if (mState == READING_FILE_STATE) return;

		//Read the stored data instead of re-reading the file
		mTotalLines = savedInstanceState.getInt(TOTAL_LINES_KEY);
		mSiliconID = savedInstanceState.getString(SILICON_ID_KEY);
		mSiliconRev = savedInstanceState.getString(SILICON_REV_KEY);
		mCheckSumType = savedInstanceState.getString(CHECKSUM_TYPE_KEY);
		mFlashRowList = savedInstanceState.getParcelableArrayList(ROW_MODELS_KEY);
	}

	/**
	 * Posts the notification under the id R.string.notification_number. onRowFlashed,
	 * onFlashCompleted and the cancel paths notify with the same id, so they replace this one
	 * notification rather than adding new ones.
	 */
	private void initializeNotification() {
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this);
		mBuilder.setContentTitle("OTA")
				.setContentText("Update in progress")
				.setSmallIcon(R.drawable.ic_system_update);

		mNotifyManager.notify(R.string.notification_number, mBuilder.getNotification());

	}

	/**
	 * Makes the status bar white and sets LIGHT_STATUS_BAR so its icons draw dark. The title is
	 * rewrapped in a black ForegroundColorSpan over its whole length so it shows on the white
	 * action bar.
	 */
	private void initializeToolBar() {
		Window window = getWindow();
		window.setStatusBarColor(Color.WHITE);

		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle(R.string.updating_firmware);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		Spannable text = new SpannableString(getSupportActionBar().getTitle());
		text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle(text);
	}


	/**
	 * Takes the saved row states after recreation, or null to build fresh rows from devices. Each
	 * call adds another empty header and footer view to the ListView.
	 */
	private void initializeList(List<UpdateState> updateStates) {
		listView = findViewById(R.id.listx_updateItems);
		listView.addFooterView(new View(getApplicationContext()), null, true);
		listView.addHeaderView(new View(getApplicationContext()), null, true);

		if (updateStates == null) {
			updateAdapter = new NewUpdateAdapter(this, R.layout.update_new_list_item, devices, 1);
		} else {
			updateAdapter = new NewUpdateAdapter(this, R.layout.update_new_list_item, devices, updateStates, 1);
		}
		updateAdapter.setOnClickListener(this);
		listView.setAdapter(updateAdapter);
	}

	//Checks for update file in system
	private void checkForUpdateFile() {
		// Each name falls back to "otafile" when its preference is unset and is resolved inside
		// getFilesDir(). For example, with platformType "external" and a stored name
		// "gear_v2.cyacd", updateFile becomes "gear_v2.cyacd" if that file exists in the files
		// directory, and OTAConstants.invalidFile if it does not.
		Log.d("debug purpose", platformType);

		String fILENAME;
		File file;

		String zb_fILENAME;
		File zb_file;

		if (platformType.equalsIgnoreCase("external")){
			fILENAME = savedValues.getString(getString(R.string.ota_file_name), "otafile");
			file = new File(getFilesDir() + "/" + fILENAME);
			Log.d("updateActivity", "bt_fILENAME " + fILENAME);

			zb_fILENAME = savedValues.getString(getString(R.string.ota_zigbee_file_name), "otafile");
			zb_file = new File(getFilesDir() + "/" + zb_fILENAME);
			Log.d("updateActivity", "zb_fILENAME " + zb_fILENAME);

		}else {
			fILENAME = savedValues.getString(getString(R.string.ota_int_file_name), "otafile");
			file = new File(getFilesDir() + "/" + fILENAME);
			Log.d("updateActivity", "bt_fILENAME " + fILENAME);

			zb_fILENAME = savedValues.getString(getString(R.string.ota_int_zigbee_file_name), "otafile");
			zb_file = new File(getFilesDir() + "/" + zb_fILENAME);
			Log.d("updateActivity", "zb_fILENAME " + zb_fILENAME);

		}

		Log.d("debug purpose", String.valueOf(file.length()));

		if (file.exists()) {
			Log.d("bt_FILE NAME", fILENAME);
			updateFile = fILENAME;

		} else {
			//Keep default firmware to update
			Log.d("FILE NAME", "FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
			updateFile = OTAConstants.invalidFile;
		}

		// The Zigbee file is checked separately, so one file can be missing while the other is
		// still used.
		if (zb_file.exists()) {
			Log.d("zb_FILE NAME", zb_fILENAME);
			updateZigbeeFile = zb_fILENAME;

		} else {
			//Keep default firmware to update
			Log.d("FILE NAME", "FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
			updateZigbeeFile = OTAConstants.invalidFile;
		}

	}



	@Override
	public void onClick(View v) {
		v.getId();
	}

	//To show file being read before flashing begins
	@Override
	public void onFileReadProgressUpdate(int numberLinesRead) {
		// The float cast avoids integer division, which would print 0% until the last line. For
		// example, 50 of 200 lines gives 25%.
		Log.d(tag, "Line " + numberLinesRead + " read -- " + (int) ((float) numberLinesRead / mTotalLines * 100) + "% completed");
		//Once file is read completely, the flashing process can begin
		if (numberLinesRead == mTotalLines) Log.d(tag, "Reading file complete.");
	}

	/**
	 * The argument is used as a Bluetooth address; DeviceDiscovered passes one in. OTA starts only
	 * when the adapter's device reports that same address, compared without regard to case.
	 */
	public void startOTAProcess(String deviceName) {
		mState = SCANNING_STATE;
		BluetoothDevice device = helper.getBluetoothAdapter().getRemoteDevice(deviceName);
		if (device.getAddress().equalsIgnoreCase(deviceName)) {
			EnableBootLoader = true;
			devicetoOTA = device;
			startOTA(device);
		}
	}

	/**
	 * scan_flag is reset so the 25-second check in onSelect sees only this attempt. A device that
	 * is already connected goes to startBootLoader after 200 ms. Otherwise a scan runs, and the
	 * first result with the matching address stops the scan and starts the bootloader after 1000
	 * ms.
	 */
	public void scanForOTADevice(AxisGearDevice d){
		scan_flag = false;
		scanManager = new BluetoothScanManager(this, false);
		if(scanManager.getConnectedDevice(d.getBtAddress()) !=null){
			scan_flag = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startBootLoader();
				}
			},200);
		}else {
			scanManager.setOnNewDeviceFoundListener(new ScanManager.DeviceScanListener() {
				@Override
				public void onDeviceScanError() {

				}

				@Override
				public void onDeviceFound(BluetoothDevice device) {
					if (device.getAddress().equalsIgnoreCase(d.getBtAddress())){
						scanManager.stopScanning();
						scan_flag = true;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								startBootLoader();
							}
						},1000);
					}

				}

			});
			scanManager.startScanning();
		}
	}

	/**
	 * Back always returns the collected results, even during an update, whereas the toolbar home
	 * button asks first through the cancel dialog.
	 */
	@Override
	public void onBackPressed() {
		destroyControlHelper();
		finishUpdate();
		super.onBackPressed();
	}

	/**
	 * Drops the listener and the reference after stopping, so the scanner no longer points back at
	 * this activity.
	 */
	private void stopScan() {
		if (scanManager == null) return;
		scanManager.stopScanning();
		scanManager.setOnNewDeviceFoundListener(null);
		scanManager =null;
	}

	/**
	 * Builds the OTA helper from the silicon data and flash rows held in the fields, which
	 * onRestoreInstanceState reloads after recreation. The helper then reports to onRowFlashed,
	 * onFlashCompleted and onError.
	 */
	private void startOTA(BluetoothDevice bluetoothDevice) {
		mState = FLASHING_STATE;
		if (bluetoothDevice == null) return;
		mBluetoothOTAHelper = new BluetoothOTAHelper(bluetoothDevice, mFlashRowList, mCheckSumType, mSiliconID, mSiliconRev);
		mBluetoothOTAHelper.initialize(this);
		mBluetoothOTAHelper.setProgressListener(this);
		initializeNotification();
	}

	@Override
	public void onRowFlashed(int numberRowsFlashed) {
		// For example, 150 rows flashed of 300 gives progress 50, which goes both to the list row
		// and to the notification bar.
		int progress = (int) ((float) numberRowsFlashed / mTotalLines * 100);
		flashingStarted = true;
		Log.d(tag, "Line flashed: " + numberRowsFlashed + " -- progress: " + progress);
		updateAdapter.getItem(mDevicePosition).setProgress(progress);
		updateAdapter.notifyDataSetChanged();
		mBuilder.setProgress(100, progress, false);
		// An ongoing notification cannot be swiped away while rows are still being written.
		mBuilder.setOngoing(true).setAutoCancel(false);
		mNotifyManager.notify(R.string.notification_number, mBuilder.build());
	}


	@Override
	public void onFlashCompleted() {
		// The list row, fade screen, notification and completion popup change 5 seconds later. The
		// device is recorded and the helper torn down immediately, below.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateAdapter.getItem(mDevicePosition).setUpdated(true);
				updateAdapter.notifyDataSetChanged();
				if (fadeScreen != null) fadeScreen.setVisibility(View.GONE);
				updateStart = false;
				updateInprogress = false;
				mBuilder.setContentText("Update complete")
						.setProgress(0, 0, false)
						.setSmallIcon(R.drawable.ic_checkmark)
						.setOngoing(false).setAutoCancel(true);
				mNotifyManager.notify(R.string.notification_number, mBuilder.build());
				showCompletePopup();
			}
		},5000);
		// The device is recorded before the helper is torn down, so finishUpdate returns it even
		// if the activity closes before the delayed block runs.
		deviceList.add(devices.get(mDevicePosition));
		updateInprogress = false; //Progress has stopped
		flashingStarted = false; // flashing has stopped
		mBluetoothOTAHelper.unpairDevice();
		mBluetoothOTAHelper.disconnect();
		mBluetoothOTAHelper.onDestroy();

		// Cleared so that finishUpdate, finishCurrentUpdate and onDestroy skip the helper that has
		// already been destroyed.
		mBluetoothOTAHelper = null;
	}

	private void showCompletePopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update Completed");
		builder.setMessage("Gear has been successfully updated, turn on your device by pressing X on the gear.");
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		builder.show();
	}

	@Override
	public void onError() {
		reconState = false;  //To indicate a reconnection for OTA was not required
		updateStart = false;
		destroyControlHelper();
		finishCurrentUpdate(); //Removes notification
		updateAdapter.getItem(lastClickedPosition).setCancelUpdate(true);
		updateAdapter.notifyDataSetChanged();
		Toast.makeText(this, "Update failed, try again.", Toast.LENGTH_SHORT).show();
		dismissUpdate = true;
		updateInprogress = false; //Progress has stopped
		flashingStarted = false; // flashing has stopped
		if (EnableBootLoader) {
			if (mBluetoothOTAHelper != null)
				mBluetoothOTAHelper.cancelOTA();
		}

	}

	@Override
	public void AvailableStateChange(boolean state) {
		if (state) {
			AxisLogger.addEntry(this, tag, "Succesfully connected to device for second attempt to initialize send OTA");
			updateStarted = true;

		}
	}

	@Override
	public void onDialogCancelClick() {
		if (EnableBootLoader) {
			if (flashingStarted) {
				cancelOTA();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						cancelOTA();
					}
				}, 300);
			}

		}
		if (mState == FLASHING_STATE) {
			//Update notification icon to tick
			mBuilder.setContentText("Update cancelled")
					.setProgress(0, 0, false)
					.setSmallIcon(R.drawable.ic_checkmark)
					.setOngoing(false).setAutoCancel(true);
			mNotifyManager.notify(R.string.notification_number, mBuilder.build());
		}
		finishUpdate();  //Close current activity
	}

	/**
	 * Continue only closes the dialog; the update keeps running.
	 */
	@Override
	public void onDialogContinueClick() {
		cancelDialog.dismiss();
	}

	/**
	 * When no update is running the activity finishes at once; otherwise the cancel dialog
	 * decides, through onDialogCancelClick or onDialogContinueClick.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (updateInprogress) {
					showCancelDialog();
				} else {
					finishUpdate();
				}

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	//Displays a dialog to alert user that updating will stop should he press cancel button
	private void showCancelDialog() {
		// The dialog instance is reused. setCancelable(false) stops back and outside taps from
		// dismissing it, so the user must pick one of its buttons.
		if (cancelDialog == null) cancelDialog = new CancelDialog();
		cancelDialog.setCancelable(false);
		cancelDialog.setCancelDialogListener(this);
		cancelDialog.show(getFragmentManager(), CANCEL_DIALOG_KEY);
	}

	/**
	 * The cases fall through: FLASHING_STATE also stores SCANNING_STATE's data, and both then
	 * reach the common puts below. READING_FILE_STATE stores only those common values, and any
	 * other state, such as NORMAL_STATE, returns with none of this activity's data saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
		outState.putParcelableArrayList(DEVICES_KEY, devices);
		outState.putParcelableArrayList(UPDATED_DEVICES_KEY, deviceList);
		outState.putParcelableArrayList(CLOUD_LOGS_KEY, cloudList);
		outState.putInt(STATE_KEY, mState);
		saveUpdateStates(outState);
	}

	/**
	 * Copies each adapter item so that initializeList can rebuild the rows, with their progress
	 * and flags, after recreation.
	 */
	private void saveUpdateStates(Bundle outState) {
		ArrayList<UpdateState> updateStates = new ArrayList<>();
		for (int i = 0; i < updateAdapter.getCount(); i++) {
			updateStates.add(updateAdapter.getItem(i));
		}
		outState.putParcelableArrayList(UPDATE_STATES_KEY, updateStates);
	}


	//Finishes current activity and sends updated devices back to the calling activity
	private void finishUpdate() {
		// Pending handler work, such as the 25-second scan timeout and delayed activity launches,
		// is dropped first so that none of it runs after finish.
		try {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			if (mBluetoothOTAHelper != null) {
				mBluetoothOTAHelper.unpairDevice();
				mBluetoothOTAHelper.stopBLEService();
			}
			if (lock_status) {
				wl.release();
				lock_status = false;
			}
			Intent intent = new Intent();
			intent.putExtra("life.axis.cloudFirmwareLog",cloudList);
			intent.putExtra("life.axis.gearDevices", deviceList);
			intent.putExtra("life.axis.firmwareVersion",updateFile);
			intent.putExtra("life.axis.zigbeeFirmwareVersion",updateZigbeeFile);
			setResult(RESULT_OK, intent);
			finish();

		} catch (Exception ex) {

		}
	}

	//Stops the current device update and marks the notification as cancelled
	private void finishCurrentUpdate() {
		// Unlike finishUpdate, this leaves the activity open so another row can be tried. The wake
		// lock stays held while reconState marks a reconnection.
		if (lock_status && !reconState) {
			wl.release();
			lock_status = false;
		}
		if (mBluetoothOTAHelper != null) {
			Log.d(tag, "Unpairing the device, inside finishing current update");
			mBluetoothOTAHelper.unpairDevice();
			mBluetoothOTAHelper.stopBLEService();
		}


		if (mState == FLASHING_STATE) {
			//Update notification icon to tick
			mBuilder.setContentText("Update cancelled")
					.setProgress(0, 0, false)
					.setSmallIcon(R.drawable.ic_checkmark)
					.setOngoing(false).setAutoCancel(true);
			mNotifyManager.notify(R.string.notification_number, mBuilder.build());
		}
	}


	/**
	 * The progress listener is detached before the helper is destroyed, so the helper keeps no
	 * reference to this activity's callbacks.
	 */
	@Override
	protected void onDestroy() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (scanManager!=null){
			stopScan();
		}
		if (mBluetoothOTAHelper != null) {
			mBluetoothOTAHelper.setProgressListener(null);
			mBluetoothOTAHelper.onDestroy();
		}
		destroyControlHelper();
		mBluetoothOTAHelper = null;
		updateAdapter = null;
		devices = null;
		cancelDialog = null;
		connFailDialog = null;
		super.onDestroy();
	}


	/**
	 * Marks as not updatable each device whose version already appears in the matching update
	 * file: hardware containing "BT" is compared with updateFile, and "ZB" with updateZigbeeFile.
	 * For example, firmware "gear_v2.cyacd" is cut to "gear_v2". A BT device is then marked if
	 * updateFile is "gear_v2.cyacd" and left updatable if it is "gear_v3.cyacd".
	 */
	public void checkVersion() {

		for (AxisGearDevice dev : devices) {

			String firmware_no =dev.getFirmwareVersion();
			if(firmware_no.contains(".cyacd")){
				firmware_no = firmware_no.substring(0, firmware_no.length()-6);
				new_firmware = firmware_no;
			}
			Log.d(tag, "updatefirmFileName not of proper length" +firmware_no );
			Log.d(tag, "updateFileName not of proper length" +updateFile );
			Log.d(tag, "updateZBFileName not of proper length" +updateZigbeeFile );

			// new_firmware is the update file name minus its last six characters. It is what a
			// Bluetooth device's version is set to after a successful update (Zigbee: its own file).
			new_firmware = updateFile.substring(0, updateFile.length()-6);

			firmware_no.length();
			try {
				if((dev.getHardwareVersion().contains("BT") && updateFile.contains(firmware_no)) ||
						(dev.getHardwareVersion().contains("ZB") && updateZigbeeFile.contains(firmware_no))
				) {
					// The row index comes from indexOf, which returns the first element equal to
					// dev.
					updateAdapter.getItem(devices.indexOf(dev)).setUpdateNotPossible(true);
					updateAdapter.notifyDataSetChanged();
					updateInprogress = false;
					Log.d(tag, "updateFileName not of proper length1" +updateFile );
					Log.d(tag, "updateZBFileName not of proper length1" +updateZigbeeFile );
				}
			} catch (StringIndexOutOfBoundsException e){
				Log.d(tag, "updateFileName not of proper length error");
			}

		}
	}

	/**
	 * Clears the flags left by a previous attempt and points both positions at the tapped row.
	 * Setting updateInprogress here blocks further taps until this attempt ends.
	 */
	public void resetStates(int pos) {
		dismissUpdate = false;
		reconState = false;
		EnableBootLoader = false;
		updateStarted = false;
		mDevicePosition = pos;
		lastClickedPosition = pos;
		updateInprogress = true;
	}

	//Cancel OTA
	public void cancelOTA() {
		// A cancel is sent only after the helper path has been entered and while a helper exists.
		if (EnableBootLoader) {
			if (mBluetoothOTAHelper != null)
				mBluetoothOTAHelper.cancelOTA();
		}
	}

	/**
	 * The two requests form a chain: REQUEST_GEAR_UPDATE comes back from OTAUpdateActivity, and on
	 * success OTANewUpdateActivity is launched for the same dev under REQUEST_UPDATE_BOOTLOADER.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case IntentRequest.REQUEST_GEAR_UPDATE://result from ota update
				if (resultCode == RESULT_OK && data!=null){
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							BluetoothDevice device = helper.getBluetoothAdapter().getRemoteDevice(dev.getBtAddress());
							Intent ota_intent;
							ota_intent = new Intent(TestUpdateActivity.this, OTANewUpdateActivity.class);
							ota_intent.putExtra("life.axis.startFirmwareUpdate", true);
							ota_intent.putExtra("life.axis.gearDevice", dev);
							ota_intent.putExtra("life.axis.bluetoothDevice", device);
							ota_intent.putExtra("life.axis.firmwareUpdateRetry", OTAConstants.retry_display_parameter);
							ota_intent.putExtra("life.axis.testingPlatform", OTAConstants.testingPlatform);
							startActivityForResult(ota_intent, IntentRequest.REQUEST_UPDATE_BOOTLOADER);

						}
					},200);
				} else {
					updateAdapter.getItem(mDevicePosition).setCancelUpdate(true);
					updateAdapter.notifyDataSetChanged();
					updateInprogress = false; //Progress has stopped
					updateStart = false;
				}
				break;
			case IntentRequest.REQUEST_UPDATE_BOOTLOADER: //result from OTANewUpdate
				if(resultCode != RESULT_CANCELED && data!=null){
					// A result code of 1 (RESULT_FIRST_USER) relaunches OTANewUpdateActivity as a
					// retry. Any other code except RESULT_CANCELED, when it comes with data,
					// counts as success.
					if(resultCode != 1){
						updateAdapter.getItem(mDevicePosition).setUpdated(true);
						updateAdapter.notifyDataSetChanged();
						// Zigbee devices take their own file name without ".cyacd". For example,
						// "zb_v3.cyacd" becomes "zb_v3". Other devices take new_firmware.
						dev.setFirmwareVersion(dev.getHardwareVersion().contains("ZB") ? updateZigbeeFile.substring(0, updateZigbeeFile.length()-6) : new_firmware);
						dev.setState(AxisGear.TO_UPDATE_STATE);
						helper.removeGatt(dev.getBtAddress());
						updateInprogress = false; //Progress has stopped
						updateStart = false;
						deviceList.add(dev);
						cloudList.add(data.getParcelableExtra("life.axis.cloudFirmwareLog"));
					}else{
						BluetoothDevice device = helper.getBluetoothAdapter().getRemoteDevice(dev.getBtAddress());
						Intent ota_intent = new Intent(TestUpdateActivity.this, OTANewUpdateActivity.class);
						ota_intent.putExtra("life.axis.startFirmwareUpdate", true);
						ota_intent.putExtra("life.axis.gearDevice", dev);
						ota_intent.putExtra("life.axis.bluetoothDevice", device);
						ota_intent.putExtra("life.axis.firmwareUpdateRetry", OTAConstants.retry_display_parameter);
						ota_intent.putExtra("life.axis.testingPlatform", OTAConstants.testingPlatform);
						startActivityForResult(ota_intent, IntentRequest.REQUEST_UPDATE_BOOTLOADER);
					}
				} else{
					updateAdapter.getItem(mDevicePosition).setCancelUpdate(true);
					updateAdapter.notifyDataSetChanged();
					updateInprogress = false; //Progress has stopped
					updateStart = false;
					// The cloud log is kept even for a failed attempt, as long as a result intent
					// came back.
					if(data!=null)cloudList.add(data.getParcelableExtra("life.axis.cloudFirmwareLog"));

				}
				break;
		}

	}



	//dialog to show that scan has been failed
	private void showScanFail() {
		// Does nothing if the dialog is already showing, so repeated timeouts don't stack dialogs.
		try {
			if (connFailDialog != null && connFailDialog.isAdded()) return;
			if (connFailDialog == null) connFailDialog = new LostConnectionDialog();
			connFailDialog.setCancelable(false);
			connFailDialog.show(getFragmentManager(), "lost connection");
		}catch (Exception ex){

		}
	}




	/**
	 * onSelect sets these. The scan callbacks, startBootLoader and onActivityResult all read dev
	 * as the device being updated.
	 */
	int pos;
	AxisGearDevice dev;

	//called when user clicks a particular update item
	@Override
	public void onSelect(int position) {
		// Timeline after a tap: the scan starts at 500 ms. At 25000 ms, if scan_flag is still
		// false, the scan stops, the row is marked cancelled, the device's GATT entry is removed
		// and the scan-fail dialog appears.
		try {
			if(!updateStart) {
				pos = position;
				flashingStarted = false;
				dev = devices.get(position);
				if (!updateInprogress) { //If no update is in progress
					resetStates(pos);
					updateAdapter.getItem(mDevicePosition).setCancelUpdate(false);
					updateAdapter.notifyDataSetChanged();
					if (handler == null) handler = new Handler();

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							scanForOTADevice(dev);
						}
					}, 500);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!scan_flag) {
								if(scanManager !=null){
									scanManager.stopScanning();
								}
								updateAdapter.getItem(mDevicePosition).setCancelUpdate(true);
								updateAdapter.notifyDataSetChanged();
								updateInprogress = false; //Progress has stopped
								updateStart = false;
								try {
									helper.removeGatt(dev.getBtAddress());
								} catch (Exception e) {
								}
								// runOnUiThread runs the block at once when the call is already on
								// the UI thread, and posts it there otherwise.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showScanFail();
									}
								});
							}
						}
					}, 25000);
				}
			}
		}catch (Exception e){

		}
	}


	//Starts bootloader to update device
	private void startBootLoader() {
		// Detaches this activity from the general helper before handing the device to
		// OTAUpdateActivity, whose result comes back as REQUEST_GEAR_UPDATE.
		try {
			helper.setListener(null);
		}catch (Exception ex){
		}
		Intent ota_intent;
		ota_intent = new Intent(TestUpdateActivity.this, OTAUpdateActivity.class);
		ota_intent.putExtra("life.axis.startFirmwareUpdate", true);
		ota_intent.putExtra("life.axis.gearDevice", dev);
		startActivityForResult(ota_intent, IntentRequest.REQUEST_GEAR_UPDATE);
	}

	public void destroyControlHelper() {
		if (helper != null)
			helper.destroyall();
	}

	/**
	 * A discovered address sends control to the BluetoothOTAHelper path through startOTAProcess.
	 */
	@Override
	public void DeviceDiscovered(String address) {
		EnableBootLoader = true;
		startOTAProcess(address);
	}

	@Override
	public void DeviceDisconnected(String address, String reason) {
		Log.d(tag, "dev disconnected test update");
	}

	@Override
	public void DeviceTimedOut(String deviceName, String address) {

	}

	@Override
	public void dataRead(BleUtil.dataType type, String value) {

	}

	@Override
	public void dataWrite(BleUtil.dataType type) {
		switch (type) {
			case control_sh_bootloader:
				break;
		}
	}
}
