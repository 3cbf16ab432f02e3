/*
 * Tracks whether the app has a visible activity by listening to activity lifecycle callbacks, and
 * notifies registered listeners when that state flips. Start and resume events mark it foreground
 * at once. A pause schedules a check CHECK_DELAY ms later and a stop checks right away, so moving
 * between the app's own activities does not look like leaving. Listeners whose shouldAutoRemove
 * returns true are dropped after the notification that asked. The singleton must be created
 * through init or get(Application) before get() works.
 */
package com.renvevex.lime.hlsdk.misc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds to wait after a pause before deciding whether the app went to the background.
     */
    public static final long CHECK_DELAY = 2000;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();

        boolean shouldAutoRemove();
    }

    private static Foreground instance;

    private boolean foreground;
    /**
     * Copy-on-write, so a listener may add or remove listeners during a notification loop without
     * a ConcurrentModificationException.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> currentActivity;
    /**
     * Bound to the looper of whichever thread first builds the singleton, so that thread needs a
     * Looper; delayed checks run on it.
     */
    private Handler handler = new Handler();
    private Runnable backgroundCheck;

    /**
     * Switches to background only if the given activity is still the most recently started one.
     * For example, when A opens B, B's start replaces currentActivity, so A's later stop just logs
     * "still foreground". currentActivity is set only in onActivityStarted, so a start must have
     * happened first.
     */
    private void checkBackground(Activity activity) {
        if (foreground) {
            if (activity == currentActivity.get() && activity != null && !activity.isChangingConfigurations()) {
                foreground = false;
                Timber.w("went background");
                List<Listener> markForRemoval = new ArrayList<>(listeners.size());
                for (Listener l : listeners) {
                    l.onBecameBackground();
                    if (l.shouldAutoRemove()) {
                        markForRemoval.add(l);
                    }
                }
                listeners.removeAll(markForRemoval);
                markForRemoval.clear();
            } else {
                Timber.i("still foreground");
            }
        } else {
            Timber.i("still background");
        }
    }

    private void checkBackgroundRef(WeakReference ref) {
        checkBackground((Activity) ref.get());
    }

    /**
     * Returns the instance, initialising it with the given application if needed.
     *
     * @param application for context
     * @return an instance of Foreground
     */
    public static Foreground get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * Usual singleton
     *
     * @return the instance
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - first invocation must use parameterised init/get");
        }
        return instance;
    }

    /**
     * Callbacks are registered only when the instance is first created, so repeated calls never
     * register twice.
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Activity getCurrent() {
        return currentActivity.get();
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Configuration-change pauses are ignored. The weak reference keeps the pending check from
        // holding the activity alive during the delay.
        if (!activity.isChangingConfigurations()) {
            Foreground outerFg = this;
            WeakReference<Activity> weakRef = new WeakReference<Activity>(activity);
            handler.postDelayed(this.backgroundCheck = (() -> outerFg.checkBackgroundRef(weakRef)),
                    CHECK_DELAY);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Cancels a pending pause check; if the app had been marked background, the start logic is
        // rerun to flip it back.
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        if (!foreground) {
            onActivityStarted(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Every start records the activity as current, even when the state stays foreground; this
        // is what lets checkBackground ignore stops of older activities.
        currentActivity = new WeakReference<>(activity);
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        if (!foreground && !activity.isChangingConfigurations()) {
            foreground = true;
            Timber.w("became foreground");
            List<Listener> markForRemoval = new ArrayList<>(listeners.size());
            for (Listener l : listeners) {
                l.onBecameForeground();
                if (l.shouldAutoRemove()) {
                    markForRemoval.add(l);
                }
            }
            listeners.removeAll(markForRemoval);
            markForRemoval.clear();
        } else {
            Timber.i("still foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop supersedes any delayed pause check and decides immediately.
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        checkBackground(activity);
    }

}
