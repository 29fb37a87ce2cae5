package com.selrilio.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the open activities and the handlers that other threads post to by name.
 */
public class AppManager {
	private static AppManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();
	private ConcurrentHashMap<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * A fragment's getActivity() is null before it is attached, so null is skipped.
	 */
	public void addActivity(Activity activity) {
		if (activity != null && !activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	public void finishAllActivity() {
		for (Activity activity : activityStack) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	public void addHandler(String name, Handler handler) {
		handlers.put(name, handler);
	}

	public Handler getHandler(String name) {
		return handlers.get(name);
	}

	/**
	 * Sends the unread count to the named handler as what 1, the boxed count in obj.
	 */
	public void handlerMsgCount(String name, int count) {
		Handler handler = getHandler(name);
		if (handler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = count;
			handler.sendMessage(msg);
		}
	}
}
