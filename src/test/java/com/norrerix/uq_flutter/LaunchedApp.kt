/*
 * Runs MainActivity through its full setup and exposes its messenger. Tests send channel calls
 * through it as Dart would and read back what the platform sent to Dart.
 */
package com.norrerix.uq_flutter

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** MainActivity launched as the app starts; the Dart side talks to it through its messenger. */
class LaunchedApp {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val messenger = activity.get().flutterEngine.dartExecutor.binaryMessenger

    fun send(channel: String, method: String, args: Any? = null) = messenger.send(channel, method, args)

    /**
     * idleFor runs the main-looper tasks that fall due within ms of simulated time. With 0, only
     * tasks already due run.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The arguments of each call named method that the platform sent to Dart. */
    fun events(method: String): List<Any?> =
        messenger.toDart.filter { it.call.method == method }.map { it.call.arguments }
}
