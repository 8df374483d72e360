// Stand-in for com.instabug.library.Instabug (instabug 9.1.4, whose resources do not link with aapt 1):
// keeps the token, invocation events, settings, user and file attachments that BugReporting.show sends on;
// with the SHAKE event, shaking the phone while a screen of the app is shown opens the bug report.
package com.instabug.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;

import com.instabug.bug.BugReporting;

import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the Instabug SDK, which starts its own reporting service, this stub only keeps settings
 * in static fields that BugReporting.show reads. Builder.build must run first, because it stores
 * the application context; until then getApplicationContext gives null.
 */
public class Instabug {
    static Context applicationContext;
    static String token;
    static InstabugInvocationEvent[] invocationEvents;
    static Feature.State trackingUserStepsState;
    static int primaryColor;
    static WelcomeMessage.State welcomeMessageState;
    static String userName, userEmail;
    static final Map<Uri, String> fileAttachments = new LinkedHashMap<>();

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * This setter and the next two only store their value, while the SDK applies them to its own
     * step tracking, colours and welcome screen.
     */
    public static void setTrackingUserStepsState(Feature.State state) {
        trackingUserStepsState = state;
    }

    public static void setPrimaryColor(int color) {
        primaryColor = color;
    }

    public static void setWelcomeMessageState(WelcomeMessage.State state) {
        welcomeMessageState = state;
    }

    public static void identifyUser(String name, String email) {
        userName = name;
        userEmail = email;
    }

    /** Attached to every report from now on; the same file added again replaces its name. */
    public static void addFileAttachment(Uri fileUri, String fileNameWithExtension) {
        synchronized (fileAttachments) {
            fileAttachments.put(fileUri, fileNameWithExtension);
        }
    }

    /** The file attachments, in the order added. */
    public static Map<Uri, String> getFileAttachments() {
        synchronized (fileAttachments) {
            return new LinkedHashMap<>(fileAttachments);
        }
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static class Builder {
        private final Application application;
        private final String token;
        private InstabugInvocationEvent[] invocationEvents = {InstabugInvocationEvent.SHAKE};

        public Builder(Application application, String token) {
            this.application = application;
            this.token = token;
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            invocationEvents = events;
            return this;
        }

        /**
         * Stores the settings and, when SHAKE is listed, registers a lifecycle listener, while the
         * SDK's build also starts its own services.
         */
        public void build() {
            applicationContext = application.getApplicationContext();
            Instabug.token = token;
            Instabug.invocationEvents = invocationEvents;
            if (Arrays.asList(invocationEvents).contains(InstabugInvocationEvent.SHAKE)) {
                application.registerActivityLifecycleCallbacks(new ShakeInvoker());
            }
        }
    }

    /** Listens to the accelerometer while one of the app's screens is resumed; a shake over 2.7 g shows the report. */
    static class ShakeInvoker implements Application.ActivityLifecycleCallbacks, SensorEventListener {
        private long lastShake;

        @Override public void onActivityResumed(Activity activity) {
            SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }

        @Override public void onActivityPaused(Activity activity) {
            ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        }

        @Override public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            long now = System.currentTimeMillis();
            // Example: a reading of 30 m/s² is about 3.06 g, which is above 2.7. A second shake
            // within 1000 ms of the last is ignored.
            if (Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > 2.7 && now - lastShake > 1000) {
                lastShake = now;
                BugReporting.show(BugReporting.ReportType.BUG);
            }
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
