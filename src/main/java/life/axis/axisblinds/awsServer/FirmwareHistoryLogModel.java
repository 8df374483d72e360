/*
 * Represents one firmware update record in the FirmwareHistoryLog DynamoDB table and saves it with
 * DynamoDBMapper. The constructor stores the client in a static field, the setters fill the
 * record, and the static insertRecord writes it. The item is keyed by HistoryID as hash key and
 * FirmwareVersion as range key, so each pair of those values names exactly one item.
 */
package life.axis.axisblinds.awsServer;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

@DynamoDBTable(tableName = "FirmwareHistoryLog")


public class FirmwareHistoryLogModel{
    /**
     * All of these start null. HistoryID and FirmwareVersion form the key and need values before a
     * save.
     */
    private String HistoryID,BluetoothAddress,FirmwareVersion,PreviousFirmware,DateUpdate;
    private int Status=0;
    static String Tag="FirmwareHistoryLogModel";
    Context mContext;

    /**
     * Static and shared: every instance and insertRecord use the client from the latest
     * constructor call.
     */
    private static AmazonDynamoDBClient ddbClient;


    public FirmwareHistoryLogModel(AWSDynamoDBClient dynamoDBClient){
        ddbClient=dynamoDBClient.getdbClient();
    }
    @DynamoDBHashKey(attributeName = "HistoryID")
    public String getHistoryID(){
        return HistoryID;
    }
    public void setHistoryID(String historyID){
        this.HistoryID=historyID;
    }

    @DynamoDBAttribute(attributeName = "BluetoothAddress")
    public String getBluetoothAddress(){
        return BluetoothAddress;
    }
    public void setBluetoothAddress(String Address){
        this.BluetoothAddress=Address;
    }

    @DynamoDBRangeKey(attributeName = "FirmwareVersion")
    public String getFirmwareVersion() { return FirmwareVersion; }

    public void setFirmwareVersion(final String FirmwareVersion) { this.FirmwareVersion = FirmwareVersion; }

    @DynamoDBAttribute(attributeName = "PreviousFirmware")
    public String getPreviousFirmware() { return PreviousFirmware; }

    public void setPreviousFirmware(final String PreviousFirmware) { this.PreviousFirmware = PreviousFirmware; }

    @DynamoDBAttribute(attributeName = "Status")
    public int getstatus(){return Status;}

    public void setStatus(final int status){this.Status=status;}


    /**
     * DateUpdate is stored exactly as the string passed to setDate; no format is applied here.
     */
    @DynamoDBAttribute(attributeName = "DateUpdate")
    public String getDate() {
        return DateUpdate;
    }

    public void setDate(final String DateU) {
        this.DateUpdate = DateU;
    }

    /**
     * Creates a fresh mapper for each call. Saving a record with an existing HistoryID and
     * FirmwareVersion writes over that item, and a service error is logged rather than thrown.
     */
    public static void insertRecord(final FirmwareHistoryLogModel record){

        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

        try {

            mapper.save(record);
            Log.d(Tag, "Data inserted");
        } catch (AmazonServiceException ex) {
            Log.e(Tag, "Error inserting data");
            Log.e(Tag, String.valueOf(ex));
        }
    }
}
