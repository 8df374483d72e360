package life.axis.axisblinds.control.UI;

/**
 * A list row: display text and an integer type, both stored as given.
 */
public class ListItem {

    String item;
    int type;

    //constructor to initialize item in the list
    public ListItem(String item, int type){
        this.item = item;
        this.type = type;
    }

    //get the title of item
    public String getName(){
        return item;
    }

    public int getType(){
        return type;
    }


}
