package life.axis.axisblinds;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.BluetoothLeService;
import life.axis.axisblinds.mainActivity.MainActivity;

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
    private ShadowActivity.PermissionsRequest answered;
    private Canvas frame;

    /**
     * Statics a new app process starts without (Robolectric keeps the app's classes between tests):
     * class, field, value at class load.
     */
    private static final Object[][] PROCESS_STATICS = {
            {BluetoothGeneralHelper.class, "helper_instance", null}, {BluetoothGeneralHelper.class, "flow_status", 1},
            {BluetoothLeService.class, "mBluetoothGatt", null}, {MainActivity.class, "inBackground", false},
            {ApplicationLifecycleHandler.class, "isInBackground", false}, {ApplicationLifecycleHandler.class, "isCreated", true},
            {ApplicationLifecycleHandler.class, "isInOTAMode", false}};

    private static void newProcess() {
        try {
            for (Object[] value : PROCESS_STATICS) {
                Field field = ((Class<?>) value[0]).getDeclaredField((String) value[1]);
                field.setAccessible(true);
                field.set(null, value[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a finished first run leaves (onboarding seen, Bluetooth screen passed, permissions given): launch() opens the tabs. */
    public static void firstRunDone() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit().putBoolean(app.getString(R.string.first_launch), false).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key", false).putBoolean("bluetoothEnabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Starts the app in a new process as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static AppDriver launch() {
        newProcess();
        AppDriver driver = new AppDriver();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        driver.start(launch, -1);
        return driver;
    }

    /** Lets bindService reach the given service, as Android would create and bind it. */
    public static void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.buildService(type, intent).create().get().onBind(intent));
    }

    /** Starts the app in a new process at the given activity, as another app or a notification would. */
    public static AppDriver start(Intent intent) {
        newProcess();
        return new AppDriver().open(intent);
    }

    /** Starts the given activity in the running app, as the app itself would. */
    public AppDriver open(Intent intent) {
        start(intent, -1);
        return this;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause().saveInstanceState(new Bundle()).stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, parcelled(intent)).setup().windowFocusChanged(true);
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
            if (!stack.isEmpty()) frame(current().getWindow().getDecorView());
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

    /** Runs until the condition holds, for at most the given time. */
    public AppDriver runUntil(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) run(20);
        if (!done.getAsBoolean()) throw new AssertionError("Condition not met; " + current() + " is shown");
        return this;
    }

    /** Draws the screen as the display does each frame, so scrolls and animations go on. */
    private void frame(View screen) {
        if (frame == null && screen.getWidth() > 0) frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        if (frame != null) screen.draw(frame);
    }

    private void step() {
        if (stack.isEmpty()) return;
        Activity top = current();
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked != null && asked != answered) { // the user allows what the app asks for
            answered = asked;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            return;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        if (forResult != null && forResult.intent.getComponent() != null) {
            Intent same = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (same != null && same.filterEquals(forResult.intent)) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
                shadowOf(below.controller.get()).receiveResult(done.intent, shadow.getResultCode(), parcelled(shadow.getResultIntent()));
            }
            below.controller.restart().resume().windowFocusChanged(true);
        }
    }

    /**
     * An intent as a started activity or the caller of a result gets it from Android: written to a parcel and
     * read back. A BluetoothDevice extra stays the same object: one read from a parcel lacks the stand-in
     * gear's connection shadow.
     */
    public static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(AppDriver.class.getClassLoader());
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                if (extras.get(key) instanceof BluetoothDevice) copy.putExtra(key, (BluetoothDevice) extras.get(key));
            }
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** The texts of the shown views (also those of pages scrolled off the screen), in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, false);
        return texts;
    }

    /** The texts a person sees on the screen now: not those scrolled or paged off it. */
    public static List<String> screenTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, true);
        return texts;
    }

    private static void collect(View view, List<String> texts, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, onScreen);
        }
    }

    /** Draws the current screen into a PNG file. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
