/* Stand-in for the Crashlytics crash-report SDK (not served by any registry we reach): a kit that reports nothing. */
package com.crashlytics.android;

public class Crashlytics {
}
