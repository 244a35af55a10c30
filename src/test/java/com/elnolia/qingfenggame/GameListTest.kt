/*
 * Runs the game-list calls against a local GameApiServer. Each test starts its own server when the
 * class is built, stops it afterwards, launches the app, runs init and then points ApiClient at
 * the server's url. Replies on the channel come back as maps keyed by gameBaseId. Direct SDK calls
 * answer through callbacks, which Found collects and Dart.waitFor awaits while running the main
 * looper. The file also covers how the response status follows the answer and convertToGame's
 * defaults.
 */
package com.elnolia.qingfenggame

import apistub.GameApiServer
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.GameBean
import com.evmeria.sdk.bean.Status
import com.evmeria.sdk.bean.convertToGame
import com.evmeria.sdk.callback.GameCallback
import com.evmeria.sdk.callback.GamesCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ApiClient

@RunWith(RobolectricTestRunner::class)
class GameListTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started server.
     */
    private val server = GameApiServer().start()

    @After
    fun stopServer() = server.stop()

    private fun launch(): Dart {
        val dart = Dart.launch().second
        assertTrue(dart.call("thunder_accelerator", "init").done)
        // Set after init, so every call that follows goes to this test's server.
        ApiClient.resetBaseUrl(server.url)
        return dart
    }

    /**
     * Collects the gameBaseId of each map in a list reply, keeping the server's order.
     */
    private fun ids(games: Any?) = (games as List<*>).map { (it as Map<*, *>)["gameBaseId"] }

    @Test
    fun getGameDataInfoHasOnlineAndInstalledGames() {
        Dart.installApp("com.tencent.ig")
        val reply = launch().call("thunder_accelerator", "getGameDataInfo").value as Map<*, *>
        // The online games keep the order the server sends. Only com.tencent.ig is installed, so
        // its game 1003 is the only local one.
        assertEquals(listOf("1003", "1004", "1001", "1002"), ids(reply["onlineGames"]))
        val local = reply["localGames"] as List<*>
        assertEquals(listOf("1003"), ids(local))
        val areas = (local[0] as Map<*, *>)["areaDTOS"] as List<*>
        // A local game keeps its area entries, each with its own gameId.
        assertEquals(listOf("100301", "100302"), areas.map { (it as Map<*, *>)["gameId"] })
    }

    @Test
    fun getRecommendGamesReturnsTheWholeList() {
        val games = launch().call("thunder_accelerator", "getRecommendGames").value as List<*>
        assertEquals(listOf("1001", "1002"), ids(games))
        // a relative thumbnail is made absolute on the service's domain, an empty one stays
        assertEquals("https://service.example/img/sgame_t.png", (games[0] as Map<*, *>)["iconThumb"])
        assertEquals("", (games[1] as Map<*, *>)["iconThumb"])
    }

    /**
     * Serves both callback types. Any outcome sets done, and an empty search result counts as
     * well, since done only needs games to be non-null.
     */
    private class Found : GameCallback, GamesCallback {
        var game: Game? = null
        var games: List<Game>? = null
        var failed = false
        override fun onSuccess(game: Game) { this.game = game }
        override fun onSuccess(games: ArrayList<Game>) { this.games = games }
        override fun onFailure() { failed = true }
        val done get() = failed || game != null || games != null
    }

    @Test
    fun getGameDetailFindsAKnownGameOnly() {
        val dart = launch()
        val known = Found().also { LSAccelerator.getGameDetail("1004", it) }
        val unknown = Found().also { LSAccelerator.getGameDetail("9999", it) }
        // Both requests are waited on in one loop, which runs the main looper until both have
        // answered.
        dart.waitFor { known.done && unknown.done }
        assertEquals("原神", known.game!!.name)
        assertEquals("com.miHoYo.GenshinImpact", known.game!!.packages)
        // An unknown id ends in onFailure, not in a success with no game.
        assertTrue(unknown.failed)
    }

    @Test
    fun searchGamesMatchesNames() {
        val dart = launch()
        val match = Found().also { LSAccelerator.searchGames("pubg", it) }
        val none = Found().also { LSAccelerator.searchGames("不存在", it) }
        dart.waitFor { match.done && none.done }
        assertEquals(listOf("1003"), match.games!!.map { it.gameBaseId })
        // A search with no match succeeds with an empty list, not a failure.
        assertEquals(emptyList<Game>(), none.games)
    }

    @Test
    fun responseStatusFollowsRetCodeAndFailedCalls() {
        launch()
        val api = ApiClient.createApiService()
        assertEquals(Status.SUCCESS, api.getGameDetail("1001").status)
        val missing = api.getGameDetail("9999")
        assertEquals(Status.ERROR, missing.status)
        // The message names the path that was not found.
        assertEquals("not found: mobile/game/detail", missing.retMsg)
        // The server stops mid-test; stopServer stops it again after the test.
        server.stop()
        // the header interceptor turns a failed connection into a 408 answer
        val failed = api.getGameDetail("1001")
        assertEquals(Status.ERROR, failed.status)
        // The message starts with code=408, and no data is attached.
        assertTrue(failed.retMsg!!.startsWith("code=408"))
        assertNull(failed.retData)
    }

    @Test
    fun convertToGameDefaults() {
        // Package, package url and type are null or absent here. convertToGame turns the missing
        // strings into "", keeps the thumbnail as the icon url and gives type 0 unless a type is
        // passed, as in the last line.
        val bean = GameBean("7", null, null, "无包名", null, 2, null, "thumb.png", null)
        val game = convertToGame(bean)
        assertEquals("", game.packages)
        assertEquals("", game.pkgUrl)
        assertEquals("thumb.png", game.iconUrl)
        assertEquals(0, game.type)
        assertEquals(0, game.installState)
        assertEquals(1, convertToGame(bean, 1).type)
    }
}
