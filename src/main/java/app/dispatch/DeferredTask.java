/*
 * Bundles one of many deferred actions behind a single Runnable. The constructor stores a target
 * object, an argument and an id, and run() switches on the id to cast both objects and perform the
 * matching action. Ids 0 to 18 each have their own case, and any other id falls to the default,
 * which runs the argument as a Runnable and logs its failures. The instance itself holds no
 * mutable state. Shared state lives in the targets, and cases 11 and 12 guard it with an
 * AtomicBoolean or a lock. A wrong pairing of id and object types is not caught at construction;
 * it fails with ClassCastException when run() executes.
 */
package app.dispatch;

import android.app.Application;
import android.app.job.JobParameters;
import android.graphics.Typeface;
import android.view.Choreographer;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import splash.SplashExitListener;
import splash.SplashViewProvider;
import support.RuntimeUtils;

import io.sentry.ILogger;
import io.sentry.SentryEnvelope;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.ShutdownHookIntegration;
import io.sentry.SpotlightIntegration;
import io.sentry.android.core.AppLifecycleIntegration;
import io.sentry.android.core.SentryPerformanceProvider;
import io.sentry.android.core.TempSensorBreadcrumbsIntegration;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

public final class DeferredTask implements Runnable {
  /**
   * Fixed at construction, so one instance always performs the same action each time it runs.
   */
  public final int id;
  /**
   * Each case casts this to the type it expects; only case 18 handles a null argument, and a null
   * target fails as soon as a case dereferences it.
   */
  public final Object wrapped;
  public final Object argument;

