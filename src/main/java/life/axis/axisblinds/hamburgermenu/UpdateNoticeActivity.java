/*
 * Shows a firmware-update notice with release notes and runs a two-phase download, Bluetooth first
 * and then Zigbee, inside a fragment hosted by MainActivity. onCreateView derives a display
 * version from the saved file name. It then starts a background thread that loads the current
 * release record and its notes from DynamoDB and clears the all_updated flag when any stored
 * device is behind; the notes appear only in that case. initializeListener then calls startUpdate,
 * which either asks for network access or calls continueUpdate to begin the Bluetooth download.
 * continueUpdate registers the fragment as listener on both helper objects, and the callbacks
 * setServerProgress, setFilename and completeUpdate move fileType from "BT" to "ZB" before
 * finishUpdate offers the continue step.
 */
package life.axis.axisblinds.hamburgermenu;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.io.File;

import life.axis.axisblinds.R;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.otaServer.OTAdbModel.OTAmodule;
import life.axis.axisblinds.otaServer.OTAdbModel.ReleaseNoteModule;
import life.axis.axisblinds.otaServer.OTAscheduling;
import life.axis.axisblinds.otaServer.otaServerHelper;
import life.axis.axisblinds.update.OTAConstants;

public class UpdateNoticeActivity extends Fragment implements View.OnClickListener, OTAscheduling.OTASchedulingListener, otaServerHelper.OTAServerListener {

    private static final String tag = "UpdateNoticeActivity";

    /**
     * Static, so the derived version outlives this fragment instance. When getOTAFile returns
     * "invalid", a new instance shows whatever an earlier one derived until the background thread
     * overwrites it.
     */
    private static String updateDisplayFile = "";

    /**
     * Both helpers are created anew on each continueUpdate call, so they are null until the first
     * download starts; callbacks that use them assume continueUpdate has run.
     */
    private OTAscheduling otaScheduling;
    private otaServerHelper OtaServerHelper;
    private ProgressBar circularBar;
    /**
     * Created on the main thread in initializeListener. Every delayed UI step is posted here
     * (notes animation, phase finish, network recheck), and the CONTINUE tap in finishUpdate
     * clears all of them.
     */
    private Handler handler;



    private View rootView;
    private TextView update;
    /**
     * Public static and reassigned by every instance in initializeListener to the named
     * preferences file, which is separate from the default preferences that getOTAFile reads and
     * the background thread writes.
     */
    public static  SharedPreferences savedValues;
    /**
     * Current download phase: "BT" for the Bluetooth image, "ZB" for Zigbee. setServerProgress
     * maps each phase onto one half of the shown percentage, and completeUpdate picks the next
     * step from it.
     */
    private String fileType = "BT";

    private ReleaseNoteModule releaseModule;
    /**
     * Notes chosen by the background thread; they stay empty if the fetch throws before the
     * fallback text is set.
     */
    String briefNote = "";

    /**
     * Starts true and is cleared only by the background thread when a stored device's firmware
     * lacks the fetched version. Every status text guarded by it stays unchanged until then, and
     * finishUpdate shows the up-to-date message while it is still true.
     */
    boolean all_updated = true;



