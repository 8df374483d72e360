// Stand-in for com.instabug.library.ui.onboarding.WelcomeMessage (instabug 9.1.4, whose resources do not
// link with aapt 1).
package com.instabug.library.ui.onboarding;

public class WelcomeMessage {
    public enum State {
        DISABLED
    }
}
