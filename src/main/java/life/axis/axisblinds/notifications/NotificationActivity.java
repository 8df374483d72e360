/*
 * Shows a list of notifications taken from the launching intent or from saved state, and answers
 * taps on them with one of two dialogs. The list lives in the static notifications field, which
 * showNotifications copies into a NotificationsAdapter; onDialogSetupClick changes both so the
 * list and the adapter stay in step. A tap on a firmware-update entry opens UpdateDialog, whose
 * install choice returns RESULT_OK with a start flag to the caller. A tap on a new-OTA-file entry,
 * when CheckConnection passes, opens OTADownloadDialog, whose setup choice starts a download
 * through otaServerHelper and swaps that entry for a firmware-update entry.
 */
package life.axis.axisblinds.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.otaServer.OTADownloadDialog;
import life.axis.axisblinds.otaServer.otaServerHelper;

public class NotificationActivity extends BaseActivity implements AdapterView.OnItemClickListener, UpdateDialog.UpdateDialogListener, OTADownloadDialog.DownloadDialogListener {

    /**
     * Shared across the class and replaced in every onCreate; it is what onSaveInstanceState
     * writes out, so changes made by the dialog callbacks are kept across recreation.
     */
    public static ArrayList<Notifications> notifications = new ArrayList<Notifications>();
    private static final String NOTIFICATIONS_KEY = "notifications";
    private static final String updateDialogTag = "updateDialog", tag = "NotificationActivity";
    public static final String downloadDialogTag = "OTADownloadDialog";
    private NotificationsAdapter adapter;
    /**
     * Set from outside this class; onResume checks it, opens the download dialog once and then
     * clears it.
     */
    public static boolean newPushNotification = false;
    private UpdateDialog updateDialog;
    private OTADownloadDialog downloadDialog;
    private View emptyView;
    private View itemView;
    /**
     * Holds the last NEW_OTA_FILE entry found by onDialogSetupClick, which is then removed from
     * both the list and the adapter.
     */
    Notifications notificationdownload;
    otaServerHelper OtaServerHelper;
    /**
     * Static and reassigned in onCreate; the dialog callbacks read and write it, so they rely on
     * onCreate having run first.
     */
    public static SharedPreferences savedValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        notifications = new ArrayList<>();


