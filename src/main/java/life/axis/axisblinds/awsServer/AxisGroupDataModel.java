/*
 * DynamoDBMapper item for the table "AxisCollectionDataTable", keyed by "pid" as hash key and "sk"
 * as range key. Its attributes are DateTime, datalist, GearIdentifier and DataCount. Callers fill
 * the keys and the list, then hand the object to AWSDynamoDBClient, whose task calls the static
 * InsertAXisGroupData or DeleteAXisGroupData. Those methods use a static client that the
 * AWSDynamoDBClient-taking constructor sets, so at least one such instance must be built first.
 * The mapper reads values through the annotated getters.
 */
package life.axis.axisblinds.awsServer;

import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@DynamoDBTable(tableName = "AxisCollectionDataTable")
public class AxisGroupDataModel {
    static String Tag = "AxisGroupDataModel";
    /**
     * Shared by all instances; the no-argument constructor leaves it unchanged.
     */
    private static AmazonDynamoDBClient ddbClient;
    private String primary_key;
    private String sort_key;
    private java.util.List<String> datalist;
    private String GearIdentifier = "";
    private String dateTime;
    /**
     * Has no getter, so the mapper does not store it; setPREFIX keeps the enum name, for example
     * GROUP_ becomes "GROUP_".
     */
    private String prefix = PREFIX.NONE.name();
    public String gear_prefix;
    /**
     * Not read by getDataCount, so the stored DataCount never comes from this field.
     */
    public int data_count = 0;


    public AxisGroupDataModel(){

    }
    public AxisGroupDataModel(AWSDynamoDBClient context){
        this.ddbClient = context.getdbClient();
    }


    public void setPREFIX(PREFIX prefix){
        this.prefix = prefix.name();
    }

    public void setSort_key(String sort_key){
        this.sort_key = sort_key;
    }

    public void setDataCount(Integer count){
        this.data_count = count;
    }

    public void setdataCount(int dataCount){
        this.data_count = dataCount;
    }

    public void setdataList(List<String> dataList){
        this.datalist = dataList;
    }

    public void setGearIdentifier(String gear){
        this.GearIdentifier = gear;
    }

    public void setDateTime(String date){
        this.dateTime = date;
    }

    /**
     * Stamps the current time in UTC at minute precision, with a literal 'T' and 'Z' and no
     * seconds.
     */
    public void setdateTime(){

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        DateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        dateFormat.setTimeZone(timeZone);

        this.dateTime =  dateFormat.format(new Date());
    }
    /**
     * Together with sk this identifies the item, so save and delete both need the two keys set.
     */
    @DynamoDBHashKey(attributeName = "pid")
    public String getPrimary_key() {
        return primary_key;
    }
    public void setPrimary_key(String pkey){
        this.primary_key = pkey;
    }
    public void setPrimaryKey(String pkey){
        this.primary_key = pkey;
    }

    @DynamoDBRangeKey(attributeName = "sk")
    public String getSort_key() {
        return sort_key;
    }

    @DynamoDBAttribute(attributeName = "DateTime")
    public String getDateTime() {
        return dateTime;
    }


    @DynamoDBAttribute(attributeName = "datalist")
    public List<String> getdataList() {
        return datalist;
    }

    @DynamoDBAttribute(attributeName = "GearIdentifier")
    public String getGearIdentifier() {
        return GearIdentifier;
    }

    @DynamoDBAttribute(attributeName = "DataCount")
    public Integer getDataCount() {
        // Computed from the list at save time; a list of three strings stores 3, and a null list
        // makes the save throw.
        return datalist.size();
    }

    @DynamoDBIgnore
    public static void getTableStatus(){

        String status;
        try {
            DescribeTableRequest request = new DescribeTableRequest()
                    .withTableName("AxisCollectionDataTable");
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
     * Writes the item under its pid and sk keys through a new mapper on each call. Only
     * AmazonServiceException is caught here; any other exception reaches the caller.
     */
    public static void InsertAXisGroupData(AxisGroupDataModel axisGroupDataModel){
        final DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        try{
            mapper.save(axisGroupDataModel);
            Log.d(Tag,"Group Data inserted");
        }catch (AmazonServiceException e){
            Log.e(Tag,"Error inserting data");
            Log.e(Tag,String.valueOf(e));
        }
    }

    /**
     * Removes the item matching this object's pid and sk keys.
     */
    public static void DeleteAXisGroupData(AxisGroupDataModel axisGroupDataModel){
        final DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        try{
            mapper.delete(axisGroupDataModel);
            Log.d(Tag,"Group Data deleted");
        }catch (AmazonServiceException e){
            Log.e(Tag,"Error inserting data");
            Log.e(Tag,String.valueOf(e));
        }
    }

    public enum PREFIX{
        NONE,
        USER_,
        GROUP_,
        SCH_
    }


    public enum SortKeyType{
        GROUP,
        SCHEDULE,
        Gv1,
        Gv2,
        SchV1,
        SchV2,
        GrpV1,
        GrpV2
    }
}
