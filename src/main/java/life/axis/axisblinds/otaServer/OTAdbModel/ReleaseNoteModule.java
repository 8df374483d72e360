/*
 * Maps one row of the DynamoDB table ReleaseNote to a bean for the DynamoDB mapper, keyed by an
 * integer ReleaseID and holding a note text, a version string and a type string.
 */
package life.axis.axisblinds.otaServer.OTAdbModel;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "ReleaseNote")
public class ReleaseNoteModule {

    private int ID;
    /**
     * Starts as an empty string, so getNotes returns "" rather than null until setNotes is called.
     */
    private String Note = "";
    private String Version;
    private String Type;

    /**
     * The stored key attribute is ReleaseID, not ID, and because the field is a primitive int an
     * unset object carries 0 as its key.
     */
    @DynamoDBHashKey(attributeName = "ReleaseID")
    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * The attribute name contains a space, and it is the annotation, not the getNotes name, that
     * decides it.
     */
    @DynamoDBAttribute(attributeName = "Brief Note")
    public String getNotes() {
        return Note;
    }

    public void setNotes(String Notes) {
        this.Note = Notes;
    }

    @DynamoDBAttribute(attributeName = "Version")
    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    @DynamoDBAttribute(attributeName = "Type")
    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