        // On recreation the fragment manager restores the dialog fragments, so the existing
        // UpdateDialog is looked up rather than built new, and the list comes from the bundle
        // instead of the intent.
        if (savedInstanceState != null) {
            updateDialog = (UpdateDialog) getFragmentManager().findFragmentByTag(updateDialogTag);

            notifications = savedInstanceState.getParcelableArrayList(NOTIFICATIONS_KEY);
        } else {

            notifications = getIntent().getParcelableArrayListExtra("life.axis.notifications");
        }
        itemView =findViewById(R.id.notifications_list);
        emptyView = findViewById(R.id.empty_notification);
        // Both views start hidden, and showNotifications makes exactly one of them visible.
        itemView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE) ;
        savedValues = getSharedPreferences(getString(R.string.preferences),
                Context.MODE_PRIVATE);

        initializeToolbar();

        showNotifications();
        // Looked up on every create, whether or not state was saved.
        downloadDialog = (OTADownloadDialog) getFragmentManager().findFragmentByTag(downloadDialogTag);

        // A restored dialog is a new instance without a listener, so each one found is reattached
        // to this activity.
        if(updateDialog != null) {
            updateDialog.setUpdateDialogListener(this);
        }

        if(downloadDialog != null) {
            downloadDialog.setDownloadDialogListener(this);
        }
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.notification);
    }


    /**
     * Fills a fresh adapter from the static list; a null list (no intent extra) or an empty list
     * shows the empty view and leaves the ListView without an adapter.
     */
    private void showNotifications(){
        adapter = new NotificationsAdapter(this, R.layout.notification_item);

        ArrayList<Notifications> noNotifications = NotificationActivity.notifications;

        if(noNotifications == null) {
            emptyView.setVisibility(View.VISIBLE);

            return;
        }

        if(noNotifications != null){
            adapter.add(NotificationActivity.notifications);
        }

        if(NotificationActivity.notifications.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);

            return;
        }

        ListView listView = findViewById(R.id.listView_notif);
        itemView.setVisibility(View.VISIBLE);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Dispatches on the entry type; battery-level entries, and NEW_OTA_FILE taps when
        // CheckConnection returns false, do nothing.
        Notifications notification = adapter.getItem(position);

        if (notification.getType() == Notifications.FIRMWARE_UPDATE) {
            showUpdateDialog();
        } else if(notification.getType() == Notifications.NEW_OTA_FILE && CheckConnection()){
            showDownloadDialog();
        }
    }

    private void showDownloadDialog() {
        // Reuses a dialog held or restored earlier and reattaches the listener before each show.
        if(downloadDialog == null){
            downloadDialog = new OTADownloadDialog();
        }

        downloadDialog.setDownloadDialogListener(this);
        downloadDialog.show(getFragmentManager(), downloadDialogTag);
    }

    @Override
    public void onDialogSetupClick() {
        // Clears download_available before starting the download, so the offer is not repeated;
        // the file name comes from the ota_file_name preference, or noname when it is unset.
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putBoolean(getString(R.string.download_available), false);
        editor.apply();
        OtaServerHelper = new otaServerHelper(this);
        OtaServerHelper.DownloadTask(savedValues.getString(getString(R.string.ota_file_name), "noname"));

        // If several NEW_OTA_FILE entries exist, the last one wins and only that one is removed.
        for(Notifications notifications1:notifications){
            if(notifications1.getType()== Notifications.NEW_OTA_FILE){
                notificationdownload = notifications1;
            }
        }
        NotificationActivity.notifications.remove(notificationdownload);
        adapter.remove(notificationdownload);

        // The finished download is replaced by a FIRMWARE_UPDATE entry, added to both the static
        // list and the adapter so that a later save and the visible list agree.
        Notifications firmwareUpdate = new Notifications(Notifications.FIRMWARE_UPDATE);
        NotificationActivity.notifications.add(firmwareUpdate);
        adapter.add(firmwareUpdate);
        adapter.notifyDataSetChanged();
        downloadDialog.dismiss();
    }

    @Override
    public void onDialogCancelClick() {
        SharedPreferences.Editor editor = savedValues.edit();
        // Cancelling keeps the download on offer by setting download_available back to true.
        editor.putBoolean(getString(R.string.download_available), true);
        editor.apply();
        downloadDialog.dismiss();
    }
    private void showUpdateDialog() {
        if(updateDialog == null){
            updateDialog = new UpdateDialog();
        }

        updateDialog.setUpdateDialogListener(this);
        updateDialog.show(getFragmentManager(), updateDialogTag);
    }

    @Override
    public void onDialogInstallClick() {
        startUpdate();
    }

    @Override
    public void onDialogLaterClick() {
        // Later closes the whole screen, not just the dialog, and sets no result.
        finish();
    }

    private void startUpdate() {
        // Return to the calling activity to start the update
        Intent intent = new Intent();
        // The caller reads this extra from the RESULT_OK intent to begin the firmware update.
        intent.putExtra("life.axis.startFirmwareUpdate", true);
        setResult(RESULT_OK, intent);


        // OtaServerHelper is only set once onDialogSetupClick has run, hence the null check.
        if (OtaServerHelper != null) {
            OtaServerHelper.onDestroy();
        }
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(NOTIFICATIONS_KEY, notifications);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putParcelableArrayList(NOTIFICATIONS_KEY, notifications);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears MainActivity's shared background flag each time this screen comes to the front.
        MainActivity.inBackground = false;
        if(newPushNotification){
            showDownloadDialog();
            newPushNotification = false;
        }
    }
}
