/*
 * Checks a DynamoDB table for over-the-air firmware file records and copies each record's title,
 * version and schedule date into shared preferences, then reports to a listener. The constructor
 * opens the preference store and, on first launch, resets two flags and syncs the external
 * Bluetooth record. The Sync methods store server values with no comparison. DirectDownload
 * instead compares the server version with the stored one and sets DownloadAvailable. Network work
 * runs in AsyncTasks that read the fileID, bt_fileID and zb_fileID fields when they run, so those
 * fields choose which records are loaded.
 */
package life.axis.axisblinds.otaServer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import life.axis.axisblinds.R;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.otaServer.OTAdbModel.OTAmodule;
import life.axis.axisblinds.update.OTAConstants;

public class OTAscheduling  {

    /**
     * Written on the DownloadOTAFile background thread and read back in its onPostExecute, which
     * decides what downloadStatus reports.
     */
    public  boolean DownloadAvailable = false;
    private GoogleCloudMessaging gcm;
    AlertDialog alert;
    AlertDialog.Builder alertDialog ;
    BasicAWSCredentials credentialsProvider;
    private OTASchedulingListener mlistener;
    public Context mContext;
    /**
     * Static, so every instance shares one handle. It is reassigned by Initialize_credential,
     * onStart and DownloadOTAFile, and the last assignment is the one used.
     */
    public static SharedPreferences savedValues;
    String TAG = "OTAScheduling";
    boolean newFile = false;
    /**
     * DynamoDB hash key loaded by DownloadOTAFile and SyncSchedule, replaced by prepareForDownload
     * and selectFileId.
     */
    String fileID = "0001";
    /**
     * This and zb_fileID are the pair of keys that only SyncBothSchedules loads.
     */
    String bt_fileID = "0001";
    String zb_fileID = "0002";
    /**
     * downloadStatus is called from onPostExecute on the main thread. setFilename and
     * setAllFilename are called inside doInBackground, so they run off the UI thread.
     */
    public interface OTASchedulingListener{
        void downloadStatus(boolean status, String fileID);
        void setFilename(String FileName);
        void setAllFilename(String btFileName, String zbFileName);
    }
    public void setListener(OTASchedulingListener listener){
        mlistener = listener;
    }

    /**
     * Construction itself can start a network sync through onStart, because it opens the
     * preferences first and then runs the first-launch check.
     */
    public OTAscheduling(Context context){
        mContext = context;
        Initialize_credential();

        onStart();

    }



    /**
     * Only sets savedValues. The second lookup replaces the first, so the handle kept is the
     * MODE_MULTI_PROCESS one for the file named by R.string.preferences.
     */
    public void Initialize_credential(){

        String preferences = mContext.getString(R.string.preferences);
        savedValues = mContext.getSharedPreferences(preferences,Context.MODE_PRIVATE);

        savedValues = mContext.getSharedPreferences(preferences,Context.MODE_MULTI_PROCESS);

    }

    /**
     * The first_launch flag defaults to true, so a missing key counts as a first launch.
     */
    private void onStart(){

        gcm = GoogleCloudMessaging.getInstance(mContext);
        String version = savedValues.getString(mContext.getString(R.string.ota_file_name),"0");
        Log.d(TAG,version);
        alertDialog = new AlertDialog.Builder(mContext);
        alert = alertDialog.create();

        if(savedValues.getBoolean(mContext.getString(R.string.first_launch),true)) {

            // commit writes synchronously, so first_launch is false on disk before the sync below
            // starts.
            SharedPreferences.Editor editor = savedValues.edit();
            editor.putBoolean(mContext.getString(R.string.first_launch), false);
            editor.putBoolean(mContext.getString(R.string.download_available),false);
            editor.commit();
            // On first launch the external Bluetooth record is loaded and its name, date and
            // version are stored without any version check.
            prepareForDownload(OTAConstants.bluetooth_external);

        }


        else {

            String date;

            Context context = this.mContext;

            String PREFS_NAME = context.getString(R.string.preferences);

            // Replaces the multi-process handle with a MODE_PRIVATE one for the same file, and
            // later calls use this replacement.
            savedValues = context.getSharedPreferences(PREFS_NAME ,Context.MODE_PRIVATE);

            date = savedValues.getString(mContext.getString(R.string.ota_schedule_date), "00");

        }
    }

