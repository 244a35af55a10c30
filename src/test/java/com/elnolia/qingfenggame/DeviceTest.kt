/*
 * Checks the device facts the app answers on the thunder_accelerator channel, along with the
 * accelerator SDK's paths and its call that launches a game. Each test starts the app through
 * Dart.launch, which clears the SDK's context and the OAID as a new process would. Traffic counts
 * come from Phone.TrafficCounters, which is installed as a shadow by @Config, and installed apps
 * come from Dart.installApp. Tests that touch the SDK directly call init first, because the SDK
 * refuses calls made before init.
 */
package com.elnolia.qingfenggame

import com.evmeria.sdk.LSAccelerator
import com.github.gzuliyujiang.oaid.DeviceID
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.InitRequiredException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Phone.TrafficCounters::class])
class DeviceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Launches a fresh app on every use, so the two calls in one test run in two launches.
     * TrafficCounters.rx and tx are companion fields that launch does not reset, so values set
     * before the call still hold.
     */
    private fun accelerator(method: String) = Dart.launch().second.call("thunder_accelerator", method).value

    @Test
    fun getOaidReadsThePhonesIdentifier() {
        val dart = Dart.launch().second
        dart.call("thunder_accelerator", "init")
        // Dart.launch sets DeviceID.phoneOaid to null, and with no identifier the reply is an
        // empty string, not null.
        assertEquals("", dart.call("thunder_accelerator", "getOaid").value)
        DeviceID.phoneOaid = "7f3c1e2a-oaid"
        assertEquals("7f3c1e2a-oaid", dart.call("thunder_accelerator", "getOaid").value)
    }

    @Test
    fun getTrafficBytesAddsTheAppsCounters() {
        Phone.TrafficCounters.rx = 1000
        Phone.TrafficCounters.tx = 500
        // With 1000 bytes received and 500 sent, the app reports 1500. Once either counter reports
        // -1 (not counted), the answer is 0, not 999.
        assertEquals(1500L, accelerator("getTrafficBytes"))
        Phone.TrafficCounters.tx = -1
        assertEquals(0L, accelerator("getTrafficBytes"))
    }

    @Test
    fun getChannelIsTheManifestsChannel() {
        assertEquals("official", accelerator("getChannel"))
    }

    @Test
    fun getInstalledAppsListsLauncherApps() {
        // installApp also adds a MAIN/LAUNCHER intent filter, and the test expects launcher apps
        // to be listed with their labels.
        Dart.installApp("com.tencent.ig", "PUBG MOBILE")
        Dart.installApp("com.miHoYo.GenshinImpact", "原神")
        val apps = accelerator("getInstalledApps") as List<*>
        assertTrue(apps.contains(mapOf("packageName" to "com.tencent.ig", "appName" to "PUBG MOBILE")))
        assertTrue(apps.contains(mapOf("packageName" to "com.miHoYo.GenshinImpact", "appName" to "原神")))
    }

    @Test
    fun openGameWithPackageNameLaunchesIt() {
        Dart.installApp("com.tencent.ig")
        Dart.launch().second.call("thunder_accelerator", "init")
        // The package is installed before launch and init, and the start of its launcher activity
        // is recorded on the application, not performed.
        assertTrue(LSAccelerator.openGameWithPackageName("com.tencent.ig"))
        assertEquals("com.tencent.ig", shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun pathsAfterInit() {
        Dart.launch().second.call("thunder_accelerator", "init")
        assertTrue(File(LSAccelerator.getEngineFilePath()).isDirectory)
        // The engine log sits directly in the external cache dir, while the SDK log path only has
        // to contain appLogs/acclog.
        assertEquals(app.externalCacheDir!!.absolutePath + "/nnEngine.log", LSAccelerator.getLogFile())
        assertTrue(LSAccelerator.getSDKLogFilePath().contains("/appLogs/acclog"))
        assertEquals(app, LSAccelerator.getContext())
    }

    @Test
    fun callsBeforeInitAreRefused() {
        Dart.launch()
        // MainActivity exists after launch, but without init even a plain state query or
        // getContext throws.
        assertThrows(InitRequiredException::class.java) { LSAccelerator.isAccelerating() }
        assertThrows(InitRequiredException::class.java) { LSAccelerator.getContext() }
    }
}
