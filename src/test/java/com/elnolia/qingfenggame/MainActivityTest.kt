/*
 * Checks that MainActivity starts and answers on both channels: init succeeds with null, and an
 * unknown method on thunder_accelerator or on tianyi_login answers notImplemented, not an error.
 */
package com.elnolia.qingfenggame

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndInitAnswersNull() {
        val (_, dart) = Dart.launch()
        val reply = dart.call("thunder_accelerator", "init")
        assertTrue(reply.done)
        assertNull(reply.errorCode)
        assertNull(reply.value)
        assertTrue(dart.call("thunder_accelerator", "noSuchMethod").notImplemented)
        assertEquals(true, dart.call("tianyi_login", "noSuchMethod").notImplemented)
    }
}
