/*
 * Stand-in for the Flutter engine's FlutterActivity, which no registry here serves. The engine is a
 * host and is not rebuilt: this is a plain Activity, so that MainActivity compiles and starts.
 */
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
