package life.axis.axisblinds.mainActivity.Device;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;

import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.DeviceHelperListener;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.control.DeviceControlActivity;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;

public class DeviceFragment extends Fragment implements DevicesAdapter.OnDeviceClickListener, AxisGearManager.AxisGearManagerListener, ScanManager.DeviceScanListener, SwipeRefreshLayout.OnRefreshListener, DeviceHelperListener {

	private static final String DELETE_TAG = "DeleteDialog";
	private static final String OUT_RANGE_TAG = "outRangeDialog";
	RecyclerView.LayoutManager layout_manager;
	/**
	 * The recyclerView with the user's gear list.
	 */
	private RecyclerView recyclerView;

	/**
	 * The recyclerView adapter.
	 */
	DevicesAdapter adapter;

	/**
	 * The Gear Manager, central point of Gears methods knowledge.
	 */

	private AxisGearManager axisGearManager;
	private ScheduleManager axisScheduleManager;

	/**
	 * The scan Manager.
	 */
	private ScanManager scanManager;
	TableLayout not_bar;
	private Snackbar snackbar;
	/**
	 * The SwipeRefreshLayout
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	private View rootView;

	/**
	 * Handler to add delay to the main thread.
	 */
	private Handler handler;
	/**
	 * Seconds since midnight when a master-gear delete started; 0 when no delete is pending.
	 */
	private int currentTime = 0;

	/**
	 * The gear selected by the user.
	 */
	private AxisGearDevice selectedDevice;

	private FrameLayout fadeScreen; // Screens upper layer to disallow user interaction while loading elements
	private ConfirmDeleteDialog deleteDialog;
	private OutOfRangeDeleteDialog outRangedeleteDialog;
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private int pos;
	private List<Schedule> schedules;
	private List<AxisScheduleGroup> Gschedules;
	private List<Schedule> deleteschedules;
	private List<AxisScheduleGroup> deleteGschedules;
	ProgressDialog progressDialog;
	private boolean status = false;
	private int bluetooth_file = 1;
	private int zigbee_file = 2;
	private static final String tag = "DeviceFragment";
	private int viewType = DevicesAdapter.ViewType.LIST_VIEW;
	private boolean connectToAnyDeviceInRange = false;
	private AxisGearDevice deviceDELETE;
	private View selectedProgress;
	/**
	 * Static, so shared by all instances of this fragment.
	 */
	private static boolean Delete_Ongoing_Flag = false;
	private static final int CONNECTION_DELAY = 5000;
	private static final int DIRECT_CONNECTION_DELAY = 5000;
	private static final String PREF_VIEW_KEY = "viewType";
	private BluetoothDevice axisGearDeviceInRange;
	private static boolean show_out_of_range_dialog;
	/**
	 * In milliseconds for postDelayed; divided by 1000 where compared with getTime().
	 */
	private int TimeOutConnectionDelay = 35000;
	private int SwipeRefreshDelay = 3000;

	/**
	 * Inflates and sets up the fragment's view.
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return the root view of the fragment
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		axisGearManager = ((MainActivity) this.getActivity()).getAxisGearManager();
		axisGearManager.addManagerListener(this);
		axisScheduleManager = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(getContext())));
		/*Set the initial default view type. Checks if we have saved preferences already*/
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		// Defaults to 1 (list) when no preference is saved; 0 means a two-column grid.
		this.viewType = preferences.getInt(PREF_VIEW_KEY, viewType);

		rootView = inflater.inflate(R.layout.items_fragment, container, false);

		not_bar = rootView.findViewById(R.id.notification_bar);
		TextView not_update =rootView.findViewById(R.id.notification_3);

