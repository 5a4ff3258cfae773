/*
 * Stand-in for the distributor's update-check library (io.avm.r7), which no registry serves.
 * There is no update service here: the check calls no network, shows nothing and only logs that
 * no update service is present.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/**
 * The check only logs the calling activity's simple class name.
 */
public final class s {
    private s() {
    }

    public static void g(Activity activity) {
        Log.i("AV-UPDATE", "no update service present, " + activity.getClass().getSimpleName() + " not checked");
    }
}
