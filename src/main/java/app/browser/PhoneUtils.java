/*
 * Rewrites contact phone numbers into E.164 form with libphonenumber. normalizePhoneNumbers picks
 * a default region from the network country, falling back to the SIM country. For each contact it
 * uses that contact's countryCode, or the default, to pass every number through
 * normalizePhoneNumber. Numbers that can't be parsed or validated come back unchanged.
 */
package app.browser;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lansavia.nomad.BaseNomadActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhoneUtils {

    public static String normalizePhoneNumber(String phoneNumber, String region) {
        // Numbers already starting with + are returned as they are, without any validation.
        if (phoneNumber.startsWith("+")) {
            return phoneNumber;
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(phoneNumber, region);
            // Only valid numbers are reformatted; a number that parses but fails validation keeps
            // its input text.
            if (phoneUtil.isValidNumber(phoneNumberProto)) {
                return phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                return phoneNumber;
            }
        } catch (NumberParseException e) {
            android.util.Log.e("PhoneNormalizer", "Error parsing phone number: " + phoneNumber + ", defaultRegion:" + region + "\n" + e.getMessage());
            return phoneNumber;
        }
    }

    public static JSONArray normalizePhoneNumbers(JSONArray contacts, BaseNomadActivity mainActivity)
            throws JSONException {
        JSONArray filteredContacts = new JSONArray();
        TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String defaultCountry = telephonyManager.getNetworkCountryIso();
        // The network country can be empty, for example with no network; the SIM country is used
        // then.
        if (defaultCountry == null || defaultCountry.isEmpty()) {
            defaultCountry = telephonyManager.getSimCountryIso();
        }

        // libphonenumber region codes are upper case, while TelephonyManager reports lower case,
        // for example "us".
        defaultCountry = defaultCountry.toUpperCase();

        for (int i = 0; i < contacts.length(); ++i) {
            JSONObject currentContact = contacts.getJSONObject(i);
            // optString falls back only when the key is absent; a present but empty countryCode is
            // handled by the next check.
            String phoneNumberRegion = currentContact.optString("countryCode", defaultCountry);
            if (phoneNumberRegion.isEmpty()) {
                phoneNumberRegion = defaultCountry;
            }
            // A contact without a phoneNumbers array throws a JSONException that propagates to the
            // caller.
            JSONArray currentContactPhoneNumbers = currentContact.getJSONArray("phoneNumbers");
            // Output contacts hold only countryCode and phoneNumbers, in input order; all other
            // keys are dropped.
            JSONObject currentFilteredContact = new JSONObject();
            JSONArray currentFilteredContactPhoneNumbers = new JSONArray();
            for (int j = 0; j < currentContactPhoneNumbers.length(); ++j) {
                currentFilteredContactPhoneNumbers.put(PhoneUtils.normalizePhoneNumber(currentContactPhoneNumbers.getString(j), phoneNumberRegion));
            }
            currentFilteredContact.put("countryCode", phoneNumberRegion);
            currentFilteredContact.put("phoneNumbers", currentFilteredContactPhoneNumbers);
            filteredContacts.put(currentFilteredContact);
        }
        return filteredContacts;
    }
}
