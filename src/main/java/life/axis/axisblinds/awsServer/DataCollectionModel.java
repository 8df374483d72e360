/*
 * DynamoDBMapper item for the table "InventoryLog" that records a device's firmware and model
 * versions under its Bluetooth address. The constructor stores the client from AWSDynamoDBClient,
 * and the static insertRecord saves an instance through that shared client. AWSDynamoDBClient's
 * task calls insertRecord for INSERT_FIRMWARE_DATA.
 */
package life.axis.axisblinds.awsServer;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;

@DynamoDBTable(tableName = "InventoryLog")
public class DataCollectionModel {

    static String Tag= "DataCollectionModel";
    Context mContext;
    private String BluetoothAddress;
    private String FirmwareVersion;
    /**
     * Saved as "N/A" unless setHardwareVersion is called.
     */
    private String ModelVersion = "N/A";
    private String Date;
    /**
     * Static and shared; each constructor call replaces it for every instance and for insertRecord.
     */
    private static AmazonDynamoDBClient ddbClient;

    public DataCollectionModel(AWSDynamoDBClient awsDynamoDBClient){
        this.ddbClient = awsDynamoDBClient.getdbClient();
    }
    /**
     * The only key, so a later save with the same address writes over the earlier item.
     */
    @DynamoDBHashKey(attributeName = "BluetoothAddress")

    public String getBluetoothAddress(){
        return BluetoothAddress;
    }
    public void setBluetoothAddress(String Address){
        this.BluetoothAddress = Address;
    }

    @DynamoDBAttribute(attributeName = "FirmwareVersion")
    public String getFirmwareVersion(){
        return FirmwareVersion;
    }
    public void setFirmwareVersion(String FirmwareInfo)
    {
        this.FirmwareVersion = FirmwareInfo;
    }

    /**
     * The mapper uses the annotation name, so this getter fills the "ModelVersion" attribute.
     */
    @DynamoDBAttribute(attributeName = "ModelVersion")
    public String getHardwareVersion(){
        return ModelVersion ;
    }
    public void setHardwareVersion(String hwInfo){
        this.ModelVersion = hwInfo;
    }




    /**
     * Stored exactly as the caller passes it; this class applies no format.
     */
    @DynamoDBAttribute(attributeName = "Date")
    public String getDate(){
        return Date;
    }

    public void setDate(String Date){
        this.Date = Date;
    }




    @DynamoDBIgnore
    public static void getTableStatus(){

        String status;

        try {
            DescribeTableRequest request = new DescribeTableRequest().withTableName("InventoryLog");
            DescribeTableResult result = ddbClient.describeTable(request);
            status = result.getTable().getTableStatus();
            Log.d(Tag, "Table status: " + status);
        } catch (ResourceNotFoundException e) {
            Log.d(Tag,"error"+e);
        } catch (AmazonServiceException ex) {
            Log.d(Tag,"error"+ex);
        }
    }

    /**
     * Uses a new mapper on each call. A service error is logged and not rethrown, so the calling
     * task still reports success.
     */
    public static void insertRecord(DataCollectionModel dataCollection){
        final DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        try{
            mapper.save(dataCollection);

            Log.d(Tag,"Data inserted");
        }catch (AmazonServiceException e){
            Log.e(Tag,"Error inserting data");
            Log.e(Tag,String.valueOf(e));
        }
    }

}
