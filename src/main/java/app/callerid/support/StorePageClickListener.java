/*
 * Handles a dialog button press by opening the store listing of one package, trying the store
 * app's market: link first and the web page second.
 */
package app.callerid.support;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lansavia.nomad.BaseNomadActivity;

/**
 * The update dialog's Yes: opens the store page of the given package
 */
public final class StorePageClickListener implements DialogInterface.OnClickListener
{
    public final BaseNomadActivity activity;
    public final String packageName;

    /**
     * Constructor
     * @param activity The activity that starts the store
     * @param packageName The package whose store page is opened
     */
    public StorePageClickListener (BaseNomadActivity activity, String packageName)
    {
        this.activity = activity;
        this.packageName = packageName;
    }

    /**
     * The market: scheme needs a store app. Without one, the store's web page for the same
     * package is opened.
     */
    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
        try {
            // Both Intents carry the same package id, so package "com.example.app" gives a market:
            // link and a web URL that both end in id=com.example.app.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            // If no app can open the web URL either, this second startActivity throws
            // ActivityNotFoundException out of onClick.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
