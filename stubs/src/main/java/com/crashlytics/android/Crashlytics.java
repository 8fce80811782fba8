// Stand-in for the crash-reporting kit (com.crashlytics.android), which no Maven registry serves:
// written from this app's calls. The service itself can't be had, so this kit reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
