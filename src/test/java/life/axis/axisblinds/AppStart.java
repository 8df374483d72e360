package life.axis.axisblinds;

import android.app.Activity;

import java.io.File;

import life.axis.axisblinds.mainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.cloud.CloudStandIn;
import stubs.gear.StandInGear;

/**
 * The start command (README): starts the cloud stand-in, puts stand-in gears in range, launches the
 * app, as after its first run, from the manifest's launcher entry under Robolectric, runs it until
 * MainActivity shows, then prints what the screen shows and writes target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        int gears = Integer.getInteger("start.gears", 2);
        for (int i = 1; i <= gears; i++) {
            StandInGear.inRange(String.format("00:04:09:00:00:%02X", i), "Gear " + i, "GR-BT01", "3.3.4.1080");
        }
        try {
            AppDriver.firstRunDone();
            AppDriver app = AppDriver.launch();
            app.runUntil(MainActivity.class, 10000);
            app.run(Long.getLong("start.millis", 3000));
            Activity shown = app.current();
            System.out.println("Screen: " + shown.getClass().getSimpleName());
            for (String text : AppDriver.screenTexts(shown.getWindow().getDecorView())) System.out.println("  " + text);
            File png = new File("target/screen.png");
            AppDriver.screenshot(shown, png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            cloud.stop();
        }
    }
}
