/*
 * Installs a before-send hook on the Sentry options. The hook passes every event through
 * unchanged. For crash events only, it also writes the event id to preferences: the entry that
 * CrashNoticeRunnable later removes.
 */
package support;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroidOptions;

/**
 * The app's Sentry options callback. The id of an event that records a crash is kept under
 * sentryCrash/lastCrash, so that the next start can tell the user.
 */
public final class SentryOptionsConfiguration implements Sentry.OptionsConfiguration<SentryAndroidOptions> {
    public final Context context;

    public SentryOptionsConfiguration(Context context) {
        this.context = context;
    }

    @Override
    public final void configure(SentryAndroidOptions options) {
        options.setBeforeSend((event, hint) -> {
            if (event.isCrashed()) {
                // commit, not apply, writes synchronously, so the id is on disk before a crashing
                // process goes away.
                context.getSharedPreferences("sentryCrash", Context.MODE_PRIVATE).edit()
                        .putString("lastCrash", event.getEventId().toString()).commit();
            }
            return event;
        });
    }
}
