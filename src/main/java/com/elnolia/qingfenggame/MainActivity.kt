/*
 * Connects the Flutter engine to two native managers. Calls on thunder_accelerator go to
 * ThunderAcceleratorManager, which also receives the thunder_accelerator/events event channel.
 * Calls on tianyi_login go to TianyiLoginManager, which also keeps that channel so it can call
 * into Dart. Both managers are kept in fields so onDestroy can clean them up.
 */
package com.elnolia.qingfenggame

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var thunderAcceleratorManager: ThunderAcceleratorManager? = null
    private var tianyiLoginManager: TianyiLoginManager? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val accelerator = ThunderAcceleratorManager(this)
        thunderAcceleratorManager = accelerator
        MethodChannel(messenger, "thunder_accelerator").setMethodCallHandler { call, result ->
            accelerator.handleMethodCall(call, result)
        }
        accelerator.setupEventChannel(EventChannel(messenger, "thunder_accelerator/events"))

        val login = TianyiLoginManager(this)
        tianyiLoginManager = login
        val loginChannel = MethodChannel(messenger, "tianyi_login")
        // The channel is given to the manager before the handler is set, so it is in place when
        // the first call arrives.
        login.methodChannel = loginChannel
        loginChannel.setMethodCallHandler { call, result -> login.handleMethodCall(call, result) }
    }

    override fun onDestroy() {
        // Null-checked because configureFlutterEngine may not have run; the managers are cleaned
        // up before super.onDestroy.
        thunderAcceleratorManager?.cleanup()
        tianyiLoginManager?.cleanup()
        super.onDestroy()
    }
}
