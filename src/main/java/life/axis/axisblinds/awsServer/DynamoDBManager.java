/*
 * Holds a DynamoDB client for the AXIS_EMAIL table, reports that table's status and saves user
 * registration rows mapped by the nested UserPreference class. The constructor copies the client
 * into a static field that both static methods use, so an instance must be built before either is
 * called. Each insert creates a fresh DynamoDBMapper over that client, and the latest constructor
 * call decides which client that is.
 */
package life.axis.axisblinds.awsServer;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;

public class DynamoDBManager

{
    private static final String TAG = "DynamoDBManager";
    Context mContext;

    private static AmazonDynamoDBClient ddbClient;


    public DynamoDBManager(AWSDynamoDBClient dynamoDBClient){
        ddbClient=dynamoDBClient.getdbClient();
    }

    /**
     * Retrieves the status of the AXIS_EMAIL table.
     *
     * @return The status of the table, or an empty string if it could not
     *         be read.
     */
    public static String getTestTableStatus() {

        String tableStatus = "";
        try {
            // Sends one DescribeTable request. Only AmazonServiceException is caught, so other
            // client errors from this call reach the caller.
            DescribeTableResult result = ddbClient
                    .describeTable(new DescribeTableRequest()
                            .withTableName("AXIS_EMAIL"));

            String status = result.getTable().getTableStatus();
            if (status != null) {
                tableStatus = status;
            }
        } catch (AmazonServiceException ex) {
            tableStatus = "";
        }

        return tableStatus;
    }

    /**
     * Saves the user through the shared static client. Because email is the hash key, a second
     * user with the same email is written to the same item. Service errors are logged, never
     * rethrown.
     */
    public static void insertUsers(final UserPreference userdata){

        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

        try {

            mapper.save(userdata);
            Log.d(TAG, "Users inserted");
        } catch (AmazonServiceException ex) {
            Log.e(TAG, "Error inserting users");
            Log.e(TAG, String.valueOf(ex));
        }
    }

    /**
     * Maps one row of AXIS_EMAIL. Email is the hash key, and the other getters become plain
     * attributes under the names in their annotations.
     */
    @DynamoDBTable(tableName = "AXIS_EMAIL")
    public static class UserPreference {
        private String Id;
        private String deviceType;
        private String deviceModel;
        private String email;
        private String DateRegistered;
        /**
         * When unset, this primitive holds 0 rather than null, so a value is still written on
         * save.
         */
        private long UNIX;

        @DynamoDBAttribute(attributeName = "Id")
        public String getUserId() { return Id; }

        public void setUserId(final String _id) { this.Id = _id; }

        @DynamoDBAttribute(attributeName = "deviceType")
        public String getDeviceType() { return deviceType; }

        public void setDeviceType(final String _deviceType) { this.deviceType = _deviceType; }

        @DynamoDBAttribute(attributeName = "deviceModel")
        public String getDeviceModel() { return deviceModel; }

        public void setDeviceModel(final String _deviceModel) { this.deviceModel = _deviceModel; }

        @DynamoDBHashKey(attributeName = "email")
        public String getEmail() { return email; }

        public void setEmail(final String _email) { this.email = _email; }

        @DynamoDBAttribute(attributeName = "DateRegistered")
        public String getDateRegistered() { return DateRegistered; }

        public void setDateRegistered(final String _DateRegistered) { this.DateRegistered = _DateRegistered; }

        @DynamoDBAttribute(attributeName = "UNIX")
        public long getUNIX() { return UNIX; }

        public void setUNIX(long UNIX) {
            this.UNIX = UNIX;
        }
    }
}
