/*
 * Sets up AWS access for the app and runs DynamoDB writes off the main thread. The constructor
 * initializes AWSMobileClient with the "Default" configuration and builds a static DynamoDB client
 * whose endpoint comes from a string resource. The model classes get that client through
 * getdbClient in their constructors, so this object must exist before they are built. Each
 * setTasktype overload stores its model in a field and starts a DynamoDBManagerTask. The task
 * picks which static insert or delete method to call from the type alone.
 */
package life.axis.axisblinds.awsServer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import life.axis.axisblinds.R;

public class AWSDynamoDBClient {

    Context mContext;
    /**
     * Static, so each constructor call replaces the client for every instance and for each model
     * built afterwards; getdbClient returns this shared value.
     */
    private static AmazonDynamoDBClient ddbClient;
    private DynamoDBManagerType Type;
    DataCollectionModel dataCollectionModel;
    FirmwareHistoryLogModel historyLogModel;
    DeviceInventoryDataModel deviceInventoryDataModel;
    AxisGroupDataModel axisGroupDataModel;
    DynamoDBManager.UserPreference UserModel;
    public AWSDynamoDBClient(Context context){

        this.mContext = context;
        AWSConfiguration awsConfiguration = new AWSConfiguration(context);
        awsConfiguration.setConfiguration("Default");
        // The result arrives later through the callback; the lines below run without waiting for
        // it.
        AWSMobileClient.getInstance().initialize(context,awsConfiguration, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails result) {
                Log.i("AWSINIT", "onResult: " + result.getUserState());
            }
            @Override
            public void onError(Exception e) {
                Log.e("AWSINIT", "AWS error", e);
            }
        });
        ddbClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance());
        // The endpoint is read from the aws_endpoint string resource, so changing the target needs
        // only a resource edit.
        ddbClient.setEndpoint(context.getString(R.string.aws_endpoint));
    }
    public AmazonDynamoDBClient getdbClient(){
        return this.ddbClient;
    }

    /**
     * Each overload stores its model in a shared field and the task reads that field only when it
     * runs. A second call of the same overload before then replaces the model the first task
     * writes, except for the group overload, whose model the task copies when it is created.
     */
    public void setTasktype(DynamoDBManagerType dynamoDBManagerType,DataCollectionModel dataCollectionModel){
        this.dataCollectionModel = dataCollectionModel;
        DynamoDBManagerTask dynamoDBManagerTask = new DynamoDBManagerTask();
        dynamoDBManagerTask.execute(dynamoDBManagerType);
    }
    public void setTasktype(DynamoDBManagerType dynamoDBManagerType,FirmwareHistoryLogModel model){
        this.historyLogModel = model;
        DynamoDBManagerTask dynamoDBManagerTask = new DynamoDBManagerTask();
        dynamoDBManagerTask.execute(dynamoDBManagerType);
    }

    /**
     * Pair with INSERT_USER; the task passes UserModel to DynamoDBManager.insertUsers.
     */
    public void setTasktype(DynamoDBManagerType dynamoDBManagerType,DynamoDBManager.UserPreference userPreference){
        this.UserModel =userPreference;
        DynamoDBManagerTask dynamoDBManagerTask = new DynamoDBManagerTask();
        dynamoDBManagerTask.execute(dynamoDBManagerType);
    }


    public void setTasktype(DynamoDBManagerType dynamoDBManagerType,AxisGroupDataModel axisGroupDataModel){
        this.axisGroupDataModel =axisGroupDataModel;
        DynamoDBManagerTask dynamoDBManagerTask = new DynamoDBManagerTask();
        dynamoDBManagerTask.execute(dynamoDBManagerType);
    }

    /**
     * Pair with INSERT_GEAR_DATA, which is the only type that reads deviceInventoryDataModel.
     */
    public void setTasktype(DynamoDBManagerType dynamoDBManagerType,DeviceInventoryDataModel axisGroupDataModel){
        this.deviceInventoryDataModel =axisGroupDataModel;
        DynamoDBManagerTask dynamoDBManagerTask = new DynamoDBManagerTask();
        dynamoDBManagerTask.execute(dynamoDBManagerType);
    }

    /**
     * Each value picks one model field in the task. INSERT_HISTORY_FIRMWARE reaches
     * historyLogModel through the final else branch.
     */
    public enum DynamoDBManagerType {
        INSERT_USER,
        INSERT_HISTORY_FIRMWARE,
        INSERT_FIRMWARE_DATA,
        INSERT_AXISGROUP_DATA,
        DELETE_AXISGROUP_DATA,
        INSERT_GEAR_DATA
    }

    /**
     * Carries only the task type from doInBackground to onPostExecute.
     */
    private class DynamoDBManagerTaskResult {
        private DynamoDBManagerType taskType;
        public DynamoDBManagerType getTaskType() {
            return taskType;
        }
        public void setTaskType(DynamoDBManagerType taskType) {
            this.taskType = taskType;
        }
    }

    private class DynamoDBManagerTask extends AsyncTask<DynamoDBManagerType, Void, DynamoDBManagerTaskResult> {

        /**
         * Set when the task object is created, so it holds the model from the overload call that
         * created the task, and DELETE_AXISGROUP_DATA uses the same copy.
         */
        private final AxisGroupDataModel groupModel = axisGroupDataModel;

        @Override
        protected DynamoDBManagerTaskResult doInBackground(DynamoDBManagerType... types) {


            try{
                DynamoDBManagerTaskResult result = new DynamoDBManagerTaskResult();
                // execute is always called with one type, so types[0] is the requested operation.
                result.setTaskType(types[0]);

                // The branch depends only on the type, not on which overload stored a model. For
                // example, INSERT_USER passed to the DataCollectionModel overload writes whatever
                // UserModel last held, and a null field throws into the catch below.
                if (result.getTaskType() == DynamoDBManagerType.INSERT_FIRMWARE_DATA ) {
                    // insertRecord is static; the instance is passed back in as the item to save.
                    dataCollectionModel.insertRecord(dataCollectionModel);
                }else if(result.getTaskType() == DynamoDBManagerType.INSERT_USER){
                    DynamoDBManager.insertUsers(UserModel);
                }else if(result.getTaskType() == DynamoDBManagerType.INSERT_AXISGROUP_DATA){
                    AxisGroupDataModel.InsertAXisGroupData(groupModel);
                }else if(result.getTaskType() == DynamoDBManagerType.DELETE_AXISGROUP_DATA){
                    AxisGroupDataModel.DeleteAXisGroupData(groupModel);
                }else if(result.getTaskType() == DynamoDBManagerType.INSERT_GEAR_DATA){
                    DeviceInventoryDataModel.InsertDeviceDataCollectionModel(deviceInventoryDataModel);
                }
                else {
                    historyLogModel.insertRecord(historyLogModel);
                }

                return result;
            }catch (Exception  ex){


                ex.printStackTrace();
            }


            // Reached on any exception, so onPostExecute then gets null.
            return null;
        }


        @Override
        protected void onPostExecute(DynamoDBManagerTaskResult result) {

            try{
                // A null result throws here and the empty catch swallows it. Only INSERT_GEAR_DATA
                // logs a line; the other types do nothing after they run.
                if (result.getTaskType() == DynamoDBManagerType.INSERT_GEAR_DATA) {
                    Log.d("awsdynamo","Users inserted successfully!");
                }

            }catch (Exception e){

            }

        }
    }


}
