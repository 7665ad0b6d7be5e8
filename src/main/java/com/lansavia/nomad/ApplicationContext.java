package com.lansavia.nomad;

import android.content.Context;

/**
 * The class <code>ApplicationContext</code> is a singleton used to get
 * application level context, this helps to get context in other classes
 * which don't have access to context traditionally all application
 */
public class ApplicationContext {
	/**
	 * Static, so it holds the last context set for the life of the process; getContext returns
	 * null until setContext runs.
	 */
	private static Context sContext;

	/**
	 * Sets the context
	 *
	 * @param context the application context to store
	 */
	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * Gets the context
	 *
	 * @return the stored context, or null if none was set
	 */
	public static Context getContext() {
		return sContext;
	}
}
