/*
 * A Robolectric test of EmailActivity: a malformed address is refused with a popup, and a
 * well-formed one is returned to the caller, saved in preferences and uploaded. CloudStandIn runs
 * for each test and is stopped afterwards, and the upload is checked by polling its AXIS_EMAIL
 * items.
 */
package life.axis.axisblinds.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.R;
import stubs.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void registersAWellFormedAddressAndRefusesAMalformedOne() {
        // Starts EmailActivity on its own, not through MainActivity.
        AppDriver app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), EmailActivity.class));
        EmailActivity activity = (EmailActivity) app.current();
        EditText field = activity.findViewById(R.id.emailtxt);

        // This address, with no dot after the @, is refused: the activity keeps running and shows
        // popupDialog, whose done button closes it.
        field.setText("someone@example");
        activity.findViewById(R.id.button_next).performClick();
        app.run(100);
        assertFalse(activity.isFinishing());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("popupDialog")).getDialog().findViewById(R.id.doneBtn).performClick();

        field.setText("some.one@example.com");
        activity.findViewById(R.id.button_next).performClick();
        // A valid address finishes the activity at once, before any looper time runs.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("some.one@example.com", shadowOf(activity).getResultIntent().getStringExtra("life.axis.emailAddress"));
        assertEquals("some.one@example.com", activity.getSharedPreferences(activity.getString(R.string.preferences), Context.MODE_PRIVATE)
                .getString("life.axis.emailStoredAddress", null));

        Map<String, Object> item = null;
        // Polls for up to 20 s of wall time, advancing the app 50 ms each round, since the upload
        // is not done by the time the activity finishes.
        for (long end = System.currentTimeMillis() + 20000; item == null && System.currentTimeMillis() < end; app.run(50)) {
            item = cloud.getItem("AXIS_EMAIL", "email", "some.one@example.com");
        }
        assertNotNull(item);
        assertEquals("Android", item.get("deviceType"));
        // The refused address never reaches the cloud.
        assertNull(cloud.getItem("AXIS_EMAIL", "email", "someone@example"));
    }
}
