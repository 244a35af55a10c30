/*
 * Stand-in for the game service's HTTP API (not reachable here): a small server on 127.0.0.1 that
 * answers the ApiService endpoints the jobs call from a data file of games, areas, nodes and rules
 * (stubs/server/games.json), with NResponse bodies: retCode "100" on success, another code and
 * retMsg when the thing asked for is not there. Point the SDK at it with ApiClient.resetBaseUrl(url).
 */
package apistub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Serves the API paths from the data file: start registers one handler under /api/ on a port the
 * system picks, and each request is routed by its path, with parameters read from the URL query or
 * a JSON body. A found value is returned as HTTP 200 with retCode 100 and retData. A lookup that
 * gives null, or an unknown path, is also returned as HTTP 200, with retCode 404 and retMsg.
 */
class GameApiServer(dataFile: File = File("stubs/server/games.json")) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val games = data.getAsJsonArray("games").map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()

    /** The base URL the SDK takes, e.g. http://127.0.0.1:PORT/api/ */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    fun start(): GameApiServer {
        server.createContext("/api/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val result: JsonElement? = when (path) {
            "mobile/game/repo" -> page(body)
            "mobile/game/detail" -> games.firstOrNull { it.str("gameBaseId") == query["gameBaseId"] }
            "mobile/game/local" -> {
                val packages = body.getAsJsonArray("packages")?.map { it.asString }.orEmpty()
                games.filter { it.str("packName") in packages }.toJsonArray()
            }
            "mobile/game/search" -> {
                val name = body.str("name") ?: ""
                games.filter { name.isNotEmpty() && it.str("name")!!.contains(name, ignoreCase = true) }.toJsonArray()
            }
            "gamemaster/nodeInfo/nodePass" -> data.getAsJsonObject("areas").get(body.str("gameId") ?: "")
            "gamemaster/white/gameWhite" -> games.firstOrNull { it.str("gameBaseId") == body.str("gameBaseId") }?.get("whiteList")
            "gamemaster/nodeInfo/areaRule" -> data.get("geoNodes")
            "user/event/open" -> {
                val types = query["eventTypeArr"].orEmpty().split(",")
                JsonObject().also { out -> data.getAsJsonObject("events").entrySet().filter { it.key in types }.forEach { out.add(it.key, it.value) } }
            }
            "gamemaster/nodeInfo/domains" -> data.getAsJsonObject("areas").getAsJsonObject(query["gameId"] ?: "")?.get("domains")
            else -> null
        }
        val response = JsonObject()
        if (result == null) {
            response.addProperty("retCode", "404")
            response.addProperty("retMsg", "not found: $path")
            response.addProperty("success", false)
        } else {
            response.addProperty("retCode", "100")
            response.addProperty("retMsg", "success")
            response.add("retData", result)
            response.addProperty("success", true)
        }
        val bytes = gson.toJson(response).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Games of the asked location, pageNo (from 1) of pageSize, with the page count. */
    private fun page(body: JsonObject): JsonObject {
        val location = body.str("location")
        val list = games.filter { location == null || it.str("location") == location }
        val size = body.get("pageSize")?.asInt?.coerceAtLeast(1) ?: 20
        val pageNo = body.get("pageNo")?.asInt?.coerceAtLeast(1) ?: 1
        val pages = (list.size + size - 1) / size
        val records = list.drop((pageNo - 1) * size).take(size).toJsonArray()
        return JsonObject().apply {
            addProperty("current", pageNo)
            addProperty("pages", pages)
            add("records", records)
        }
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun List<JsonObject>.toJsonArray() = JsonArray().also { array -> forEach { array.add(it) } }
}
