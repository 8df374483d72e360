package life.axis.axisblinds.control.UI;

import android.text.SpannableStringBuilder;

/**
 * One settings row: a styled label, whether an edit button shows, and an image resource id.
 */
public class CustomSettingItem {

    SpannableStringBuilder item;
    /**
     * Boxed, but only ever set from a primitive, so never null.
     */
    Boolean editbutton;
    int imageId;

    //constructor to initialize item in the list
    public CustomSettingItem(SpannableStringBuilder item, boolean editbutton, int imageId){
        this.item = item;
        this.editbutton = editbutton;
        this.imageId = imageId;
    }

    //get the title of item
    public SpannableStringBuilder getName(){
        return item;
    }

    public int getImageId(){return imageId;}

    public Boolean geteditenable(){return editbutton;}

}
