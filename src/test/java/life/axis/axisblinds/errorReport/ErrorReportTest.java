/*
 * Robolectric tests of how the app hands its log file to other apps: a bug report from the help
 * page and, after a crash, an offer on the next start to email the log. Both read the attached log
 * back through the ContentResolver, so the FileProvider path must resolve. setUp clears
 * FileProvider's static root cache for that and starts CloudStandIn. The crash test throws on a
 * separate thread under a no-op default handler, then launches the app as a fresh start.
 */
package life.axis.axisblinds.errorReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.mainActivity.MainActivity;
import stubs.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; every test has its own files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        cloud = CloudStandIn.start();
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.first_launch), false).commit(); // a returning user
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void reportABugOnTheHelpTabAttachesTheLogThroughTheFileProvider() throws Exception {
        // Writes a log entry before launch so the report has to include it.
        AxisLogger.addEntry(app, "test", "gear lost its connection");
        AppDriver driver = AppDriver.launch();
        MainActivity main = driver.runUntil(MainActivity.class, 5000);
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(3);
        driver.run(300);

        main.findViewById(R.id.fragment_main_btn_bug_report).performClick();

        // The started intent wraps the report in EXTRA_INTENT, as a chooser does; the log travels
        // as its EXTRA_STREAM.
        Intent report = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = report.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("life.axis.logfileprovider", log.getAuthority());
        // Entries read back as package/tag: message.
        assertTrue(read(log).contains("life.axis.axisblinds/test: gear lost its connection"));
    }

    @Test
    public void afterACrashTheNextStartOffersToEmailTheLog() throws Exception {
        // Saves the default handler so the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the process would die here
        try {
            // Three BaseActivity screens are created before the crash; the count check below makes
            // sure the crash is still logged only once.
            for (int screen = 0; screen < 3; screen++) Robolectric.buildActivity(BaseActivity.class).create();
            Thread crash = new Thread(() -> { throw new IllegalStateException("schedule list broke"); });
            crash.start();
            // Joining waits until the crash has gone through the handlers before the next start.
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Registers a mail app for mailto SENDTO so the app finds somewhere to send the log.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        AppDriver driver = AppDriver.launch();
        MainActivity main = driver.runUntil(MainActivity.class, 5000);
        driver.run(300);
        // On this start the app shows crashDialog, and its positive button sends the log.
        DialogFragment crashDialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("crashDialog");
        ((AlertDialog) crashDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every match,
        // even one at the very end. For example, a single match at the end gives two pieces and a
        // count of 1.
        assertEquals(1, read(log).split("/baseActivity: schedule list broke", -1).length - 1); // once, not once per screen
        // The crashed flag is cleared; the default of true makes a missing key fail too.
        assertFalse(app.getSharedPreferences(app.getString(R.string.pref_crashed), Context.MODE_PRIVATE).getBoolean("life.axis.crashed", true));
    }

    /**
     * Reads the whole stream behind the URI as UTF-8 text and closes it.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