  @Override
  public void run() {
    final int selector = this.id;
    Object wrapped = this.wrapped;
    Object argument = this.argument;
    switch (selector) {
      case 0:
        final TaskQueue queue = (TaskQueue)wrapped;
        final Runnable runnable = (Runnable)argument;
        // getClass() makes a null queue throw NullPointerException before the runnable runs, so
        // the finally block is never entered with a null queue.
        queue.getClass();
        // The finally block calls runNext even when the runnable throws, so the queue keeps
        // advancing; the exception still propagates out of run().
        try {
          runnable.run();
        }
        finally {
          queue.runNext();
        }
        break;
      case 1:
        ((androidx.activity.result.i_2)wrapped).y((Typeface)argument);
        break;
      case 2:
        final SplashViewProvider provider = (SplashViewProvider)wrapped;
        final SplashExitListener listener = (SplashExitListener)argument;
        // Both checks throw on null, naming the parameter, before any view work happens.
        RuntimeUtils.checkParameterNotNull(provider, "$splashScreenViewProvider");
        RuntimeUtils.checkParameterNotNull(listener, "$finalListener");
        // The view is raised before the listener is called, so the listener receives a provider
        // whose view is already on top.
        provider.impl.getView().bringToFront();
        listener.onSplashScreenExit(provider);
        break;
      case 3:
        JobInfoSchedulerService.a((JobInfoSchedulerService)wrapped, (JobParameters)argument);
        break;
      case 4:
        ((io.sentry.l_2)wrapped).e((io.sentry.U_2)argument);
        break;
      case 5:
        final io.sentry.B_2 shutdownSource = (io.sentry.B_2)wrapped;
        ((io.sentry.Q_2)argument).h(shutdownSource.a.getShutdownTimeoutMillis());
        break;
      case 6:
        ((io.sentry.I_2)wrapped).f(((SentryOptions)argument).getFlushTimeoutMillis());
        break;
      case 7:
        final ShutdownHookIntegration shutdownHook = (ShutdownHookIntegration)wrapped;
        final SentryOptions hookOptions = (SentryOptions)argument;
        // The hook is registered first; if addShutdownHook throws, neither the debug log nor the
        // registerIntegration call runs.
        final Thread hookThread = shutdownHook.d;
        shutdownHook.c.addShutdownHook(hookThread);
        hookOptions.getLogger().log(SentryLevel.DEBUG, "ShutdownHookIntegration installed.");
        RuntimeUtils.registerIntegration("ShutdownHook");
        break;
      case 8:
        final SpotlightIntegration spotlight = (SpotlightIntegration)wrapped;
        final SentryEnvelope envelope = (SentryEnvelope)argument;
        try {
          final SentryOptions spotlightOptions = spotlight.c;
          // A null options field becomes an IllegalArgumentException, which the outer catch logs
          // as a connection error instead of letting it escape run().
          if (spotlightOptions == null) {
            throw new IllegalArgumentException("SentryOptions are required to send envelopes.");
          }
          // The configured connection URL is used when non-null; otherwise the static flag g_2.a
          // picks one of two fixed stream URLs.
          final HttpURLConnection connection = SpotlightIntegration.d(spotlightOptions.getSpotlightConnectionUrl() != null
              ? spotlight.c.getSpotlightConnectionUrl()
              : io.sentry.util.g_2.a ? "http://10.0.2.2:8969/stream"
              : "http://localhost:8969/stream");
          // The envelope is serialized through a GZIP stream layered over the connection's output
          // stream; try-with-resources closes the GZIP stream first, which writes its trailer
          // before the underlying stream closes.
          try (OutputStream outputStream = connection.getOutputStream();
               OutputStream stream = new GZIPOutputStream(outputStream)) {
            spotlight.c.getSerializer().serialize(envelope, stream);
          }
          catch (Throwable t) {
            // Serialization errors are logged here and do not stop the finally block from running.
            spotlight.d.log(SentryLevel.ERROR,
                "An exception occurred while submitting the envelope to the Sentry server.", t);
          }
          finally {
            // The response code is read and the connection released whether or not serialization
            // succeeded; an IOException from getResponseCode goes to the outer catch.
            final int responseCode = connection.getResponseCode();
            spotlight.d.log(SentryLevel.DEBUG, "Envelope sent to spotlight: %d", responseCode);
            SpotlightIntegration.a(connection);
          }
        }
        catch (Exception ex) {
          spotlight.d.log(SentryLevel.ERROR, "An exception occurred while creating the connection to spotlight.", ex);
        }
        break;
      case 9:
        final io.sentry.android.core.a_2 owner = (io.sentry.android.core.a_2)wrapped;
        final io.sentry.transport.g_2 source = (io.sentry.transport.g_2)argument;
        owner.j = source.f();
        owner.k.set(false);
        break;
      case 10:
        ((AppLifecycleIntegration)wrapped).a((io.sentry.I_2)argument);
        break;
      case 11:
        final io.sentry.android.core.Z_2 callbacks = (io.sentry.android.core.Z_2)wrapped;
        final AtomicBoolean atomicBoolean = (AtomicBoolean)argument;
        // Only the first run holding a given AtomicBoolean does the cleanup; later runs sharing it
        // see true and do nothing.
        if (atomicBoolean.compareAndSet(false, true)) {
          final SentryPerformanceProvider performanceProvider = callbacks.f;
          // Locking the provider keeps this cleanup from interleaving with other code synchronized
          // on the same provider.
          synchronized (performanceProvider) {
            final io.sentry.android.core.performance.e_2 metrics = io.sentry.android.core.performance.e_2.c();
            metrics.f.d();
            metrics.e.d();
            final Application application = performanceProvider.d;
            // Unregistering needs both the stored application and the registered callbacks; if
            // either is null, the two metrics calls above have still run.
            if (application != null) {
              final io.sentry.android.core.Z_2 registered = performanceProvider.e;
              if (registered != null) {
                application.unregisterActivityLifecycleCallbacks(registered);
              }
            }
          }
        }
        break;
      case 12:
        final TempSensorBreadcrumbsIntegration sensorIntegration = (TempSensorBreadcrumbsIntegration)wrapped;
        final SentryOptions sensorOptions = (SentryOptions)argument;
        // g is tested under the lock on h, so a(options) runs only while g is false at the moment
        // the lock is held.
        synchronized (sensorIntegration.h) {
          if (!sensorIntegration.g) {
            sensorIntegration.a(sensorOptions);
          }
        }
        break;
      case 13:
        final io.sentry.android.core.internal.util.l_2 collector = (io.sentry.android.core.internal.util.l_2)wrapped;
        final ILogger logger = (ILogger)argument;
        try {
          // Choreographer.getInstance() needs a thread with a Looper and throws otherwise; the
          // failure is logged and l keeps its previous value.
          collector.l = Choreographer.getInstance();
        }
        catch (Throwable t) {
          logger.log(SentryLevel.ERROR, "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.", t);
        }
        break;
      case 14:
        io.sentry.android.ndk.b_2.g((io.sentry.android.ndk.b_2)wrapped, (io.sentry.e_2)argument);
        break;
      case 15:
        ((io.sentry.cache.f_2)wrapped).i((io.sentry.protocol.c_2)argument, "contexts.json");
        break;
      case 16:
        ((io.sentry.cache.f_2)wrapped).i((Collection<?>)argument, "breadcrumbs.json");
        break;
      case 17:
        ((io.sentry.cache.f_2)wrapped).i((io.sentry.protocol.t_2)argument, "replay.json");
        break;
      case 18:
        final io.sentry.cache.f_2 observer = (io.sentry.cache.f_2)wrapped;
        final String value = (String)argument;
        // A null string is never passed to i; instead a_2.a gets the target's field a, the
        // ".scope-cache" name and the same file name.
        if (value == null) {
          io.sentry.cache.a_2.a(observer.a, ".scope-cache", "transaction.json");
        }
        else {
          observer.i(value, "transaction.json");
        }
        break;
      // Any id outside 0 to 18, negative ones included, lands here.
      default:
        final io.sentry.cache.f_2 serializingObserver = (io.sentry.cache.f_2)wrapped;
        final Runnable task = (Runnable)argument;
        // Null-checks the target before the task runs, so a null target fails at once rather than
        // inside the catch.
        serializingObserver.getClass();
        try {
          task.run();
        } catch (final Throwable t) {
          // Unlike case 0, a failure from the task is logged at ERROR and not rethrown.
          serializingObserver.a.getLogger().log(SentryLevel.ERROR, "Serialization task failed", t);
        }
        break;
    }
  }

  /**
   * Parameters come in the order target, argument, id, which differs from the field order; nothing
   * ties the id to the object types.
   */
  public DeferredTask(final Object wrapped, final Object argument, final int id) {
    this.id = id;
    this.wrapped = wrapped;
    this.argument = argument;
  }
}
