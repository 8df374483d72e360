/*
 * Maps one row of the DynamoDB table OTA_Table to a bean that the DynamoDB mapper reads and writes
 * through its annotated getters, with ID as the hash key and the file name, version and date
 * stored as plain string attributes.
 */
package life.axis.axisblinds.otaServer.OTAdbModel;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "OTA_Table")
public class OTAmodule {
    private String ID;
    private String filename;
    private String version;
    /**
     * Date is held as an untyped string, so its format is whatever the writer stored.
     */
    private String Date;

    @DynamoDBHashKey(attributeName = "ID")
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * The annotation on this getter sets the stored name, so the filename field lives under the
     * FileName attribute even though the accessor pair is called Title.
     */
    @DynamoDBAttribute(attributeName = "FileName")
    public String getTitle() {
        return filename;
    }

    public void setTitle(String title) {
        this.filename = title;
    }

    @DynamoDBAttribute(attributeName = "Ver")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @DynamoDBAttribute(attributeName = "Date")
    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }
}
