// Stand-in for com.instabug.library.Instabug (instabug 9.1.4, whose resources do not link with aapt 1):
// keeps the token, invocation events, settings, user and file attachments that BugReporting.show sends on.
package com.instabug.library;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

import java.util.LinkedHashMap;
import java.util.Map;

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

        public void build() {
            applicationContext = application.getApplicationContext();
            Instabug.token = token;
            Instabug.invocationEvents = invocationEvents;
        }
    }
}
