/*
 * Holds one selectable list option: the resource id of its label and a selected flag that starts
 * false and is changed by callers.
 */
package life.axis.axisblinds.calibration;

public class OptionItem {
    private boolean selected;
    private int optionRes;

    public OptionItem(int optionRes) {
        this.optionRes = optionRes;
        selected = false;
    }

    public int getOptionRes() {
        return optionRes;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
