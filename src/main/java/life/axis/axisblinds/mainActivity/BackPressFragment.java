/*
 * Declares one method, allowBackPress, answered by implementers with a boolean.
 */
package life.axis.axisblinds.mainActivity;

public interface BackPressFragment {
    public boolean allowBackPress();
}
