/*
 * Hosts the Flutter app and, after the default engine setup, passes the engine to
 * ScoreWidget.register.
 */
package com.veldador.da1z_scores

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ScoreWidget.register(this, flutterEngine)
    }
}
