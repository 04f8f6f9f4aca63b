/*
 * Tracks whether the app is in the foreground, which activity is currently resumed and which
 * fragments are resumed, as one process-wide instance fed by lifecycle callbacks. Activities call
 * onActivityResume and onActivityPause. A pause schedules a timer task that, after
 * TRANSITION_TIMER_INTERVAL, marks the app hidden and clears the visible activity. A resume within
 * that interval cancels the task, so moving from one activity to the next never counts as leaving
 * the app. Fragments add and remove themselves from a list, and the query methods check the
 * visible activity and fragments against ISaveWork or against a given class.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.ui.activity.ISaveWork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVisibilityMonitor {
    private static final Logger                      Log                         = LoggerFactory.getLogger (AppVisibilityMonitor.class);
    /**
     * Delay in milliseconds between an activity pause and the app counting as hidden.
     */
    private static final int                         TRANSITION_TIMER_INTERVAL   = 2000;
    private static       AppVisibilityMonitor        instance                    = null;

    public  static final int                         SAVE_WORK_SUPPORTED         = 1;
    public  static final int                         SAVE_WORK_UNSUPPORTED       = 2;
    public  static final int                         SAVE_WORK_NOT_APPLICABLE    = 3;

    private              boolean                     appVisible;
    private              Timer                       activityTransitionTimer;
    private              TimerTask                   activityTransitionTimerTask;

    /**
     * Fragments in the order they resumed. A fragment resumed twice without a pause in between
     * appears twice, and remove drops only the first copy.
     */
    private              List<Fragment>              visibleFragments;

    private              Activity                    visibleActivity;


    private AppVisibilityMonitor () {
        activityTransitionTimer = new Timer();
        visibleFragments = new ArrayList<>();
    }

    public static synchronized AppVisibilityMonitor getInstance () {
        if (instance == null) {
            instance = new AppVisibilityMonitor();
        }

        return instance;
    }

    /**
     * True if the visible activity, or at least one visible fragment, implements ISaveWork and
     * reports that it can save. Screens without ISaveWork are ignored, so with no activity and no
     * fragments the result is false.
     */
    public boolean anyVisibleScreenCanSaveWork () {
        boolean saveWork = false;

        if (visibleActivity instanceof ISaveWork) {
            saveWork = ((ISaveWork)visibleActivity).canSaveWork ();
        }

        boolean fragmentSaveWork = false;

        for (Fragment fragment : visibleFragments) {
            // The loop breaks on the first match, so after it fragmentSaveWork is true only when a
            // match was found; otherwise it holds the last fragment's false.
            fragmentSaveWork = fragment instanceof ISaveWork && ((ISaveWork)fragment).canSaveWork ();

            if (fragmentSaveWork)
                break;
        }

        return saveWork || fragmentSaveWork;
    }

    /**
     * Mirrors anyVisibleScreenCanSaveWork. Screens without ISaveWork count for neither method, so
     * both can return false together, and both return true when the activity and a fragment
     * disagree.
     */
    public boolean anyVisibleScreenCannotSaveWork () {
        boolean cannotSave = false;

        if (visibleActivity instanceof ISaveWork) {
            cannotSave = !((ISaveWork)visibleActivity).canSaveWork ();
        }

        boolean fragmentCannotSave = false;

        for (Fragment fragment : visibleFragments) {
            fragmentCannotSave = fragment instanceof ISaveWork && !((ISaveWork)fragment).canSaveWork ();

            if (fragmentCannotSave)
                break;
        }

        return cannotSave || fragmentCannotSave;
    }

    public Activity getVisibleActivity () {
        return visibleActivity;
    }

    /**
     * Returns the first visible fragment that is an instance of type, subclasses included, or null
     * if there is none.
     */
    public Fragment getVisibleFragment (Class type) {
        Iterator<Fragment> itr = visibleFragments.iterator ();

        while (itr.hasNext ()) {
            Fragment f = itr.next ();
            if (type.isInstance (f)) {
                return f;
            }
        }

        return null;
    }

    public boolean isActivityVisible (Class type) {
        // False while no activity is visible, because isInstance(null) is false.
        return type.isInstance (visibleActivity);
    }

    public boolean isAppVisible () {
        return appVisible;
    }

    public boolean isFragmentVisible (Class type) {
        Iterator<Fragment> itr = visibleFragments.iterator ();

        while (itr.hasNext ()) {
            Fragment f = itr.next ();
            if (type.isInstance (f)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Synchronized with onActivityResume and with the task body, so the current-task field and the
     * visibility state change together.
     */
    public synchronized void onActivityPause () {
        // The app counts as hidden unless another activity resumes before the interval elapses
        activityTransitionTimerTask = new TimerTask() {
            public void run () {
                synchronized (AppVisibilityMonitor.this) {
                    // A task that is no longer the current one has been replaced by a later pause
                    // or cleared by a resume, and must not hide the app. Example: pause at 0 ms,
                    // resume at 500 ms; if the task is already running when cancel is called, the
                    // field is null and the task returns.
                    if (activityTransitionTimerTask != this) {
                        return;
                    }
                    appVisible     = false;
                    visibleActivity = null;
                }
                Log.debug ("App not visible any more");
            }
        };

        activityTransitionTimer.schedule (activityTransitionTimerTask, TRANSITION_TIMER_INTERVAL);
    }

    public synchronized void onActivityResume (Activity activity) {
        // The pending hide is cancelled before visibility is set, so it cannot undo this resume.
        if (activityTransitionTimerTask != null) {
            activityTransitionTimerTask.cancel ();
            activityTransitionTimerTask = null;
        }

        appVisible = true;
        visibleActivity = activity;
    }

    public void onFragmentPause (Fragment fragment) {
        visibleFragments.remove (fragment);
    }

    public void onFragmentResume (Fragment fragment) {
        visibleFragments.add (fragment);
    }
}