    LinearLayout layout_one;
    RelativeLayout layout_two;
    private RelativeLayout layout;
    Context mContext;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_activity_update_notice, container, false);
        layout_one = rootView.findViewById(R.id.layout1);

        mContext = getContext();

        if(getOTAFile() != null){
            AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","release_module"+ getOTAFile());
            if(!getOTAFile().equals("invalid")) {
                // Turns the saved file name into the version shown to the user. For example,
                // "FIRMWARE1_2_3.cyacd" loses its extension, becomes "FIRMWARE1.2.3" because every
                // underscore is replaced, and yields "1.2.3" once the first eight characters are
                // dropped.
                updateDisplayFile = getOTAFile().replace(".cyacd", "");
                updateDisplayFile = updateDisplayFile.replace("_", ".");
                updateDisplayFile = updateDisplayFile.substring(8);
            }
            AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","release_module"+ updateDisplayFile);

        }

        // Only one fetch thread runs per instance, because updateThread is non-null while it runs
        // and the thread clears it at the end. Without a connection the fetch is skipped, so the
        // notes stay hidden and all_updated stays true.
        if (((MainActivity)getActivity()).CheckConnection() && updateThread == null) {
            updateThread =  new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs off the main thread because the DynamoDB load and scan below block
                        // on the network.
                        AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance());
                        dbClient.setEndpoint(getString(R.string.aws_endpoint));
                        DynamoDBMapper metaDataMapper = DynamoDBMapper.builder()
                                .dynamoDBClient(dbClient)
                                .build();

                        OTAmodule release_module;
                        // The testing-platform constant selects which release record key is
                        // loaded.
                        if(OTAConstants.testingPlatform.equals("INTERNAL")){
                            release_module = metaDataMapper.load(OTAmodule.class,OTAConstants.bluetooth_internal);
                        }else{
                            release_module = metaDataMapper.load(OTAmodule.class,OTAConstants.bluetooth_external);
                        }

                        SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(getContext());


                        // The one fetched title is stored under both the Bluetooth and the Zigbee
                        // key, so a later getOTAFile call starts from this release.
                        if (savedValues != null) {
                            savedValues.edit().putString("life.axis.otaBTFile", release_module.getTitle()).apply();
                            savedValues.edit().putString("life.axis.otaZBFile", release_module.getTitle()).apply();
                        }

                        AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","release_module"+ release_module.getTitle());

                        // Same derivation as in onCreateView, now applied to the freshly loaded
                        // title. Any exception here or in the scan is swallowed by the catch
                        // below.
                        updateDisplayFile = release_module.getTitle().replace(".cyacd", "");
                        updateDisplayFile = updateDisplayFile.replace("_", ".");
                        updateDisplayFile = updateDisplayFile.substring(8);

                        DynamoDBScanExpression releaseModuleScan = new DynamoDBScanExpression();

                        // Scans the whole release-note table and keeps the notes of the last
                        // module whose version contains the display version. With no match,
                        // briefNote stays empty and receives the fallback text.
                        for (ReleaseNoteModule module : metaDataMapper.scan(ReleaseNoteModule.class, releaseModuleScan)) {
                            if (module.getVersion().contains(updateDisplayFile)) {

                                AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","release_module"+ module.getType());
                                AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","release_module"+ module.getNotes());
                                AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","release_module"+ module.getID());

                                briefNote = module.getNotes();
                            }
                        }

                        if(briefNote.isEmpty()){
                            briefNote = "Release Notes have not been uploaded for this version.";
                        }

                    } catch (Exception e) {
                    }


                    try {
                        // Runs even when the fetch failed, and then uses whatever
                        // updateDisplayFile already held.
                        String update = updateDisplayFile;

                        ((MainActivity)getActivity()).setOTAFile(update);

                        // Any device not yet on the latest firmware means an update is pending
                        for (AxisGearDevice temp : ((MainActivity) getActivity()).getAxisGearManager().getDevicesFromDatabase()) {
                            // Uses contains rather than equals, so a firmware string that embeds
                            // the version counts as current. With no stored devices the loop never
                            // runs and all_updated stays true.
                            if (!temp.getFirmwareVersion().contains(update)){
                                all_updated = false;
                                break;
                            }
                        }
                    }catch (NullPointerException e){
                        AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","Nul pointer in update download");
                    }

                    try {
                        // The notes and the version panel are shown only when some device is
                        // behind.
                        if(!all_updated){
                            initializeNotes(briefNote, updateDisplayFile);
                        }
                    }catch (Exception e){
                    }
                    // Clears the field so a later onCreateView on this instance can start a new
                    // fetch; the interrupt only sets the flag of a thread that is about to end.
                    if (updateThread != null) {
                        updateThread.interrupt();
                    }
                    updateThread = null;
                }
            });
            updateThread.start();
        }

        initializeListener();

        return rootView;
    }




     /**
      * Posts to the UI thread because the fetch thread calls it. The image slides in at once,
      * shrinks to 85% and turns 720 degrees at 1200 ms, and the notes panel appears at 1500 ms;
      * all of these steps are posted on handler.
      */
     private void initializeNotes(final String briefNote, final String update){

         ThreadUtils.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 try {
                     FrameLayout frame_gif = rootView.findViewById(R.id.img_gif_frame);
                     final ImageView imageView_gif = rootView.findViewById(R.id.img_gif);
                     Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.slide_transition);
                     imageView_gif.startAnimation(anim);

                     handler.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             imageView_gif.animate().scaleX(0.85f);
                             imageView_gif.animate().scaleY(0.85f);
                             imageView_gif.animate().rotationYBy(720f);
                         }
                     }, 1200);


                     handler.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             layout_one.setVisibility(View.VISIBLE);

                             TextView update_text = rootView.findViewById(R.id.textView_firmware);
                             // The version text comes from the static updateDisplayFile, which the
                             // fetch thread has just set.
                             update_text.setText(mContext.getString(R.string.update_notice_version) + updateDisplayFile);

                             AxisLogger.addEntry(getContext(),"UpdateNoticeActivity","release_module"+ updateDisplayFile);

                             TextView brief_notes = rootView.findViewById(R.id.textView_firm_text);
                             String brief_note = "";
                             // Each note line is followed by a blank line, so "Fix A\nFix B"
                             // becomes "Fix A\n\nFix B\n\n".
                             for(String a: briefNote.split("\n")){
                                 brief_note += a + "\n\n";
                             }
                             brief_notes.setText(brief_note);

                         }
                     }, 1500);
                 }catch (Exception e){

                 }
             }
         });

    }


    Thread updateThread;
    /**
     * Reads the default preferences, not the named file held in savedValues, and returns "invalid"
     * when the key is absent.
     */
    protected String getOTAFile() {
        SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(getContext());
        return savedValues.getString("life.axis.otaBTFile", "invalid");
    }

    /**
     * Must run on the main thread, since new Handler() binds to the calling thread's looper.
     * onCreateView calls it after starting the fetch thread, and it ends by calling startUpdate at
     * once.
     */
    private void initializeListener() {

        handler = new Handler();
        savedValues = getContext().getSharedPreferences(getContext().getString(R.string.preferences), Context.MODE_PRIVATE);

        layout = rootView.findViewById(R.id.download_view);


        update = rootView.findViewById(R.id.statustxt);

        circularBar = rootView.findViewById(R.id.circular_progresBar);

        TextView update_text = rootView.findViewById(R.id.textView_firmware);
        // Shows the version known at creation; initializeNotes rewrites this text once the fetch
        // finishes with an update pending.
        update_text.setText(getContext().getString(R.string.update_notice_version)+ updateDisplayFile);

        startUpdate();
    }






    @Override
    public void onClick(View v) {

    }

    /**
     * Without a connection, changeView turns the panel into a retry button and a dialog sends the
     * user to the wireless settings. With a connection, the panel is marked busy and
     * continueUpdate starts the Bluetooth phase.
     */
    private void startUpdate(){

        if (!((MainActivity)getActivity()).CheckConnection()){
            changeView();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("This app needs network access");
            builder.setMessage("Please connect to internet to complete installation.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK shows the searching state before leaving for the system settings
                            // screen, then asks MainActivity to resume its UI.
                            layout.setClickable(false);

                            layout.setBackgroundColor(getResources().getColor(R.color.layoutColorSecondary));
                            update.setText("Looking for update...");

                            circularBar.setVisibility(View.VISIBLE);
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            ((MainActivity)getActivity()).resumeUI();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }else {
            layout.setBackgroundColor(getResources().getColor(R.color.layoutColorSecondary));
            if(!all_updated)
            update.setText("Downloading update ( 0 %)");

            // Makes the panel ignore taps while the download runs; changeView and finishUpdate
            // make it tappable again by setting a click listener.
            layout.setClickable(false);

            continueUpdate();
        }
    }


    /**
     * Returns the panel to its idle, tappable state; each tap calls startUpdate again, which
     * rechecks the connection.
     */
    public void changeView(){

        circularBar.setVisibility(View.INVISIBLE);
        layout.setBackgroundColor(getResources().getColor(R.color.layoutColorPrimary));
        if(!all_updated) {
            update.setText("DOWNLOAD UPDATE");
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpdate();
            }
        });
    }

    @Override
    public void setAllFilename(String BLE, String Zigbee) {

    }

    @Override
    public void setServerProgress(int progress) {

        // Each phase reports 0 to 100 and fills half the bar. Bluetooth maps to 0–50 and Zigbee
        // adds 50, so Zigbee at 60 shows 30 + 50 = 80 %. Reaching 100 in either phase calls
        // completeUpdate; values above 100 change nothing.
        int final_progress = progress/2;
        Log.d(tag,"inside set progress");
        if(progress == 100 && fileType.equals("BT")){
            if(!all_updated)
            update.setText("Downloading update ( "+final_progress + " %)");

            completeUpdate();

        }else if(progress < 100 && fileType.equals("BT")){
            if(!all_updated)
            update.setText("Downloading update ( "+final_progress + " %)");
        }
        else if(progress < 100 && fileType.equals("ZB")){
            if(!all_updated)
            update.setText("Downloading update ( "+(final_progress+50) + " %)");
        }else if(progress == 100 && fileType.equals("ZB")){
            Log.d(tag,"complete update zigbee - set progress");
            if(!all_updated)
            update.setText("Downloading update ( "+(final_progress+50) + " %)");

            completeUpdate();
        }
    }

    @Override
    public void downloadStatus(boolean status, String fileID) {
        circularBar.setVisibility(View.INVISIBLE);
        // Passes the file id on, together with the testing platform.
        otaScheduling.prepareForInternalDownload(OTAConstants.testingPlatform,fileID);
    }

    @Override
    public void setFilename(String fileName) {
        // A case-insensitive "invalid" name means there is no file for this phase. After 200 ms
        // completeUpdate runs, which moves on to Zigbee in the Bluetooth phase and finishes in the
        // Zigbee phase. Any other name goes to the server helper for installation.
        if(fileName.equalsIgnoreCase("invalid")){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeUpdate();
                }
            },200);
        }else {
            OtaServerHelper.DirectInstallation(fileName);
        }
    }


    @Override
    public void setMessage(String message) {

        if(!all_updated)
        update.setText(message);

    }


    /**
     * Turns the Bluetooth adapter off and back on 200 ms later. A SecurityException from either
     * call, as when the permission is missing, is ignored.
     */
    public void toggleBtAdapter(){
        AxisLogger.addEntry(getContext(),tag,"toggling bt");
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            btAdapter.disable();
        }catch (SecurityException e) {
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    BluetoothAdapter.getDefaultAdapter().enable();

                }catch (SecurityException e) {

                }

            }
        },200);
    }


    /**
     * Advances the two-phase sequence. The end of the Bluetooth phase switches fileType to "ZB"
     * and starts the Zigbee download; the end of the Zigbee phase shows the result and calls
     * finishUpdate one second later. Any other fileType does nothing.
     */
    private void completeUpdate(){
        if(this.fileType.equals("ZB")){
            Log.d(tag,"complete update zigbee");
            if(!all_updated) {
                update.setText("Latest firmware downloaded!");
                update.setEnabled(true);
            }else{
                update.setEnabled(false);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishUpdate();
                }
            },1000);

        }else if(this.fileType.equals("BT")){
                    Log.d(tag,"starting zigbee download");
                    this.fileType = "ZB";
                    otaScheduling.DirectDownload(OTAConstants.testingPlatform,OTAConstants.zigbeeHardware);
        }
    }
    /**
     * With nothing pending, the panel stays inert with the up-to-date text; otherwise it becomes a
     * CONTINUE button. Exceptions, such as resources being unavailable once the fragment is
     * detached, are swallowed.
     */
    private void finishUpdate(){
        try {
            if (all_updated) {
                update.setText("You are all up to date!");
                layout.setClickable(false);
            } else {
                update.setText("CONTINUE");
                layout.setBackgroundColor(getResources().getColor(R.color.layoutColorPrimary));
                layout.setClickable(true);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels every pending post on handler and shuts the server helper down
                        // before MainActivity moves on, so no delayed step touches this fragment
                        // afterwards.
                        handler.removeCallbacksAndMessages(null);
                        OtaServerHelper.onDestroy();
                        updateThread = null;
                        ((MainActivity) getActivity()).startUpdateActivity();
                    }
                });
            }
        }catch (Exception e){

        }
    }


    public void networkAccessGranted(){
        // Waits 12 seconds before rechecking the connection. It then either starts the Bluetooth
        // phase as startUpdate does or restores the retry state and reports the failure.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page may have been left in the meantime.
                if (getActivity() == null) return;
                boolean status = ((MainActivity) getActivity()).CheckConnection();
                if (status) {
                    layout.setBackgroundColor(getResources().getColor(R.color.layoutColorSecondary));
                    if(!all_updated)
                    update.setText("Downloading update ( 0 %)");
                    layout.setClickable(false);

                    circularBar.setVisibility(View.INVISIBLE);
                    continueUpdate();
                } else {
                    changeView();
                    showNoInternetDialog();
                }

            }
        },12000);

    }

    /**
     * Informational only: OK just closes the dialog and the dismiss listener does nothing.
     * Retrying is left to the panel tap that changeView sets.
     */
    public void showNoInternetDialog()
    {
        // Build and show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Functionality limited");
        builder.setMessage("Update failed due to no internet access. Try again.");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        builder.show();
    }

    public void continueUpdate(){

            // Starts a fresh run with new helper objects, each taking this fragment as listener.
            // It requires savedValues to have been set by initializeListener first.
            otaScheduling = new OTAscheduling(getContext());

            otaScheduling.setListener(UpdateNoticeActivity.this);

            OtaServerHelper = new otaServerHelper(getContext());
            OtaServerHelper.setListener(UpdateNoticeActivity.this);

            String savedOTAfile = savedValues.getString(getString(R.string.ota_file_name), "otafile");

            File otaFile = new File(getContext().getFilesDir() + "/" + savedOTAfile);


            circularBar.setVisibility(View.INVISIBLE);
            // Resets the phase so the progress mapping restarts in the lower half.
            fileType = "BT";
            otaScheduling.DirectDownload(OTAConstants.testingPlatform, OTAConstants.bluetoothHardware);

    }

}
