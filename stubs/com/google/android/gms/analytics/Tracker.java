// Stand-in for Google Analytics' tracker (see GoogleAnalytics.java): each hit is the builder's
// parameters joined with the tracker's own, kept in hits and sent nowhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        params.put("&aip", anonymize ? "1" : "0");
    }

    public void setSampleRate(double sampleRate) {
        params.put("&sf", String.valueOf(sampleRate));
    }

    public void setUseSecure(boolean useSecure) {
        params.put("useSecure", useSecure ? "1" : "0");
    }

    public void setAppName(String appName) {
        params.put("&an", appName);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        hits.add(sent);
    }
}
