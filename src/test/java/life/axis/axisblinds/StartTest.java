/*
 * Drives the app through AppDriver as a person would. A first launch lands on onboarding, and the
 * test walks through the Bluetooth, email, installation and pairing screens until MainActivity
 * shows its four tabs. The entered email must then reach the cloud. A second launch, in a new
 * process, must go straight to MainActivity, and a Bluetooth-off event there must bring a prompt
 * whose OK turns Bluetooth back on.
 */
package life.axis.axisblinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import life.axis.axisblinds.email.EmailActivity;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.onBoarding.installation.newInstallationActivity;
import life.axis.axisblinds.onBoarding.newBluetoothActivity;
import life.axis.axisblinds.onBoarding.onBoardingActivity;
import stubs.cloud.CloudStandIn;

/** The app starts from the launcher; the first run walks through onboarding, a later start opens the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOnboardsThenLaterStartsOpenTheTabs() throws Exception {
        // The cloud started here is stopped in finally, even when an assertion fails.
        CloudStandIn cloud = CloudStandIn.start();
        try {
            firstRunThenLaterStart(cloud);
        } finally {
            cloud.stop();
        }
    }

    private void firstRunThenLaterStart(CloudStandIn cloud) {
        // firstRunDone() is not called first, so the app starts as on its very first run and
        // routes to onboarding.
        AppDriver app = AppDriver.launch();
        onBoardingActivity onboarding = app.runUntil(onBoardingActivity.class, 30000); // the first start in a JVM loads slowly
        ViewPager pages = onboarding.findViewById(R.id.viewPager);
        // There are four onboarding pages, and the last one, tagged pos3, holds the install button
        // used below.
        assertEquals(4, pages.getAdapter().getCount());
        // Back on the first onboarding screen must not leave it: after the looper runs, the same
        // activity is still on top.
        onboarding.onBackPressed();
        app.run(100);
        assertSame(onboarding, app.current());

        // Bluetooth, off when the app started, switched on elsewhere; the app is left and come back to:
        // it switches Bluetooth off while away, and on again on return.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // Instrumentation calls the lifecycle methods directly, and the UI_HIDDEN trim is the
        // signal that the app's UI has left view. The assertion after it shows the app reacts to
        // that signal.
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(onboarding);
        system.callActivityOnStop(onboarding);
        onboarding.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(adapter.isEnabled());
        // Restart, start and resume follow the order Android uses to bring back a stopped
        // activity. run(100) lets the work they post run before the check.
        system.callActivityOnRestart(onboarding);
        system.callActivityOnStart(onboarding);
        system.callActivityOnResume(onboarding);
        app.run(100);
        assertTrue(adapter.isEnabled());

        // Moving page by page lets the pager build the pos3 page, so it can be found by its tag.
        for (int i = 1; i < 4; i++) pages.setCurrentItem(i);
        app.run(100);
        pages.findViewWithTag("pos3").findViewById(R.id.install_btn).performClick();
        newBluetoothActivity bluetooth = app.runUntil(newBluetoothActivity.class, 2000);
        // AppDriver's step grants any permission the app asks for, so these two taps are enough to
        // move on to EmailActivity.
        bluetooth.findViewById(R.id.bt_setupbtn).performClick();
        bluetooth.findViewById(R.id.loc_setupbtn).performClick();
        EmailActivity email = app.runUntil(EmailActivity.class, 2000);
        ((EditText) email.findViewById(R.id.emailtxt)).setText("ann@example.com");
        email.findViewById(R.id.button_next).performClick();
        newInstallationActivity guide = app.runUntil(newInstallationActivity.class, 2000);
        guide.findViewById(R.id.detailbtn).performClick();
        // Leaving pairing through the toolbar's home item, without pairing a gear, still leads on
        // to MainActivity.
        shadowOf(app.runUntil(PairingActivity.class, 2000)).clickMenuItem(android.R.id.home);
        showsTabs(app, app.runUntil(MainActivity.class, 2000));
        // The address reaches the cloud only some time after the screens move on, so the test
        // polls the AXIS_EMAIL table for up to 5 s.
        app.runUntil(() -> cloud.getItem("AXIS_EMAIL", "email", "ann@example.com") != null, 5000);

        // A new launch resets the process statics and starts from the launcher again. With what
        // the first run stored, it opens MainActivity directly.
        AppDriver later = AppDriver.launch();
        MainActivity main = later.runUntil(MainActivity.class, 2000);
        // Half a second later MainActivity must still be on top, so nothing has sent the user
        // elsewhere.
        later.run(500);
        assertSame(main, later.current());
        showsTabs(later, main);

        // Bluetooth switched off elsewhere: back on the app, it asks to switch it on, and does so.
        adapter.disable();
        // The state change is broadcast explicitly and window focus is regained, the two events
        // the app gets when Bluetooth goes off and the user comes back.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        main.onWindowFocusChanged(true);
        later.run(300);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.bt_overlay_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later.run(100);
        assertTrue(adapter.isEnabled());
    }

    /**
     * Selects each tab in turn and gives the pager 400 ms to scroll. It then checks the tab's
     * title, that the pager followed, and that the page tagged pos<i> shows some text on screen.
     * It ends back on the first tab.
     */
    private static void showsTabs(AppDriver app, MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        ViewPager pager = main.findViewById(R.id.main_pager);
        String[] titles = {"Gears", "Groups", "Schedules", "Help"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            tabs.getTabAt(i).select();
            app.run(400);
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            // screenTexts skips views outside their visible rect, so a page that did not scroll
            // into view yields an empty list.
            assertFalse(AppDriver.screenTexts(pager.findViewWithTag("pos" + i)).isEmpty());
        }
        tabs.getTabAt(0).select();
    }
}
