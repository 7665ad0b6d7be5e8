/*
 * Acts as one zero-argument supplier that switches on an integer kind to build or fetch one of six
 * unrelated values from a captured target object. Target and kind are fixed at construction, and
 * invoke casts target to the type that kind expects, so a mismatched pair throws
 * ClassCastException. Kind 4 holds most of the logic: it takes the configured bitrate, narrows it
 * to the codec's supported range where it can, and returns a video MediaFormat.
 */
package app.replay.lambda

import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import androidx.core.splashscreen.R
import androidx.lifecycle.X
import androidx.lifecycle.j_2
import io.sentry.android.replay.capture.g_2
import io.sentry.android.replay.video.d_2
import io.sentry.android.sqlite.c_2
import io.sentry.u1
import io.sentry.z_2
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.jvm.internal.Lambda

/**
 * Zero-argument initializer whose [kind] selects which value is produced from [target].
 */
class SwitchSupplier(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        val kind = this.kind
        val target = this.target
        return when (kind) {
            // Inflates the splash layout with no parent, so the returned ViewGroup is not attached
            // to any view hierarchy.
            0 -> (View.inflate(
                (target as SplashScreenViewHolder).context,
                R.layout.splash_screen_view,
                null
            ) as ViewGroup)

            1 -> j_2.c(target as X)

            2 -> (target as g_2).i

            // A null target yields a new single-threaded scheduler, and a non-null one is returned
            // unchanged.
            3 ->
                (target as ScheduledExecutorService?)
                    ?: Executors.newSingleThreadScheduledExecutor(z_2(4))

            4 -> {
                val encoder = target as d_2
                var bitRate = encoder.b.e
                // The capability lookup is best effort: any failure is logged and the unclamped
                // configured bitrate is kept.
                try {
                    val videoCapabilities = encoder.d.codecInfo
                        .getCapabilitiesForType(encoder.b.f)
                        .videoCapabilities
                    if (!videoCapabilities.bitrateRange.contains(bitRate)) {
                        encoder.a.logger.f(
                            u1.DEBUG,
                            "Encoder doesn't support the provided bitRate: " + bitRate + ", the value will be clamped to the closest one"
                        )
                        // Clamping returns the nearest bound, so a request above the supported
                        // range becomes the range's upper limit.
                        bitRate = videoCapabilities.bitrateRange.clamp(bitRate)
                    }
                } catch (e: Throwable) {
                    encoder.a.logger.n(u1.DEBUG, "Could not retrieve MediaCodec info", e)
                }
                val config = encoder.b
                val mediaFormat: MediaFormat =
                    MediaFormat.createVideoFormat(config.f, config.b, config.c)
                mediaFormat.setInteger("color-format", 2130708361)
                mediaFormat.setInteger("bitrate", bitRate)
                mediaFormat.setFloat("frame-rate", config.d.toFloat())
                mediaFormat.setInteger("i-frame-interval", 6)
                mediaFormat
            }

            else -> (target as c_2).c.count
        }
    }
}
