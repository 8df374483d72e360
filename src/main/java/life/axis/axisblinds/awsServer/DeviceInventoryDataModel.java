/*
 * Describes one device inventory item for the DeviceInventoryTable DynamoDB table and writes it
 * through DynamoDBMapper. A caller builds an instance, which also stores the client in a static
 * field. It then fills the item through the setters and setDatetime, and passes it to
 * InsertDeviceDataCollectionModel. The mapper reads the annotated getters, so the item is keyed by
 * the pid hash key from primary_key plus the deviceType range key.
 */
package life.axis.axisblinds.awsServer;

import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@DynamoDBTable(tableName = "DeviceInventoryTable")
public class DeviceInventoryDataModel {
    public enum GEAE_PREFIX{
         NONE_,GEAR_
    }

    public enum NAME_PREFIX{
        PRE_,CS_,UN_
    }

    /**
     * The field defaults below take their text from these constants through name(), so
     * PowerType.adapter stores the string "adapter". The setters accept any string and do not
     * check it against the enums.
     */
    public enum PowerType{
        adapter,solar,Unknown
    }

    public enum MountingType{
        Inside,Outside,Mullion,Unknown
    }

    public enum GearType{
        Gv1,Gv2
    }

    public enum ShadeType{
        Roller,Vertical,Curtain,Roman,Unknown
    }

    /**
     * Becomes the pid hash key. It starts empty, so setPrimaryKey has to run before a save.
     */
    String primary_key = "";
    String GearName="";
    String dateTime="";
    String FirmewareVersion = "";
    String ModelVersion="";
    /**
     * Both a stored value and the range key read through getSort_key, so changing it addresses a
     * different item.
     */
    String deviceType="";
    String OwnerId = "";
    String powerType=PowerType.adapter.name();
    int SmartHome = 0;
    String mountingType=MountingType.Inside.name();

    String shadeType=ShadeType.Roller.name();

    static String Tag="DeviceInventoryDataModel";

    /**
     * Static, so it is replaced each time any instance is built. InsertDeviceDataCollectionModel
     * relies on at least one constructor call having run first.
     */
    private static AmazonDynamoDBClient ddbClient;


    public DeviceInventoryDataModel(AWSDynamoDBClient dynamoDBClient){
        ddbClient=dynamoDBClient.getdbClient();
    }

    public void setGearName(String gear){
        GearName=gear;
    }

    public void setFirmwareVersion(String version){
        FirmewareVersion=version;
    }
    public void setModelVersion(String version){
        ModelVersion=version;
    }
    public void setDeviceType(String type){
        deviceType=type;
    }
    public void setOwnerId(String id){
        OwnerId=id;
    }

    public void setPowerType(String power){
        powerType=power;
    }

    public void setMountingType(String type){
        mountingType=type;
    }

    public void setShadeType(String type){
        shadeType=type;
    }

    public  void setSmartHome(int a){
        SmartHome=a;
    }

    /**
     * Stamps the current time in UTC to the minute, as a 17-character string of the form
     * yyyy-MM-ddTHH:mmZ. The zone must be set on the formatter before format, or local time would
     * be printed with a Z suffix.
     */
    public void setDatetime(){
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        dateTime = df.format(new Date());
    }

    @DynamoDBHashKey(attributeName = "pid")
    public String getPrimary_key() {
        return primary_key;
    }

    public void setPrimaryKey(String Primary_key) {
        this.primary_key=Primary_key;
    }


    /**
     * The range key comes from deviceType rather than a separate sort field.
     */
    @DynamoDBRangeKey(attributeName = "deviceType")
    public String getSort_key() {
        return deviceType;
    }

    @DynamoDBAttribute(attributeName="DateTime")
    public String getDateTime(){
        return dateTime;
    }

    @DynamoDBAttribute(attributeName="gearname")
    public String getGearName(){
        return GearName;
    }

    @DynamoDBAttribute(attributeName="FirmwareVersion")
    public String getFirmwareVersion(){
        return FirmewareVersion;
    }

    @DynamoDBAttribute(attributeName="ModelVersion")
    public String getModelVersion(){
        return ModelVersion;
    }

    @DynamoDBAttribute(attributeName="OwnerId")
    public String getOwnerId(){
        return OwnerId;
    }

    @DynamoDBAttribute(attributeName="PowerType")
    public String getPowerType(){
        return powerType;
    }

    @DynamoDBAttribute(attributeName="MountingType")
    public String getMountingType(){
        return mountingType;
    }

    @DynamoDBAttribute(attributeName="ShadeType")
    public String getShadeType(){
        return shadeType;
    }

    @DynamoDBAttribute(attributeName="SmartHome")
    public int getSmartHome(){
        return SmartHome;
    }

    /**
     * Builds a new mapper on the shared static client and saves the whole item under pid plus
     * deviceType. A service error is only logged, so the caller gets no signal that the write
     * failed.
     */
    public static void InsertDeviceDataCollectionModel(DeviceInventoryDataModel data){
        DynamoDBMapper mapper=new DynamoDBMapper(ddbClient);
        try{
            mapper.save(data);
            Log.d(Tag,"AXISGear Data inserted");
        }catch (AmazonServiceException ex){
            Log.e(Tag,"Error inserting data");
            Log.e(Tag,String.valueOf(ex));
        }
    }
}
