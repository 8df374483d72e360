/*
 * Sends connection-tracking events for a gear to the CloudWatch Logs group "AxisMobileApp", stream
 * "ConnectionTrack". Callers set the gear, the operation and the status through the setters, then
 * call setMessage. setMessage stores the text and starts RunAWSLOGTask, which reads those fields
 * when it runs. Each send first asks for the stream's upload sequence token and then puts one
 * event with that token. AddLog is a separate path that sends a fixed "GroupCreating" event on a
 * plain thread and ignores the gear and status fields.
 */
package life.axis.axisblinds.awsServer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.services.logs.AmazonCloudWatchLogsClient;
import com.amazonaws.services.logs.model.DescribeLogStreamsRequest;
import com.amazonaws.services.logs.model.DescribeLogStreamsResult;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;

import java.util.Arrays;

import life.axis.axisblinds.common.PhoneModel;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.mainActivity.MainActivity;

/**
 * The outer task's own doInBackground does nothing, so every send goes through RunAWSLOGTask or
 * AddLog.
 */
public class AWSCloudWatchLog extends AsyncTask {

    /**
     * Takes credentials from the AWSMobileClient singleton, which the AWSDynamoDBClient
     * constructor initializes.
     */
    AmazonCloudWatchLogsClient client;
    String logGroupName = "AxisMobileApp";
    /**
     * Used as a prefix when looking up the stream and as the exact name when putting the event, so
     * the token always comes from the first stream the lookup returns.
     */
    String streamName = "ConnectionTrack";
    String PhoneModelName = "",OSVersion="";
    AxisGearDevice GearConnecting;
    String GearAddress = "";
    LogStatusAction ctype = LogStatusAction.None;
    LogStatus status = LogStatus.None;
    String message="";
    Context mContext;
    public AWSCloudWatchLog(Context context){
        this.mContext = context;
        this.client = new AmazonCloudWatchLogsClient(AWSMobileClient.getInstance());

        PhoneModelName = PhoneModel.getDeviceModel(android.os.Build.MODEL);
        // With SDK_INT 30 this holds " OS : 30", label included, so the message needs no extra
        // separator.
        OSVersion = " OS : " + String.valueOf(android.os.Build.VERSION.SDK_INT);
    }
    public void setGear(AxisGearDevice axisGear){
        this.GearConnecting = axisGear;
    }
    public void setOpearation(LogStatusAction connectionType){
        this.ctype = connectionType;
    }
    public void setlogStatus(LogStatus logStatus){
        this.status = logStatus;
    }

    public void setGearAddress(String address){
        // An address "AB" is stored as "GEAR_AB".
        this.GearAddress = "GEAR_"+address;
    }

    /**
     * Each call makes two network requests on a new thread, with no catch block around them. The
     * event body is {"Connection": "GroupCreating", "key2": message}.
     */
    public void AddLog(final String message){


        new Thread(new Runnable() {
            @Override
            public void run() {



                    DescribeLogStreamsRequest descRequest = new DescribeLogStreamsRequest()
                            .withLogGroupName(logGroupName)
                            .withLogStreamNamePrefix(streamName);
                    DescribeLogStreamsResult descResult = client.describeLogStreams(descRequest);

                    Log.d("AWSCLOUTWATCH",String.valueOf(descResult));
                    // An empty stream list makes get(0) throw, so nothing is sent.
                    String s = descResult.getLogStreams().get(0).getUploadSequenceToken();
                    InputLogEvent event = new InputLogEvent()
                            .withMessage("{ \"Connection\": \"GroupCreating\"," +
                                    " \"key2\": \"" + message + "\" }")
                            .withTimestamp(System.currentTimeMillis());

                    Log.d("AWSCLOUTWATCH",String.valueOf(s));
                    // The token from the describe call is passed so that CloudWatch accepts the
                    // appended event.
                    PutLogEventsRequest request = new PutLogEventsRequest()
                            .withLogEvents(Arrays.asList(event))
                            .withLogGroupName(logGroupName)
                            .withLogStreamName(streamName)
                            .withSequenceToken(s);
                    PutLogEventsResult result = client.putLogEvents(request);

                    Log.d("AWSCLOUTWATCH",String.valueOf(result));

            }
        }).start();
    }

    /** Keeps the message and sends the event (RunAWSLOGTask), started on the UI thread. */
    public void setMessage(String message){
        this.message = message;
        MainActivity mainActivity = (MainActivity) mContext;
        mainActivity.runOnUiThread(() -> new RunAWSLOGTask().execute());
    }

    @Override
    protected Object doInBackground(Object[] params) {


        return null;
    }

    /**
     * Reads the outer fields only when it runs, so setter calls made after setMessage but before
     * the task starts change the event it sends.
     */
    private class RunAWSLOGTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... aVoid) {

            try{

                DescribeLogStreamsRequest descRequest = new DescribeLogStreamsRequest()
                        .withLogGroupName(logGroupName)
                        .withLogStreamNamePrefix(streamName);
                DescribeLogStreamsResult descResult = client.describeLogStreams(descRequest);

                Log.d("AWSCLOUTWATCH",String.valueOf(descResult));
                String s = descResult.getLogStreams().get(0).getUploadSequenceToken();
                descResult.getLogStreams().get(0).getUploadSequenceToken();

                InputLogEvent event = new InputLogEvent()
                        .withMessage("{ \"PhoneModel\": \"" + PhoneModelName +" : "+OSVersion+ "\"" +", \"GEAR\": \"" + GearConnecting.getBtAddress() +" F:"+GearConnecting.getFirmwareVersion()+ " M:"+ GearConnecting.getHardwareVersion() + "\"" + " , \"Status\": \"" + ctype.name()+ " " + status+" "+ message + "\"  }")
                        .withTimestamp(System.currentTimeMillis());


                Log.d("AWSCLOUTWATCH",String.valueOf(s));

                PutLogEventsRequest request = new PutLogEventsRequest()
                        .withLogEvents(Arrays.asList(event))
                        .withLogGroupName(logGroupName)
                        .withLogStreamName(streamName);
                request.setSequenceToken(s);
                PutLogEventsResult result = client.putLogEvents(request);

                Log.d("AWSCLOUTWATCH",String.valueOf(result));

            }catch (Exception ex){
                Log.e("ASYNCTASK_ERROR",ex.getMessage());
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Printed in the Status value by its name, after the action.
     */
    public enum LogStatus{
        None,
        Success,
        Disconnected,
        InstantDisconnected,
        Error
    }

    /**
     * Its name comes first in the Status value, for example "OTAStage1 Error ...".
     */
    public enum LogStatusAction{
        None,
        Control,
        Group,
        Calibration,
        Schedule,
        OTAStage1,
        OTAStage2
    }
}
