/*
 * Subclasses BaseActivity without adding any fields or methods.
 */
package life.axis.axisblinds.control.UI;

import life.axis.axisblinds.BaseActivity;

public class RegroupFragment extends BaseActivity {
}
