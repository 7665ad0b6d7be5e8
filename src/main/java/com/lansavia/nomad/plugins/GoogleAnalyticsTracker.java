/*
 * Bridges Cordova calls to the Google Analytics SDK, one action per operation. startTracker builds
 * the GoogleAnalytics instance and a Tracker from the id and a config object, and every other
 * action sends through that Tracker, so startTracker must be called first. Page views become
 * screen-view hits, while events, custom dimensions and custom metrics are all sent as event hits.
 * A recognised action gets an empty success callback; bad or missing JSON fields raise
 * JSONException out of execute.
 */
package com.lansavia.nomad.plugins;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsTracker extends CordovaPlugin {
	
	//The tag displayed in the LogCat
	private static final String TAG = "GoogleAnalyticsTracker";
	
	
	//The Actions to which this plug-in must respond
	public static final String START = "startTracker";
	public static final String TRACK_PAGE_VIEW = "trackPageView";
	public static final String TRACK_EVENT = "trackEvent";
	public static final String SET_DIMENSION = "setDimension";
	public static final String SET_METRIC = "setMetric";
	
	//The associated Google Analytics Object we retrieve in the initialization step
	private GoogleAnalytics _gaInstance;
	
	//The associated Google Tracker Object
	private Tracker _tracker;
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		// Stays false for unrecognised actions, so no callback is sent and Cordova reports the
		// action as invalid.
		boolean result = false;
		
		if(START.equals(action)){
			String id = data.getString(0);
			// Both arguments are required: the tracking id first, then the settings object read by
			// startTracker.
			JSONObject config = data.getJSONObject(1);
			startTracker(id, config);

			result = true;
		}
		else{
			setActiveTracker(data);
			if(TRACK_PAGE_VIEW.equals(action)){
				// Each tracking action expects its parameters as a single JSON object in the first
				// argument.
				trackPageView(data.getJSONObject(0));
				
				result = true;
			}
			else if(TRACK_EVENT.equals(action)){
				trackEvent(data.getJSONObject(0));
				
				result = true;
			}
			else if(SET_DIMENSION.equals(action)){
				setDimension(data.getJSONObject(0));
				
				result = true;
			}
			else if(SET_METRIC.equals(action)){
				setMetric(data.getJSONObject(0));
				
				result = true;
			}
		}
		if(result) callbackContext.success();
		return result;
	}

	// Setup
	private void startTracker(String id, JSONObject config) throws JSONException{
		// Calling start again replaces _tracker, so later hits go to the most recently created
		// tracker.
		_gaInstance = GoogleAnalytics.getInstance(this.cordova.getActivity());

		// Read configuration
		String appName = config.getString("appName");
		// Every config key read with a get method is required; a missing one throws before any
		// setting is applied, leaving the previous tracker in place.
		boolean dryRun = config.getBoolean("dryRun");
		boolean debug = config.getBoolean("debug");
		boolean optOut = config.getBoolean("optOut");
		boolean anonymize = config.getBoolean("anonymize");
		boolean useHttps = config.getBoolean("useHttps");
		int dispatchInterval = config.getInt("dispatchInterval");
		double sampleRate = config.getDouble("sampleRate");
		String trackerName = config.has("trackerName") ? config.getString("trackerName") : "";
		if(config.has("isDefault")) {
			config.getBoolean("isDefault");
		}

		// Debug output is verbose only when requested; otherwise the SDK logger reports errors
		// only.
		if(debug) {
			_gaInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		} else {
			_gaInstance.getLogger().setLogLevel(Logger.LogLevel.ERROR);
		}

		// Apply settings
		_gaInstance.setDryRun(dryRun);
		_gaInstance.setAppOptOut(optOut);
		_gaInstance.setLocalDispatchPeriod(dispatchInterval);

		// newTracker needs the configured instance above, so the global settings apply before this
		// tracker sends anything.
		_tracker = _gaInstance.newTracker(id);

		_tracker.setAnonymizeIp(anonymize);
		_tracker.setSampleRate(sampleRate);
		_tracker.setUseSecure(useHttps);
		_tracker.setAppName(appName);

		Log.d(TAG, "Tracker is up: " + id + " (" + appName + "), debug=" +
				debug + ", dryRun=" + dryRun + ", optOut=" + optOut +
				", anonymize=" + anonymize + ", useHttps=" + useHttps +
				", dispatchInterval=" + dispatchInterval + ", sampleRate="+sampleRate);
	}
	
	// Tracking
	private void trackPageView(JSONObject data) throws JSONException {
		String view = data.getString("view");

		_tracker.setScreenName(view);
		_tracker.send(new HitBuilders.ScreenViewBuilder().build());

		Log.d(TAG, "View: " + view);
	}

	private void trackEvent(JSONObject data) throws JSONException {
		String category = data.getString("category");
		String action = data.getString("action");
		String label = data.getString("label");
		// Value is optional and falls back to 0, while category, action and label must all be
		// present.
		long value =  data.optLong("value", 0);

		_tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());

		Log.d(TAG, "Event: " + category + ", " + action + ", " + label + ", " + value);
	}

	private void setDimension(JSONObject data) throws JSONException{
		int index = data.getInt("index");
		String value = data.getString("value");

		// The dimension is attached to an event hit built with no category or action of its own.
		_tracker.send(new HitBuilders.EventBuilder()
				.setCustomDimension(index, value)
				.build());

		Log.d(TAG, "Dimension: " + index + ", " + value);
	}

	private void setMetric(JSONObject data) throws JSONException {
		int index = data.getInt("index");
		// Unlike trackEvent, the metric value is required, and getLong throws when it is missing.
		long value = data.getLong("value");

		_tracker.send(new HitBuilders.EventBuilder()
				.setCustomMetric(index, value)
				.build());

		Log.d(TAG, "Metric: " + index + ", " + value);
	}

	private void setActiveTracker(JSONArray data) throws JSONException{
	}
}