		//updateclick
		not_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).updateclick();
			}
		});


		/*Depending on the number of elements on the list, either show the empty view or set up the recyclerView*/
		if (axisGearManager.isEmpty()) {
			Log.d(tag,"inside empty");
			LinearLayout customEmptyView = rootView.findViewById(R.id.layout_custom_empty);
			customEmptyView.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.swipeRefreshLayout).setVisibility(View.GONE);
			initializeEmptyViewVariables(rootView);
		} else {
			Log.d(tag,"inside not empty");
			LinearLayout customEmptyView = rootView.findViewById(R.id.layout_custom_empty);
			customEmptyView.setVisibility(View.GONE);
			rootView.findViewById(R.id.swipeRefreshLayout).setVisibility(View.VISIBLE);
			recyclerView = rootView.findViewById(R.id.recyclerView_knownDevices_items);
			layout_manager = new LinearLayoutManager(getContext());
			recyclerView.setLayoutManager(layout_manager);
			rootView.findViewById(R.id.EmptyLayout).setVisibility(View.GONE);
			// Replaces the layout manager set above with one chosen from the saved viewType.
			InitializeRootVariables(rootView); // Once the recyclerView's layout it's set up

		}

		// Enable handling progress dialog on device rotations
		if (savedInstanceState != null) {
			deleteDialog = (ConfirmDeleteDialog) getActivity().getFragmentManager().findFragmentByTag(DELETE_TAG);
			if (deleteDialog != null) {
				// The restored dialog has lost its gear and listener, so it is closed.
				deleteDialog.dismissAllowingStateLoss();
				deleteDialog = null;
			}
		}

		// Setting up the swiperefresh layout
		swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(this);
		}

		// Setting up the fadeScreen to disable touch and button actions
		fadeScreen = rootView.findViewById(R.id.fade_screen);
		// An empty listener makes the fade screen consume taps, so nothing under it reacts while
		// loading.
		fadeScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// Init handler for the refresh dialog
		handler = new Handler();

		// The tag marks this fragment as the first tab.
		rootView.setTag("pos0"); // Set this fragment as the first tab

		return rootView;
	}

	/**
	 * Initializes helpful variables for the empty view
	 */
	private void initializeEmptyViewVariables(View rootView) {
		/*Setting up the onClickListener for the add devices button*/
		View addGearButton = rootView.findViewById(R.id.button_addGear);
		addGearButton.setOnClickListener((MainActivity) getActivity());
	}

	/**
	 * This is used to set the visibility of the notification bar which we use to display various messages to the user.
	 *
	 * @param value Visibility value. True means it is visible, false means its invisible.
	 */
	public void setVisibilityOfNotificationBar(final boolean value) {
		// Posted to the UI thread so gear-manager callbacks from other threads can call this.
		// Exceptions are swallowed, so a call before not_bar exists does nothing.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (value) {
						not_bar.setVisibility(View.VISIBLE);
					} else {
						not_bar.setVisibility(View.GONE);
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Initializes helpful variables for both top and bottom screen.
	 *
	 * @param rootView
	 */
	private void InitializeRootVariables(View rootView) {

		// Init the recyclerView. Contains all gear known and unknown devices data.
		recyclerView = rootView.findViewById(R.id.recyclerView_knownDevices_items);

		// Use an axisGearManager to manage our set of devices.
		adapter = new DevicesAdapter(axisGearManager.getDevices(), this);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnScrollListener(onScrollListener);

		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}

		/*Check which view was stored using the sharedPreferences (could be grid or list view)*/
		if (this.viewType == DevicesAdapter.ViewType.GRID_VIEW) {
			// Spacing decoration is added only in grid mode. A viewType other than 0 or 1 leaves
			// the current layout manager in place.
			layout_manager = new GridLayoutManager(getContext(), 2);
			recyclerView.setLayoutManager(layout_manager);

			// Add spacing between cards in Grid View
			int spacing = getResources().getDimensionPixelSize(R.dimen.gridView_spacing2);
			GridSpacingDecoration decoration = new GridSpacingDecoration(spacing);
			recyclerView.addItemDecoration(decoration);
		} else if (this.viewType == DevicesAdapter.ViewType.LIST_VIEW) {
			layout_manager = new LinearLayoutManager(getContext());
			recyclerView.setLayoutManager(layout_manager);
		}
		
		DevicesAdapter mAdapter = (DevicesAdapter) recyclerView.getAdapter();
		// The adapter needs the same view type as the layout manager to pick its item layout.
		mAdapter.setViewType(viewType);
	}

	public void setUpdateFile(String file) {
		setUpdateFileInAdapter(file, bluetooth_file);
	}

	private void setUpdateFileInAdapter(String file, int file_type) {
		try {
			if (recyclerView != null && recyclerView.getAdapter() instanceof DevicesAdapter) {

				DevicesAdapter mAdapter = (DevicesAdapter) recyclerView.getAdapter();
				if (mAdapter != null) {
					// Codes 1 and 2 pick the Bluetooth or Zigbee update file. Any code other than
					// 1 is treated as Zigbee.
					if (file_type == bluetooth_file) {

						mAdapter.setUpdateFile(file);
					} else {
						mAdapter.setZbUpdateFile(file);

					}
					// Rebinding every item lets each card re-check its update state against the
					// new file.
					mAdapter.notifyDataSetChanged();
					recyclerView.invalidate();
				}
				
			}
		} catch (NullPointerException e) {
			Log.d(tag, e.toString());
		}
	}

	public void redrawAdapter() {

		try {
			if (recyclerView != null && recyclerView.getAdapter() instanceof DevicesAdapter) {
				DevicesAdapter mAdapter = (DevicesAdapter) recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					recyclerView.invalidate();
				}
			}
		} catch (NullPointerException e) {
			Log.d(tag, e.toString());
		}
	}

	public void setZbUpdateFile(String file) {
		setUpdateFileInAdapter(file, zigbee_file);
	}


	public void refreshDeviceAdapter() {

		DevicesAdapter mAdapter = (DevicesAdapter) recyclerView.getAdapter();

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			recyclerView.invalidate();
		}
	}

	private void initializeDeleteDialog() {
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDeleteDialog();
		}
	}

	public void refreshView() {
		if (axisGearManager.isEmpty()) {
			LinearLayout customEmptyView = rootView.findViewById(R.id.layout_custom_empty);
			customEmptyView.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.EmptyLayout).setVisibility(View.GONE);
			rootView.findViewById(R.id.swipeRefreshLayout).setVisibility(View.GONE);
			View addGearsButton = rootView.findViewById(R.id.button_addGear);
			addGearsButton.setOnClickListener((MainActivity) getActivity());

		} else {
			rootView.findViewById(R.id.EmptyLayout).setVisibility(View.GONE);
			rootView.findViewById(R.id.swipeRefreshLayout).setVisibility(View.VISIBLE);
			LinearLayout customEmptyView = rootView.findViewById(R.id.layout_custom_empty);
			customEmptyView.setVisibility(View.GONE);
			InitializeRootVariables(rootView);
		}

		((MainActivity) getActivity()).hideNotification();
	}

	/**
	 * Refresh dialog by fragment transaction.
	 * This will refresh the layout, so that it will look updated.
	 */
	public void refreshLayout() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Detaching and reattaching the same fragment rebuilds its view. commitAllowingStateLoss
		// lets this run after state was saved, at the cost of losing the transaction if the
		// activity is restored.
		transaction.detach(this);
		transaction.attach(this);
		transaction.commitAllowingStateLoss();
	}


	public void showSnackBar(AxisGearDevice device, int messageResource) {

		try {
			// getString throws IllegalStateException when the fragment is detached, which is
			// caught below.
			String message = new Formatter().format(getString(messageResource), device.getName()).toString();
			snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);

			// Creating the snackbar to display connection  messages to the user
			snackbar.show();
		} catch (IllegalStateException | NullPointerException e) {
			Log.e(tag, "Error showing the snackbar.");
		}
	}


	/**
	 * Called when the gear list changed; refreshes the view on the UI thread.
	 */
	@Override
	public void onGearsModified() {
		// Gear-list changes may be reported off the UI thread, so view updates are posted there.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}


	/**
	 * Click event on gear item on the list (implementation of the interface OnClickListener)
	 *
	 * @param view the clicked item view.
	 */
	@Override
	public void onItemClick(View view) {
		recyclerView = rootView.findViewById(R.id.recyclerView_knownDevices_items);
		// The list position is used directly as the index into the gear manager. The adapter is
		// built from axisGearManager.getDevices(), so both share the same order.
		int itemPosition = recyclerView.getChildAdapterPosition(view);
		selectedDevice = axisGearManager.getGearDevice(itemPosition);

		if (selectedDevice != null) {
			((MainActivity) getActivity()).setDeviceAddressToConnect(selectedDevice.getBtAddress());
			((MainActivity) getActivity()).setConnectionType(1);
			((MainActivity) getActivity()).StartScanningIfnotScanning();
		}

	}

	/**
	 * Click event on gear update button
	 *
	 * @param view.
	 */
	@Override
	public void OnUpdateClick(View view) {
		View ViewParent = view;

		if (view instanceof TextView) {
			Log.d(tag, "inside long click" + view.toString());
			// The update button sits two or four levels below the item root. TableRow is itself a
			// LinearLayout, so it is excluded to avoid stopping at a row inside the card.
			ViewParent = (View) view.getParent().getParent();
			if (ViewParent instanceof LinearLayout && !(ViewParent instanceof TableRow)) {
				Log.d(tag, "inside long one click" + ViewParent.toString());
			} else {
				Log.d(tag, "inside long two click" + view.toString());
				ViewParent = (View) view.getParent().getParent().getParent().getParent();
			}
		}
		// getChildAdapterPosition only resolves a direct child of the RecyclerView. That is why
		// the walk up must end at the item root.
		int itemPosition = recyclerView.getChildAdapterPosition(ViewParent);
		selectedDevice = axisGearManager.getGearDevice(itemPosition);

		if (selectedDevice != null) {
			((MainActivity) getActivity()).setDeviceAddressToConnect(selectedDevice.getBtAddress());
			((MainActivity) getActivity()).setConnectionType(4);
			((MainActivity) getActivity()).StartScanningIfnotScanning();

		}
	}

	/**
	 * SwipeRefreshLayout implementation to refresh the devices list.
	 * Hides the refresh indicator after a delay and marks known gears found by the scan manager as discovered.
	 */
	@Override
	public void onRefresh() {
		try {
			if (((MainActivity) getActivity()).loadingDialog != null) {
				((MainActivity) getActivity()).loadingDialog.dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/**
		 * Here we check a possible leftover notification, to be hidden.*/
		((MainActivity) getActivity()).hideNotification();

		// The refresh indicator is hidden after 3000 ms regardless of scan results.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setAnimation(null);
			}
		}, SwipeRefreshDelay);

		if (scanManager != null) {
			// Replaces the scan manager's listener; each known gear whose address matches is
			// marked discovered and the list is redrawn.
			scanManager.setOnNewDeviceFoundListener(new ScanManager.DeviceScanListener() {
				@Override
				public void onDeviceFound(BluetoothDevice device) {
					for (AxisGearDevice myDevice : axisGearManager.getDevices()) {
						if (myDevice.getBtAddress().equalsIgnoreCase(device.getAddress())) {
							myDevice.setDiscovery(true);
							DevicesAdapter mAdapter = (DevicesAdapter) recyclerView.getAdapter();
							mAdapter.notifyDataSetChanged(); // Reloads the recyclerView to update all items
							recyclerView.invalidate();
						}
					}

				}

				@Override
				public void onDeviceScanError() {

				}
			});
		}
	}

	/**
	 * Scroll listener of the recyclerView; keeps the default scroll behaviour.
	 */
	private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}
	};

	@Override
	public void onDeviceScanError() {
	}

	/**
	 * Called when there's any kind of initialization error.
	 */
	@Override
	public void onInitializationError() {
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		/*This is done because we need to connect on the gear selected*/
		if (device.getAddress().equals(selectedDevice.getBtAddress())) {
			AxisLogger.addEntry(getActivity(), tag, "Connecting directly to selected device.");
			stopBluetoothScan();
			if (handler != null) {
				handler.removeCallbacks(null);
			}
			startControlActivity(device, selectedDevice);
		} else if (connectToAnyDeviceInRange && axisGearManager.addressIsKnown(device.getAddress())) {
			AxisLogger.addEntry(getActivity(), tag, "Connecting to device in range");
			stopBluetoothScan();
			startControlActivity(device, selectedDevice);
		} else if (axisGearDeviceInRange != null && axisGearManager.addressIsKnown(device.getAddress())) {
			AxisLogger.addEntry(getActivity(), tag, "Found device in range");
			axisGearDeviceInRange = device;
		}
	}

	private void stopBluetoothScan() {
		if ((MainActivity) getActivity() != null) {
			((MainActivity) getActivity()).stopBluetoothScan();
		}

	}

	/**
	 * Starts the gear control activity
	 *
	 * @param device    bluetooth device to start the activity with
	 * @param AxisGear AxisGear device to start the activity with
	 */
	public void startControlActivity(BluetoothDevice device, AxisGearDevice AxisGear) {
		Intent intent = new Intent(getContext(), DeviceControlActivity.class);
		intent.putExtra("life.axis.gear", AxisGear);
		intent.putExtra("life.axis.bluetoothDevice", device);

		if ((DevicesAdapter) recyclerView.getAdapter() != null) {
			// When the list has no adapter, status keeps the value from the previous call.
			status = ((DevicesAdapter) recyclerView.getAdapter()).checkVersion(AxisGear);
		}
		intent.putExtra("life.axis.updateState", status);

		// Started through the activity, so the result with request code 4 is delivered to the
		// activity rather than to this fragment.
		getActivity().startActivityForResult(intent, IntentRequest.REQUEST_CONTROL);
	}

	/**
	 * Click event on gear item on the list (implementation of the interface OnLongClickListener)
	 *
	 * @param view the clicked gesture detector.
	 */
	@Override
	public boolean onLongItemClick(View view) {
		View ViewParent = view;
		if (view instanceof RelativeLayout) {
			Log.d(tag, "inside long click" + view.toString());
			// Same walk-up as for the update button, starting from a RelativeLayout inside the
			// card.
			ViewParent = (View) view.getParent().getParent();
			if (ViewParent instanceof LinearLayout && !(ViewParent instanceof TableRow)) {
				Log.d(tag, "inside long 1 click" + ViewParent.toString());
			} else {
				ViewParent = (View) ViewParent.getParent().getParent();
				Log.d(tag, "inside long 2 click" + ViewParent.toString());

			}
		}
		int itemPosition = recyclerView.getChildAdapterPosition(ViewParent);
		AxisGearDevice AxisGear = axisGearManager.getGearDevice(itemPosition);
		showDialogForDelete(AxisGear);

		return true;
	}

	private void showOutRangeDeleteDialog(AxisGearDevice AxisGear) {
		if (outRangedeleteDialog == null) {
			outRangedeleteDialog = new OutOfRangeDeleteDialog();
		}
		final AxisGearDevice outRangeDevice = AxisGear;
		outRangedeleteDialog.setCancelable(false);
		outRangedeleteDialog.setDialogListener(new OutOfRangeDeleteDialog.OutRangeDeleteDialogListener() {
			@Override
			public void onOutRangeDeleteDialogClick(boolean decision) {

				outRangedeleteDialog.dismiss();
				if (decision) {

					clearDeleteParameters();
					deleteAxisGearFromApp(outRangeDevice);
					((MainActivity) getActivity()).getGeneralHelper().removeGatt(outRangeDevice.getBtAddress());
				}
			}
		});
	}

	private void showDialogForDelete(final AxisGearDevice AxisGear) {
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDeleteDialog();
		}
		deleteDialog.setCancelable(false);

		deleteDialog.setDialogListener(new ConfirmDeleteDialog.ConfirmDeleteDialogListener() {
			@Override
			public void onConfirmDeleteDialogClick(boolean decision) {
				deleteDialog.dismiss();
				if (decision) {
					// Only gears with master == 1 go through the connect-then-delete path. It
					// records the start second, arms a fallback that deletes locally after 35000
					// ms, and scans with connection type 2. Other gears lose their schedules and
					// are dropped at once.
					if (AxisGear.getMaster() == 1) {
						Delete_Ongoing_Flag = true;
						show_out_of_range_dialog = false;

						currentTime = getTime();
						/*If the gear can't be reached in time, it is removed locally and reported as out of range*/
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Clearing first resets the delete flag and start second, so a
								// late onConnectionStateChanged cannot raise the out-of-range flag
								// again for this gear.
								clearDeleteParameters();
								deleteAxisGearFromApp(AxisGear);
								try {
									((MainActivity) getActivity()).deleteGroupDataInSQLiteTable(AxisGear.getGroupID());
									((MainActivity) getActivity()).deleteScheduleDataInSQLiteTable(AxisGear.getBtAddress(), true, "");
								} catch (NullPointerException e) {
								}
								((MainActivity) getActivity()).getGeneralHelper().removeGatt(AxisGear.getBtAddress());
								((MainActivity) getActivity()).showDeviceOutOfRange();
							}
						}, TimeOutConnectionDelay);

						((MainActivity) getActivity()).setDeviceAddressToConnect(AxisGear.getBtAddress());
						((MainActivity) getActivity()).setConnectionType(2);
						((MainActivity) getActivity()).initializeHelperListener();
						((MainActivity) getActivity()).StartScanningIfnotScanning();
					} else {
						ClearAxisGearInfo(AxisGear, 1);
						((MainActivity) getActivity()).deleteScheduleDataInSQLiteTable(AxisGear.getBtAddress(), true, "");
					}

				}
			}
		});
		// Shown through the activity's fragment manager, not this fragment's child manager.
		deleteDialog.show(getActivity().getFragmentManager(), DELETE_TAG);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is static and set while another screen may be in front. It is cleared before
		// showing so the out-of-range message appears once.
		if (show_out_of_range_dialog) {
			show_out_of_range_dialog = false;
			((MainActivity) getActivity()).showDeviceOutOfRange();
		}
		// resetDevice is a static hand-off from DeviceControlActivity. Nulling it at the end makes
		// the cleanup run only once per reset.
		if (DeviceControlActivity.resetDevice != null) {
			DevicesAdapter adapter = new DevicesAdapter(axisGearManager.getDevices(), this);
			adapter.remove(DeviceControlActivity.resetDevice);
			axisGearManager.deleteDevice(DeviceControlActivity.resetDevice);
			Gschedules = axisScheduleManager.getScheduleGroupFromDatabase();
			schedules = axisScheduleManager.getScheduleFromDatabase();
			deleteGschedules = new ArrayList<AxisScheduleGroup>();
			deleteschedules = new ArrayList<Schedule>();
			for (AxisScheduleGroup axisScheduleGroup : Gschedules) {
				// Addresses are compared ignoring case. Matching groups are collected first and
				// deleted in a second pass.
				if (axisScheduleGroup.getDeviceGearAddress().equalsIgnoreCase(DeviceControlActivity.resetDevice.getBtAddress())) {
					deleteGschedules.add(axisScheduleGroup);
				}
			}
			for (AxisScheduleGroup axisScheduleGroup : deleteGschedules) {
				axisScheduleManager.deteleSchedule(axisScheduleGroup.getScheduleGroupID());
				axisScheduleManager.deteleScheduleGroup(axisScheduleGroup);
			}

			((MainActivity) getActivity()).deleteScheduleDataInSQLiteTable(DeviceControlActivity.resetDevice.getBtAddress(), true, "");
			DeviceControlActivity.resetDevice = null;
		}


	}

	/**
	 * Returns seconds since local midnight, from 0 to 86399. At 13:05:07 this gives 3600*13 + 60*5
	 * + 7 = 47107.
	 */
	private int getTime() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		return (3600 * hour) + (60 * minute) + second;
	}

	/**
	 * Builds and shows a delete confirmation dialog for the given gear.
	 *
	 * @param AxisGear
	 */

	private void showDeleteDialog(AxisGearDevice AxisGear) {
		deviceDELETE = AxisGear;
		String eulaText = new Formatter().format(getResources().getString(R.string.delete_message), AxisGear.getName()).toString();
		Delete_Ongoing_Flag = false;
		currentTime = 0;
		TextView title = new TextView(getContext());
		title.setText(R.string.delete_title);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(20, 20, 20, 20);
		title.setTextSize(20);
		title.setTextColor(getResources().getColor(R.color.black_text));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCustomTitle(title)
				.setMessage(R.string.delete_message).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		// Creating dialog box
		AlertDialog alert = builder.create();
		alert.show();
		return;
	}

	public void clearDeleteParameters() {
		Delete_Ongoing_Flag = false;
		currentTime = 0;
		try {
			if (((MainActivity) getActivity()).loadingDialog != null) {
				((MainActivity) getActivity()).loadingDialog.dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (handler != null) {
			// Removes every pending callback on this handler, including the delete fallback and
			// the swipe-refresh hide.
			handler.removeCallbacksAndMessages(null);
		}

		axisGearDeviceInRange = null;
	}

	private void unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			Log.e("BluetoothDevicesAdapter", e.getMessage());
		}
	}


	public void ClearAxisGearInfo(AxisGearDevice AxisGear, int location) {
		// Only location 1 cancels pending callbacks and removes the gear itself. Any other value
		// only deletes the gear's schedule groups.
		if (location == 1) {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			axisGearManager.deleteDevice(AxisGear);
		}
		Gschedules = axisScheduleManager.getScheduleGroupFromDatabase();
		schedules = axisScheduleManager.getScheduleFromDatabase();
		deleteGschedules = new ArrayList<AxisScheduleGroup>();
		deleteschedules = new ArrayList<Schedule>();
		// Matching groups are gathered into a separate list, and the database deletes run in a
		// second loop.
		for (AxisScheduleGroup axisScheduleGroup : Gschedules) {
			if (axisScheduleGroup.getDeviceGearAddress().equalsIgnoreCase(AxisGear.getBtAddress())) {
				deleteGschedules.add(axisScheduleGroup);
			}
		}
		for (AxisScheduleGroup axisScheduleGroup : deleteGschedules) {
			axisScheduleManager.deteleScheduleGroup(axisScheduleGroup);
			axisScheduleManager.deteleSchedule(axisScheduleGroup.getScheduleGroupID());
		}

	}


	/**
	 * Change the views between Grid or List format depending on selection.
	 *
	 * @param viewName name of the view selected
	 */
	public void ChangeView(String viewName) {
		if (viewName.equals(getString(R.string.grid_view))) {
			this.viewType = DevicesAdapter.ViewType.GRID_VIEW;
		} else if (viewName.equals(getString(R.string.list_view))) {
			this.viewType = DevicesAdapter.ViewType.LIST_VIEW;
		}

		/*Save the parameter on the current context*/
		getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt(PREF_VIEW_KEY, viewType).putString("viewTypeToChangeTo", viewName).commit();

		// Refresh the entire view so it is updated
		refreshView();
	}

	/**
	 * This method is called when the fragment object is set as visible or invisible.
	 * When the fragment is not visible, pending handler callbacks are removed and the snackbar is dismissed.
	 *
	 * @param visibility whether or not this fragment instance is visible (is it on focus?)
	 */
	@Override
	public void setUserVisibleHint(boolean visibility) {
		super.setUserVisibleHint(visibility);
		// Leaving the tab cancels pending callbacks, including the delete fallback, and dismisses
		// any snackbar.
		if (!visibility) {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			if (snackbar != null && snackbar.isShown()) {
				snackbar.dismiss();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		axisGearDeviceInRange = null;
	}

	/**
	 * Fragment onDestroy() method implementation
	 */
	@Override
	public void onDestroy() {
		if (axisGearManager != null) {
			// Unregistering stops the manager from calling back into a destroyed fragment.
			axisGearManager.removeManagerListener(this);
		}
		axisGearManager = null;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onServicesDiscovered() {

	}

	@Override
	public void onConnectionStateChanged(boolean connected) {
		Log.d(tag, "Gear is connected:" + String.valueOf(connected));
		int elapsedTime = getTime() - currentTime;
		if (elapsedTime < 0) {
			elapsedTime += 24 * 3600;
		}

		Log.d(tag, "Gear is connected:inside delete" + elapsedTime);
		Log.d(tag, "Gear is connected:inside delete" + Delete_Ongoing_Flag);
		// Elapsed time is in whole seconds, so the 35000 ms timeout is divided down to 35. A
		// delete started at 47107 trips this check from 47142 onward. The static flag is only
		// acted on later, in onResume.
		if (Delete_Ongoing_Flag && elapsedTime >= TimeOutConnectionDelay/1000) {
			Log.d(tag, "Gear is connected:inside delete" + elapsedTime);

			show_out_of_range_dialog = true;
			clearDeleteParameters();
		}
	}

	public void deleteAxisGearFromApp(AxisGearDevice device) {
		ClearAxisGearInfo(device, 1);
		if (((MainActivity) getActivity()).loadingDialog != null) {
			((MainActivity) getActivity()).loadingDialog.dismissAllowingStateLoss();
		}
		// Needs handler, which only exists after onCreateView.
		handler.removeCallbacksAndMessages(null);
	}
}
