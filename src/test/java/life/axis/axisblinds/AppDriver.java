package life.axis.axisblinds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the part of Android's activity manager for the start command and the job tests: it starts
 * the activities the app starts, keeps them as a back stack, hands results back to the caller, and
 * lets the main looper run while the app's own threads run in real time.
 */
public class AppDriver {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<Entry> stack = new ArrayList<>();

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static AppDriver launch() {
        AppDriver driver = new AppDriver();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        driver.start(launch, -1);
        return driver;
    }

    /** Starts the given activity as another app's screen would. */
    public static AppDriver start(Class<? extends Activity> type) {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(RuntimeEnvironment.getApplication(), type), -1);
        return driver;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause().saveInstanceState(new android.os.Bundle()).stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (!stack.isEmpty() && stack.get(stack.size() - 1).controller.get().isFinishing()) {
                stack.remove(stack.size() - 1).controller.destroy();
            }
            stack.add(new Entry(controller, requestCode, intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app for about the given time, following started and finished activities. */
    public AppDriver run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Runs until an activity of the given type is on top, for at most the given time. */
    public <T extends Activity> T runUntil(Class<T> type, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!type.isInstance(current()) && System.currentTimeMillis() < end) run(20);
        if (!type.isInstance(current())) throw new AssertionError("Expected " + type.getSimpleName() + " but " + current() + " is shown");
        return type.cast(current());
    }

    private void step() {
        Activity top = current();
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        if (forResult != null && forResult.intent.getComponent() != null) {
            start(forResult.intent, forResult.requestCode);
            return;
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            start(next, -1);
            return;
        }
        if (top.isFinishing() && stack.size() > 1) {
            Entry done = stack.remove(stack.size() - 1);
            ShadowActivity shadow = shadowOf(done.controller.get());
            done.controller.pause().stop().destroy();
            Entry below = stack.get(stack.size() - 1);
            if (done.requestCode >= 0) {
                shadowOf(below.controller.get()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.restart().resume();
        }
    }

    /** The texts a person sees on the current screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the current screen into a PNG file. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
