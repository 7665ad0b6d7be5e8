package com.lansavia.nomad.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.lansavia.nomad.Logger;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This plugin allows for the user to open up a native email
 * </p>
 */
public class EmailComposerPlugin extends CordovaPlugin {

	/**
	 * <p>Main handling of the javascript to native call.</p>
	 *
	 * @param action {@link String} - What Javascript is currently identified by.
	 * @param jsonArray {@link JSONArray} - All the data passed from JavaScript.
	 * @param cbContext {@link CallbackContext} - The callback method associated back to the Web Layer. (Success/Failure)
	 *
	 * @return {@link boolean} - True if methods work otherwise false
	 */
	@Override
	public final boolean execute(final String action,
								  final JSONArray jsonArray,
								  final CallbackContext cbContext)
        throws JSONException {

		Logger.logInfo("EmailComposer", "Email composer initiated. " + jsonArray);

		// The return value depends only on the action. Any other action returns false and sends
		// nothing.
		boolean isValidAction = "showEmailComposer".equals(action);
		if (isValidAction) {
			JSONObject options = jsonArray.getJSONObject(0);

			String to = null;
			if (options.has("toRecipients")) {
				to = options.getString("toRecipients");
			}

			String cc = null;
			if (options.has("ccRecipients")) {
				cc = options.getString("ccRecipients");
			}

			String bcc = null;
			if (options.has("bccRecipients")) {
				bcc = options.getString("bccRecipients");
			}

			String subject = null;
			if (options.has("subject")) {
				subject = options.getString("subject");
			}

			String body = null;
			if (options.has("body")) {
				body = options.getString("body");
			}

			String attachment = null;
			if (options.has("fileAttachment")) {
				attachment = options.getString("fileAttachment");
			}

			boolean isHtml = false;
			if (options.has("bIsHTML")) {
				// The value is read as text, so only "true" in any letter case enables HTML.
				isHtml = Boolean.parseBoolean(options.getString("bIsHTML"));
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);

			// The rfc822 type limits the chooser to apps that accept email messages.
			intent.setType("message/rfc822");

			if (to != null) {
				// Recipients are split on bare commas, so a space after a comma stays at the start
				// of the next address.
				intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
			}

			if (cc != null) {
				intent.putExtra(Intent.EXTRA_CC, cc.split(","));
			}

			if (bcc != null) {
				intent.putExtra(Intent.EXTRA_BCC, bcc.split(","));
			}

            if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}

			CharSequence finalBody = null;
			if (body != null) {
				// With HTML enabled, the body is sent as styled text instead of raw markup.
				finalBody = isHtml ? Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY) : body;
				intent.putExtra(Intent.EXTRA_TEXT, finalBody);
			}

			if (attachment != null) {
				File file = new File(attachment);
				if (file.exists()) {
					// Only the file name goes into the content URI, and its directory is dropped.
					// A file that does not exist adds no attachment.
					Uri fileUri = Uri.parse("content://com.lansavia.nomad.provider" + File.separator + file.getName());
					intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				}
			}

			try {
				// If no app can take the chooser intent, JavaScript gets an error callback.
				this.cordova.getActivity().startActivity(Intent.createChooser(intent, "Email"));
				cbContext.success();
			} catch (ActivityNotFoundException e) {
				cbContext.error(e.getMessage());
			}
		}

		return isValidAction;
	}
}