    /**
     * Clearing the flag first keeps a true value from an earlier run from being reported for this
     * file ID.
     */
    public void DirectDownload(String platform, String hardwareType){
        DownloadAvailable = false;
        selectFileId(platform,hardwareType);
        DownloadOTAFile();
    }
    /**
     * ID is used as the DynamoDB key exactly as given, with no mapping through selectFileId.
     */
    public void prepareForDownload(String ID){
        fileID = ID;
        SyncSchedule();

    }
    /**
     * Comparison ignores case. With an unknown platform or hardware type, fileID keeps whatever it
     * held before, initially "0001".
     */
    public String selectFileId(String platform, String hardwareType){
        // A null platform throws NullPointerException. Because && short-circuits, a null
        // hardwareType only throws when platform is "internal" or "external".
        if(platform.equalsIgnoreCase("internal") && hardwareType.equalsIgnoreCase(OTAConstants.bluetoothHardware)){
            fileID = OTAConstants.bluetooth_internal;
        }
        else if (platform.equalsIgnoreCase("internal") && hardwareType.equalsIgnoreCase(OTAConstants.zigbeeHardware)){
            fileID = OTAConstants.zigbee_internal;
        }
        else if (platform.equalsIgnoreCase("internal") && hardwareType.equalsIgnoreCase(OTAConstants.zwaveHardware)){
            fileID = OTAConstants.zwave_internal;
        }
        else if (platform.equalsIgnoreCase("external") && hardwareType.equalsIgnoreCase(OTAConstants.bluetoothHardware)){
            fileID = OTAConstants.bluetooth_external;
        }
        else if (platform.equalsIgnoreCase("external") && hardwareType.equalsIgnoreCase(OTAConstants.zigbeeHardware)){
            fileID = OTAConstants.zigbee_external;
        }
        else if (platform.equalsIgnoreCase("external") && hardwareType.equalsIgnoreCase(OTAConstants.zwaveHardware)){
            fileID = OTAConstants.zwave_external;
        }
        return fileID;
    }
    /**
     * Accepts either platform despite its name. The sync stores whatever ID selectFileId leaves in
     * fileID.
     */
    public void prepareForInternalDownload(String platform, String hardwareType){
        selectFileId(platform,hardwareType);
        SyncSchedule();
    }
    /**
     * Any platform other than "internal" in any case, including an empty string, selects the
     * external pair. A null platform throws NullPointerException.
     */
    public void prepareForDoubleDownload(String platform){
        if(platform.equalsIgnoreCase("internal")){
            bt_fileID = OTAConstants.bluetooth_internal;
            zb_fileID = OTAConstants.zigbee_internal;

        }
        else{
            bt_fileID = OTAConstants.bluetooth_external;
            zb_fileID = OTAConstants.zigbee_external;

        }
        SyncBothSchedules();
    }

    /**
     * millisBetween(parsed, now) is positive when the date lies ahead, and long division truncates
     * toward zero. For example, a date of today parsed at midnight with the time now at 10:00
     * gives -10h, which becomes 0 days and counts as due. Yesterday gives -34h, which becomes -1
     * and is not due. Parse failures, such as the "00" default, return false.
     */
    public boolean CheckUpdateSchedule(String date){
        boolean due = false;
        Calendar cd = Calendar.getInstance();
        long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
        try {
            long numberOfDays = millisBetween(new SimpleDateFormat("dd/MM/yyyy").parse(date), cd.getTime()) / MILLISECS_PER_DAY;
            Log.d("OTAscheduling updated", String.valueOf(numberOfDays));
            if (numberOfDays >= 0) {

                due = true;

            }
        }
         catch (Exception e){

      }
        return due;
    }


