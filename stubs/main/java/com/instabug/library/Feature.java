// Stand-in for com.instabug.library.Feature (instabug 9.1.4, whose resources do not link with aapt 1).
package com.instabug.library;

public class Feature {
    public enum State {
        ENABLED, DISABLED
    }
}
