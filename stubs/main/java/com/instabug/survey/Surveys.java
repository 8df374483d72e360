// Stand-in for com.instabug.survey.Surveys (instabug 9.1.4, whose resources do not link with aapt 1): there
// is no survey service, so only the setting is kept.
package com.instabug.survey;

public class Surveys {
    private static boolean autoShowingEnabled;

    public static void setAutoShowingEnabled(boolean enabled) {
        autoShowingEnabled = enabled;
    }
}
