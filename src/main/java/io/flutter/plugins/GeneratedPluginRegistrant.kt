/*
 * Adds a single TbitbleFlutterPlugin to the engine's plugins when registerWith is called with that
 * engine.
 */
package io.flutter.plugins

import com.norrerix.tbitble_flutter.TbitbleFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins with the engine, as Flutter's tool generates it.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(TbitbleFlutterPlugin())
    }
}
