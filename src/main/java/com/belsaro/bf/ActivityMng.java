package com.belsaro.bf;

import android.app.Activity;

import java.util.Stack;

/**
 * The one stack of open screens: MyActivity pushes each screen as it is created, and Back pops
 * it, which finishes it; a screen destroyed in any other way is removed.
 */
public class ActivityMng {
    private static ActivityMng instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    /**
     * Created on first call and then kept for the process, so every screen shares this one stack.
     * The check takes no lock.
     */
    public static ActivityMng getScreenManager() {
        if (instance == null) {
            instance = new ActivityMng();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void popActivity(Activity activity) {
        if (activity != null) {
            // Finishes before removing; a null activity is ignored.
            activity.finish();
            activityStack.remove(activity);
        }
    }

    /**
     * Does not finish the screen. Removing one that is not on the stack changes nothing.
     */
    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
