// Stand-in for com.instabug.library.invocation.InstabugInvocationEvent (instabug 9.1.4, whose resources do
// not link with aapt 1).
package com.instabug.library.invocation;

public enum InstabugInvocationEvent {
    SHAKE
}
