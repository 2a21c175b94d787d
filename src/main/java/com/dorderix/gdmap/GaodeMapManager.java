/*
 * One shared object receives the Application's activity callbacks and passes each one on, without
 * the activity, to every registered OnActivityListener in the order they were added. Map views
 * join through addActivityListener, so they follow the start, resume, pause, stop, save and
 * destroy of any activity in the app. Activity creation is not passed on. Instead, the bundle
 * given at creation is stored, and getSavedInstanceState returns the one from the most recent
 * creation, or null before any activity is created or when that activity had no saved state.
 */
package com.dorderix.gdmap;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the activity lifecycle from the Application and hands each event on to the map views,
 * which have no lifecycle of their own; it keeps the state given to the last created activity.
 */
public class GaodeMapManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily by getInstance, which is synchronized, so two threads racing on the first
     * call cannot make two instances.
     */
    private static GaodeMapManager instance = null;
    /**
     * Kept in registration order, and each relay loop below walks it in that order.
     */
    private final List<OnActivityListener> mListeners = new ArrayList<>();
    private Bundle mSavedInstanceState = null;

    public static synchronized GaodeMapManager getInstance() {
        if (instance == null) {
            instance = new GaodeMapManager();
        }
        return instance;
    }

    public void addActivityListener(OnActivityListener listener) {
        mListeners.add(listener);
    }

    public Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Overwritten on every creation, so with several activities only the latest one's state is
        // kept.
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (OnActivityListener listener : mListeners) {
            listener.onActivityStarted();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (OnActivityListener listener : mListeners) {
            listener.onActivityResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (OnActivityListener listener : mListeners) {
            listener.onActivityPaused();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (OnActivityListener listener : mListeners) {
            listener.onActivityStoped();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (OnActivityListener listener : mListeners) {
            listener.onActivitySaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (OnActivityListener listener : mListeners) {
            listener.onActivityDestroyed();
        }
    }

    public interface OnActivityListener {
        void onActivityResumed();

        void onActivityPaused();

        void onActivityStarted();

        void onActivityStoped();

        void onActivityDestroyed();

        void onActivitySaveInstanceState(Bundle outState);
    }
}
