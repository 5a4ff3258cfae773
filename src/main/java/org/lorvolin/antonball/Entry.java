package org.lorvolin.antonball;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    private static boolean shown;
    private static boolean registered;
    private static WeakReference<Activity> current =
            new WeakReference<Activity>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    public static void install(Application app) {
        // Guards against registering twice when install is also called outside onCreate.
        if (!registered) {
            app.registerActivityLifecycleCallbacks(new Entry());
            registered = true;
        }
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (!activity.getClass().getName().equals("com.telretor.port.MainActivity")) {return;}

        current = new WeakReference<Activity>(activity);
        // A failing update check is only logged, so the toast is still scheduled.
        try { s.g(activity); } catch (RuntimeException e) { Log.w("AV-ANTONBALL", "Update check unavailable", e); }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int retries;
            public void run() {
                // Runs at most once per process because shown is static; it also gives up if this
                // activity was paused or replaced since the post.
                if (shown || current.get() != activity || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Wait for window focus, retrying a limited number of times
                if (!activity.hasWindowFocus()) {
                    // Allows 20 retries 250 ms apart, about 5 s after the first 700 ms. Once they
                    // run out the toast is skipped until the next resume schedules again.
                    if (retries++ < 20) {
                        handler.postDelayed(this, 250);
                    }
                    return;
                }
                Toast.makeText(activity, "MODSHOP.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-ANTONBALL", "ready");
            }
        }, 700);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forget(activity);
    }

    private void forget(Activity activity) {
        // Clears only when it is the tracked activity.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
