/*
 * Callback that receives a download's result code, error details and file details.
 */
package com.lansavia.nomad.plugins;

import org.json.JSONObject;

interface DownloadCallback {
    void onComplete(int rc, JSONObject error, JSONObject file);
}