    /**
     * Returns d1 minus d2, which is positive when d1 is later.
     */
    public static long millisBetween(Date d1, Date d2)
    {
        return d1.getTime() - d2.getTime();
    }

    /**
     * Loads the record for fileID in the background, compares versions and updates preferences. It
     * then reports on the main thread through downloadStatus.
     */
    private void DownloadOTAFile(){

        new AsyncTask() {

            private Exception exception;

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    Log.d(TAG,"Checking for updates");
                    AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance());
                    dbClient.setEndpoint(mContext.getString(R.string.aws_endpoint));
                    DynamoDBMapper dynamoDBObjectMapper = DynamoDBMapper.builder()
                            .dynamoDBClient(dbClient)
                            .build();

                    // DynamoDBMapper.load returns null when no item has this key, and the next
                    // line then throws. The outer catch logs that, and DownloadAvailable keeps its
                    // earlier value.
                    OTAmodule Data = dynamoDBObjectMapper.load(
                            OTAmodule.class,
                            fileID);

                    Log.d(TAG, Data.getID() + Data.getDate() + " " + Data.getTitle() + "version " + Data.getVersion() );
                    // false when no file name is stored yet for this file ID
                    boolean check = false;
                    String filename = "otafile";
                    String PREFS_NAME = mContext.getString(R.string.preferences);
                    savedValues = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // Matching uses contains, and the first branch that matches decides which
                    // preference key holds the stored name.
                    if (fileID.contains(OTAConstants.zigbee_external)){
                        if (savedValues.contains(mContext.getString(R.string.ota_zigbee_file_name))) {


                            filename = savedValues.getString(mContext.getString(R.string.ota_zigbee_file_name), "otafile");
                            check = true;
                        }
                    }
                    else if (fileID.contains(OTAConstants.bluetooth_external)){
                        if (savedValues.contains(mContext.getString(R.string.ota_file_name))) {


                            filename = savedValues.getString(mContext.getString(R.string.ota_file_name), "otafile");
                            check = true;
                        }
                    }
                    else if (fileID.contains(OTAConstants.bluetooth_internal)){
                        if (savedValues.contains(mContext.getString(R.string.ota_int_file_name))) {


                            filename = savedValues.getString(mContext.getString(R.string.ota_int_file_name), "otafile");
                            check = true;
                        }
                    }
                    else if (fileID.contains(OTAConstants.zigbee_internal)){
                        if (savedValues.contains(mContext.getString(R.string.ota_int_zigbee_file_name))) {


                            filename = savedValues.getString(mContext.getString(R.string.ota_int_zigbee_file_name), "otafile");
                            check = true;
                        }
                    }
                    else{
                        // An ID that matches none of the four constants, such as a Z-Wave ID,
                        // skips the name lookup and goes straight to the version comparison.
                        check = true;
                    }
                    if(check){

                        String date;

                        date = savedValues.getString(mContext.getString(R.string.ota_schedule_date), "00");
                        // With no version stored the default "1" is compared. For example, a
                        // server version "1" is then treated as current, while "2" is treated as
                        // newer.
                        String version = savedValues.getString(mContext.getString(R.string.ota_version) + fileID, "1");
                        Log.d(TAG,Data.getID() + " " + date + " " + filename + "version " + version);

                                SharedPreferences.Editor editor = savedValues.edit();



                                // Versions are compared only for inequality, so any server version
                                // different from the stored one counts as newer. Each file ID keeps
                                // its version under its own ota_version key.
                                if(!version.equals(Data.getVersion())) {
                                    if (fileID.contains(OTAConstants.zigbee_external)) {
                                        editor.putString(mContext.getString(R.string.ota_zigbee_file_name), Data.getTitle());
                                    }
                                    else if (fileID.contains(OTAConstants.bluetooth_external)) {
                                        editor.putString(mContext.getString(R.string.ota_file_name), Data.getTitle());
                                    }
                                    else if(fileID.contains(OTAConstants.bluetooth_internal)){
                                        editor.putString(mContext.getString(R.string.ota_int_file_name), Data.getTitle());
                                    }
                                    else if (fileID.contains(OTAConstants.zigbee_internal)) {
                                        editor.putString(mContext.getString(R.string.ota_int_zigbee_file_name), Data.getTitle());
                                    }
                                    editor.putString(mContext.getString(R.string.ota_version) + fileID, Data.getVersion());

                                    AxisLogger.addEntry(mContext, TAG, "There is newer version of OTA file" );

                                    DownloadAvailable = true;
                                }

                                // A server date of "0" schedules the next check for tomorrow in
                                // dd/MM/yyyy form.
                                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                                Calendar calendar = Calendar.getInstance();
                                if(Data.getDate().equals("0")){
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    Log.d("TAG",df.format(calendar.getTime()));
                                    editor.putString(mContext.getString(R.string.ota_schedule_date), df.format(calendar.getTime()));
                                }else {
                                    try {
                                        // The server date is parsed with the Date(String)
                                        // constructor rather than df. If it is a full day or more
                                        // in the past, the schedule becomes today plus
                                        // default_ota_schedule_interval. Otherwise the server
                                        // string is stored unchanged.
                                        long days = millisBetween(new Date(Data.getDate()), calendar.getTime()) / (24 * 60 * 60 * 1000);
                                        if (days < 0) {
                                            // A non-numeric interval resource throws
                                            // NumberFormatException. The inner catch logs it.
                                            calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(mContext.getString(R.string.default_ota_schedule_interval)));
                                            editor.putString(mContext.getString(R.string.ota_schedule_date),df.format(calendar.getTime()));
                                        } else {
                                            editor.putString(mContext.getString(R.string.ota_schedule_date), Data.getDate());
                                        }
                                    } catch (Exception e) {
                                        // After a date failure the schedule key is left untouched.
                                        // apply below still saves the title and version already
                                        // put.
                                        AxisLogger.addEntry(mContext,TAG,e.toString());
                                    }
                                }
                                editor.apply();
                                AxisLogger.addEntry(mContext,TAG,"added values to shared preferences");

                    }

