/*
 * Holds a divider's colour and height as plain ints, set by the constructor and read through
 * getters.
 */
package life.axis.axisblinds.control.UI;

public class CustomDividerItem {
    int divColor, divHeight;

    //constructor to initialize item in the list
    public CustomDividerItem(int divColor, int divHeight){
        this.divColor = divColor;
        this.divHeight = divHeight;
    }

    public int getColor(){
        return divColor;
    }

    public int getHeight(){return divHeight;}
}
