/* Stand-in for the Flutter engine (io.flutter is not served): no Dart VM, only its executor's messenger. */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