                    // check is still false only when the ID is recognised but no file name is
                    // stored for it. A download is then offered without comparing versions.
                    if(check ==false){

                        DownloadAvailable = true;
                    }

                    } catch (Exception e) {
                    // Exceptions end the check early, and DownloadAvailable keeps whatever value
                    // it had reached, including true if it was set before the failure.
                    exception = e;
                    AxisLogger.addEntry(mContext, TAG, e.toString());
                }
                Log.d(TAG,"Download Available:  " + DownloadAvailable);
                // onPostExecute reads the DownloadAvailable field rather than this return value.
                return DownloadAvailable;
            }


            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);
                // Only the true case is persisted. A false result leaves any earlier
                // download_available value in place.
                if(DownloadAvailable){
                    SharedPreferences.Editor editor = savedValues.edit();
                    editor.putBoolean(mContext.getString(R.string.download_available),true);
                    editor.apply();
                    mlistener.downloadStatus(true,fileID);
                }
                else{
                    mlistener.downloadStatus(false,fileID);
                }

            }}.execute(null, null, null);
    }
    /**
     * Overwrites the stored title, schedule date and version for fileID with the server values. A
     * later DownloadOTAFile therefore finds equal versions until the server record changes.
     */
    private void SyncSchedule(){

        new AsyncTask() {

            private Exception exception;

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance());
                    dbClient.setEndpoint(mContext.getString(R.string.aws_endpoint));
                    DynamoDBMapper dynamoDBObjectMapper = DynamoDBMapper.builder()
                            .dynamoDBClient(dbClient)
                            .build();

                    OTAmodule Data = dynamoDBObjectMapper.load(
                            OTAmodule.class,
                            fileID);
                    // A title of "invalid" in any case is passed on to the listener and nothing is
                    // written to preferences.
                    if(Data.getTitle().equalsIgnoreCase("invalid")){
                        mlistener.setFilename(Data.getTitle());

                    }
                    else {

                    SharedPreferences.Editor editor = savedValues.edit();

//                            FileName

                                if (fileID.contains(OTAConstants.zigbee_external)) {
                                    editor.putString(mContext.getString(R.string.ota_zigbee_file_name), Data.getTitle());
                                } else if (fileID.contains(OTAConstants.bluetooth_external)) {
                                    editor.putString(mContext.getString(R.string.ota_file_name), Data.getTitle());
                                } else if (fileID.contains(OTAConstants.bluetooth_internal)) {
                                    editor.putString(mContext.getString(R.string.ota_int_file_name), Data.getTitle());
                                } else if (fileID.contains(OTAConstants.zigbee_internal)) {
                                    editor.putString(mContext.getString(R.string.ota_int_zigbee_file_name), Data.getTitle());
                                }

                                //                            Schedule Date
                                if (Data.getDate().equals("0")) {
                                    editor.putString(mContext.getString(R.string.ota_schedule_date), "0");
                                    Calendar calendar = Calendar.getInstance();
                                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                                    editor.putString(mContext.getString(R.string.ota_schedule_date), df.format(calendar.getTime()));
                                } else {
                                    editor.putString(mContext.getString(R.string.ota_schedule_date), Data.getDate());

                                }
                                // The version is stored per file ID, the same key that
                                // DownloadOTAFile compares against.
                                editor.putString(mContext.getString(R.string.ota_version) + fileID, Data.getVersion());

                                editor.apply();

                                mlistener.setFilename(Data.getTitle());


                            }



                }catch (Exception e) {
                exception = e;
                AxisLogger.addEntry(mContext, TAG, e.toString());
                // Every failure, including a missing record or an exception thrown by the listener
                // above, is reported as "invalid", the same as an invalid title.
                mlistener.setFilename("invalid");
            }
                return null;

        }


        @Override
        protected void onPostExecute (Object result){
}
}.

        execute(null,null,null);
        }
        /**
         * Loads the Bluetooth and Zigbee records in one task and stores each valid one like
         * SyncSchedule does. It then reports both names in a single callback.
         */
        private void SyncBothSchedules(){

            new AsyncTask() {
                // Each name is replaced by "invalid" or the record title before the callback, so
                // these empty defaults are not what the listener receives.
                String bt_fileName="";
                String zb_fileName="";
                private Exception exception;

                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        AmazonDynamoDBClient dbClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance());
                        dbClient.setEndpoint(mContext.getString(R.string.aws_endpoint));
                        DynamoDBMapper dynamoDBObjectMapper = DynamoDBMapper.builder()
                                .dynamoDBClient(dbClient)
                                .build();

                        OTAmodule bt_Data = dynamoDBObjectMapper.load(
                                OTAmodule.class,
                                bt_fileID);
                        // Both records are loaded before either is processed. If either load fails
                        // or returns null, the exception skips the callback entirely.
                        OTAmodule zb_Data = dynamoDBObjectMapper.load(
                                OTAmodule.class,
                                zb_fileID);
                        if(bt_Data.getTitle().equalsIgnoreCase("invalid")){
                            bt_fileName = "invalid";

                        }
                        else {

                            SharedPreferences.Editor editor = savedValues.edit();

//                            FileName

                           if (bt_fileID.contains(OTAConstants.bluetooth_external)) {
                                editor.putString(mContext.getString(R.string.ota_file_name), bt_Data.getTitle());
                            }

                            else if (bt_fileID.contains(OTAConstants.bluetooth_internal)) {
                                editor.putString(mContext.getString(R.string.ota_int_file_name), bt_Data.getTitle());
                            }

                            //                            Schedule Date
                            if (bt_Data.getDate().equals("0")) {
                                editor.putString(mContext.getString(R.string.ota_schedule_date), "0");
                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                                editor.putString(mContext.getString(R.string.ota_schedule_date), df.format(calendar.getTime()));
                            } else {
                                editor.putString(mContext.getString(R.string.ota_schedule_date), bt_Data.getDate());

                            }
                            // The version key is suffixed with bt_fileID, so each record keeps its
                            // own version.
                            editor.putString(mContext.getString(R.string.ota_version) + bt_fileID, bt_Data.getVersion());

                            editor.apply();

                            bt_fileName = bt_Data.getTitle();


                        }
                        if(zb_Data.getTitle().equalsIgnoreCase("invalid")){
                            zb_fileName = "invalid";

                        }
                        else {

                            SharedPreferences.Editor editor = savedValues.edit();

//                            FileName

                            if (zb_fileID.contains(OTAConstants.zigbee_external)) {
                                editor.putString(mContext.getString(R.string.ota_zigbee_file_name), zb_Data.getTitle());
                            }

                             else if (zb_fileID.contains(OTAConstants.zigbee_internal)) {
                                editor.putString(mContext.getString(R.string.ota_int_zigbee_file_name), zb_Data.getTitle());
                            }

                            //                            Schedule Date
                            if (zb_Data.getDate().equals("0")) {
                                // Both halves write the same ota_schedule_date key. When both
                                // titles are valid, the Zigbee date written here replaces the
                                // Bluetooth one.
                                editor.putString(mContext.getString(R.string.ota_schedule_date), "0");
                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                                editor.putString(mContext.getString(R.string.ota_schedule_date), df.format(calendar.getTime()));
                            } else {
                                editor.putString(mContext.getString(R.string.ota_schedule_date), zb_Data.getDate());

                            }
                            // The version key is suffixed with zb_fileID, so it does not overwrite
                            // the Bluetooth version stored above.
                            editor.putString(mContext.getString(R.string.ota_version) + zb_fileID, zb_Data.getVersion());

                            editor.apply();

                            zb_fileName = zb_Data.getTitle();


                        }
                        // Runs on the background thread. "invalid" marks a half whose server title
                        // was invalid.
                        mlistener.setAllFilename(bt_fileName,zb_fileName);
                    }catch (Exception e) {
                        exception = e;
                        // On failure only a log entry is made and setAllFilename is not called.
                        AxisLogger.addEntry(mContext, TAG, e.toString());
                    }
                    return null;

                }


                @Override
                protected void onPostExecute (Object result){
                }
            }.

                    execute(null,null,null);
        }

    /**
     * Gets a GCM registration token for the project number and builds an SNS platform-endpoint
     * request from it, with the device model as custom data.
     */
    private void register() {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    String token = gcm.register(mContext.getString(R.string.project_number));
                    Log.i("GCM TOKEN", token);

                    try {
                        CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest()
                                .withPlatformApplicationArn(mContext.getString(R.string.AWSEndPointApplication))
                                .withToken(token);
                        request.setCustomUserData(Build.MODEL);
                    } catch (InvalidParameterException e) {
                        String errorMessage = e.getErrorMessage();
                        System.out.println("Exception message: " + errorMessage);

                        // an endpoint for this token is already registered
                        Pattern p = Pattern
                                .compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                                        "with the same Token.*");
                        Matcher m = p.matcher(errorMessage);

                        if (m.matches()) {
                            String endpointArn = m.group(1);
                            System.out.println("EndPoint registered: " + endpointArn);
                        } else {
                            throw e;
                        }
                    }
                }
                catch (IOException ex) {
                    // IOException from gcm.register is logged at info level and the task returns
                    // null.
                    Log.i("Registration Error",ex.getMessage());
                }

                return null;
            }


        }.execute(null, null, null);
    }



}
