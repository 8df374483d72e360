/*
 * Contract setup pages implement to choose host buttons and disable their controls.
 */
package life.axis.axisblinds.calibration;

public interface SetupFragment {
    boolean showNextButton();
    boolean showDoneButton();
    void disableButtons();
}
