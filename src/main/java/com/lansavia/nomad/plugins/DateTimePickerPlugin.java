/*
 * Shows native Android date, time or combined date-and-time picker dialogs for a Cordova call and
 * answers with the chosen value as a UTC-formatted string. execute picks the picker from the
 * action name, parseDate turns the first argument into a Calendar seeded with that value (or the
 * current time when it is empty), and the matching show method posts a runnable to the UI thread.
 * Each dialog listener writes the picked fields into that same Calendar and formats it with the
 * pattern it was parsed with. Cancelling any dialog sends an ERROR result instead.
 */
package com.lansavia.nomad.plugins;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lansavia.nomad.BaseNomadActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DateTimePickerPlugin extends CordovaPlugin {
    // Private constants
    private static final String TAG = "Nomad";
    private static final String ACTION_DATE = "showDatePicker";
    private static final String ACTION_TIME = "showTimePicker";
    private static final String ACTION_BOTH = "showDateTimePicker";
    private static final String PATTERN_DATE = "yyyy-MM-dd";
    private static final String PATTERN_TIME = "HH:mm:ss";
    /**
     * 'T' and 'Z' are quoted literals, so the trailing Z is not read as a zone; the text means UTC
     * only because every formatter using this pattern is set to UTC.
     */
    private static final String PATTERN_BOTH = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    //Private members
    final DateTimePickerPlugin plugin = this;

    // Runnable base class. Contains common members and Initialization.
    private abstract class DateTimePickerRunnable implements Runnable {
        protected DateTimePickerPlugin plugin = null;
        protected CallbackContext callbackContext = null;
        protected Calendar savedDate = null;
        /**
         * Shared by every dialog a runnable opens, so in the combined picker cancelling either the
         * date or the time dialog ends the call the same way.
         */
        protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                Log.d(TAG, "User canceled operation.");
                //NOTE: Issuing error here also removes the handler!
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        };

        /**
         * The Calendar given here is the one parsed from the caller's argument; the listeners
         * write into it as savedDate, and the dialogs read their initial values from it.
         */
        DateTimePickerRunnable(DateTimePickerPlugin plugin, CallbackContext callbackContext, Calendar calendar) {
            this.plugin = plugin;
            this.callbackContext = callbackContext;
            this.savedDate = calendar;
        }
    }


    // Overrides
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Only an unrecognised action makes this false, which Cordova reports as an invalid
        // action; a parse failure still returns true because the error has already gone through
        // the callback.
        boolean result = true;
        Log.d(TAG, "Initiating date/time picker with action " + action + ".");

        try {
            if(ACTION_DATE.equals(action)) {
                showDatePicker(parseDate(data, PATTERN_DATE), callbackContext);
            }
            else if(ACTION_TIME.equals(action)) {
                showTimePicker(parseDate(data, PATTERN_TIME), callbackContext);
            }
            else if(ACTION_BOTH.equals(action)) {
                showDateTimePicker(parseDate(data, PATTERN_BOTH), callbackContext);
            }
            else {
                result = false;
            }
        } catch (ParseException e) {
            Log.d(TAG, "Error: " + e.getMessage());
            callbackContext.error(e.getMessage());
        }

        return result;
    }


    // Private methods
    private int getDialogStyle() {
        // The host activity must be a BaseNomadActivity; any other activity makes this cast throw
        // ClassCastException.
        return ((BaseNomadActivity) cordova.getActivity()).getDialogStyle();
    }

    private Calendar parseDate(JSONArray data, String dateFormat) throws JSONException, ParseException {
        Log.d(TAG, "Parsing data: " + data);

        Calendar result;
        // Compares by reference, so the UTC calendar is chosen only when the PATTERN_DATE constant
        // itself is passed, as execute does. With a UTC calendar a value parsed as midnight UTC
        // keeps its day, where a calendar zoned west of UTC would show the previous day.
        if (dateFormat == PATTERN_DATE) {
            result = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        }
        else {
            // The time and combined pickers start from the device's default zone; showTimePicker
            // switches its calendar to UTC afterwards.
            result = new GregorianCalendar();
        }

        // Normalize seconds and milliseconds
        result.set(Calendar.SECOND, 0);
        // Zeroing matters only when the argument is empty: the picker then starts at the current
        // time with seconds and milliseconds dropped. A parsed value replaces the whole time
        // below.
        result.set(Calendar.MILLISECOND, 0);

        String dateTimeString = data.getString(0);
        if (dateTimeString != null && !dateTimeString.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // Every input string is read as UTC, matching the UTC formatters used to produce the
            // result.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(dateTimeString);
            result.setTime(date);
            Log.d(TAG, "Converted time: " + result.getTime().toString());
        }

        return result;
    }

    private void showDatePicker(final Calendar date, final CallbackContext callbackContext) {
        // The runnable captures this call's callback and calendar, so concurrent calls each keep
        // their own state.
        DateTimePickerRunnable runnable = new DateTimePickerRunnable(this, callbackContext, date) {
            @Override
            public void run() {
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    // Guards against onDateSet being delivered more than once, so the callback
                    // never gets a second success result.
                    boolean fired = false;

                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        if (fired) {
                            return;
                        }

                        fired = true;
                        savedDate.set(Calendar.YEAR, year);
                        // DatePicker months are zero-based like Calendar.MONTH, so the value is
                        // stored unchanged.
                        savedDate.set(Calendar.MONTH, month);
                        savedDate.set(Calendar.DAY_OF_MONTH, day);

                        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String result = sdf.format(savedDate.getTime());
                        Log.d(TAG, "Exiting successfully with result " + result);

                        callbackContext.success(result);
                    }
                };

                // Dialogs must be created and shown on the UI thread, which is why this runs
                // inside the runnable rather than in execute.
                DatePickerDialog dlg = new DatePickerDialog(cordova.getActivity(), getDialogStyle(),
                        listener, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                dlg.setOnCancelListener(cancelListener);
                dlg.show();
            }
        };
        cordova.getActivity().runOnUiThread(runnable);
    }

    private void showTimePicker(final Calendar date, final CallbackContext callbackContext) {
        // A time string such as "14:30:00" parses to 14:30 UTC; in a UTC calendar HOUR_OF_DAY
        // reads 14, so the dialog opens at the same wall time the caller sent instead of one
        // shifted by the device's offset.
        date.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateTimePickerRunnable runnable = new DateTimePickerRunnable(this, callbackContext, date) {
            @Override
            public void run() {
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    boolean fired = false;

                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        Log.d(TAG, "onTimeSet");
                        if (fired) {
                            return;
                        }

                        fired = true;

                        // Only hour and minute change; seconds stay as parsed, so "14:30:45"
                        // picked as 15:00 comes back as "15:00:45".
                        savedDate.set(Calendar.HOUR_OF_DAY, hour);
                        savedDate.set(Calendar.MINUTE, minute);

                        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_TIME);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String result = sdf.format(savedDate.getTime());
                        Log.d(TAG, "Exiting successfully with result " + result);
                        callbackContext.success(result);
                    }
                };

                // The false flag makes the dialog use 12-hour display; the result is still
                // formatted on the 24-hour HH pattern.
                TimePickerDialog dlg = new TimePickerDialog(cordova.getActivity(), getDialogStyle(), listener,
                        date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false);
                dlg.setOnCancelListener(cancelListener);
                dlg.show();
            }
        };
        cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Chains two dialogs: the time dialog is created only inside the date listener, so it appears
     * after a date is chosen.
     */
    private void showDateTimePicker(final Calendar date, final CallbackContext callbackContext) {
        DateTimePickerRunnable runnable = new DateTimePickerRunnable(this, callbackContext, date) {
            @Override
            public void run() {
                // Define date listener
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    boolean fired = false;

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        if (fired) {
                            return;
                        }

                        fired = true;
                        // The calendar here is in the device's zone, so the date and time shown
                        // are local; with a zone of UTC+2, an input of 10:00Z opens at 12:00, and
                        // picking 12:00 is formatted back as 10:00Z.
                        savedDate.set(Calendar.YEAR, year);
                        savedDate.set(Calendar.MONTH, month);
                        savedDate.set(Calendar.DAY_OF_MONTH, day);

                        // Define time listener
                        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                            boolean fired = false;

                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                if (fired) {
                                    return;
                                }

                                fired = true;
                                savedDate.set(Calendar.HOUR_OF_DAY, hour);
                                savedDate.set(Calendar.MINUTE, minute);

                                SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_BOTH);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                String result = sdf.format(savedDate.getTime());
                                Log.d(TAG, "Exiting successfully with result " + result);
                                callbackContext.success(result);
                            }
                        };

                        // Show time picker
                        TimePickerDialog timeDialog = new TimePickerDialog(cordova.getActivity(), getDialogStyle(), timeListener,
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false);
                        // Registering the same cancel listener here means cancelling the second
                        // dialog still sends an error even though a date was already chosen.
                        timeDialog.setOnCancelListener(cancelListener);
                        timeDialog.show();
                    }
                };

                // Show date picker
                DatePickerDialog dateDialog = new DatePickerDialog(cordova.getActivity(), getDialogStyle(), dateListener,
                        date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                dateDialog.setOnCancelListener(cancelListener);
                dateDialog.show();
            }

        };
        // Only the date dialog is opened on this pass; the time dialog follows from its listener
        // on the UI thread.
        cordova.getActivity().runOnUiThread(runnable);
    }
}
