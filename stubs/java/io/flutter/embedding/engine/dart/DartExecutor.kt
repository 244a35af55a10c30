/* Stand-in for Flutter's DartExecutor (io.flutter is not served): holds the messenger the channels use. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
