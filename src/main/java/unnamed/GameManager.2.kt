package unnamed

import com.google.gson.Gson
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.bean.AccNodeAndRuleBean
import com.evmeria.sdk.bean.AccelerateNode
import com.evmeria.sdk.bean.ByPassBean
import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.GameBean
import com.evmeria.sdk.bean.GameDomain
import com.evmeria.sdk.bean.GamePage
import com.evmeria.sdk.bean.GeoNodeBean
import com.evmeria.sdk.bean.NResponse
import com.evmeria.sdk.bean.RuleBean
import com.evmeria.sdk.bean.SPAConfigBean
import com.evmeria.sdk.bean.Status
import com.evmeria.sdk.bean.coverToGame
import com.evmeria.sdk.callback.AccGamesCallback
import com.evmeria.sdk.callback.GameCallback
import com.evmeria.sdk.callback.GamesCallback
import com.evmeria.sdk.callback.MemberInfoCallback
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GameManager {
    private var cachedGames: List<Game>? = null

    fun setGames(list: List<Game>?) {
        cachedGames = list
    }

    fun getGames(): List<Game>? = cachedGames

    fun fetchGameInfo(accountId: String, callback: MemberInfoCallback) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = ApiClient.getService().getMemberInfo(accountId)
                // A success status with null data is reported as ERROR_DATA_EMPTY. Only thrown
                // exceptions map to ERROR_NET.
                if (response.status == Status.SUCCESS && response.retData != null) {
                    callback.onSuccess(response.retData.mapToMemberInfo())
                } else {
                    callback.onFailure(Status.ERROR_DATA_EMPTY)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFailure(Status.ERROR_NET)
            }
        }
    }

    fun fetchAccGames(callback: AccGamesCallback) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val gameBeans = loadGameBeans()
                callback.onSuccess(gameBeans)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFailure()
            }
        }
    }


    /**
     * 全部游戏
     */
    suspend fun loadGames(): ArrayList<Game> = withContext(Dispatchers.IO) {

        // Page numbers are 1-based and each request asks for up to 500 records.
        var index = 1
        val size = 500

        val pageList = arrayListOf<Game>()

        try {
            var response = loadGamePage(index, size)

            // The direct source is tried only for the first page. If both fail, an empty list is
            // returned.
            if (response.status !== Status.SUCCESS) {
                response = loadGamePageDirect(index, size)
                if (response.status !== Status.SUCCESS) {
                    return@withContext pageList
                }
            }

            val page: GamePage = response.retData

            page.records?.let {
                for (item in it) {
                    val bean = item.coverToGame()
                    bean.thumb = AccConfig.getImgUrl(bean.thumb)
                    pageList.add(bean)
                }
            }

            val pages = page.pages

            var i = index
            // Pages after the first use only the primary source; a page that fails is skipped, so
            // the result can have gaps. With pages = 3 the loop requests pages 2 and 3.
            while (i < pages) {
                val result = loadGamePage(i + 1, size)
                if (result.status === Status.SUCCESS) {
                    result.retData.records?.let {
                        for (item in it) {
                            val bean = item.coverToGame()
                            bean.thumb = AccConfig.getImgUrl(bean.thumb)
                            pageList.add(bean)
                        }
                    }
                }
                i++
            }
        } catch (e: Exception) {
            // Exceptions are swallowed, so a failure part-way returns the games collected so far
            // rather than an error.
            e.printStackTrace()
        }

        return@withContext pageList
    }

    private suspend fun loadGamePage(page: Int, size: Int): NResponse<GamePage> =
        withContext(Dispatchers.IO) {
            ApiClient.getService().getGamePage(page, size, 1)
        }

    /**
     * Unlike loadGames, there is no direct-source fallback and exceptions propagate, so
     * fetchAccGames reports them through onFailure.
     */
    private suspend fun loadGameBeans(): ArrayList<GameBean> = withContext(Dispatchers.IO) {

        var index = 1
        val size = 500

        val pageList = arrayListOf<GameBean>()

        var response = loadGamePage(index, size)

        if (response.status === Status.SUCCESS) {
            val page: GamePage = response.retData

            page.records?.let {
                pageList.addAll(it)
            }

            val pages = page.pages

            var i = index
            // Same paging as loadGames: failed later pages are skipped without error.
            while (i < pages) {
                val result = loadGamePage(i + 1, size)
                if (result.status === Status.SUCCESS) {
                    result.retData.records?.let {
                        pageList.addAll(it)
                    }
                }
                i++
            }
        }
        return@withContext pageList
    }

    private suspend fun loadGamePageDirect(page: Int, size: Int): NResponse<GamePage> =
        withContext(Dispatchers.IO) {
            ApiClient.getService().getGamePage(page, size, 2)
        }

    fun fetchGame(gameBaseId: String, callback: GameCallback?) {
        MainScope().launch {
            try {
                withContext(Dispatchers.IO) {
                    val response = ApiClient.getService().getGameDetail(gameBaseId)
                    // Every callback is switched back to the main thread before it is invoked.
                    if (response.status !== Status.SUCCESS) {
                        withContext(Dispatchers.Main) {
                            callback?.onFailure()
                        }
                        return@withContext
                    }
                    if (GameManager.getGames() == null) {
                        loadGames()
                    }
                    if (response.retData != null) {
                        withContext(Dispatchers.Main) {
                            callback?.onSuccess(response.retData.coverToGame())
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback?.onFailure()
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    callback?.onFailure()
                }
            }
        }
    }

    fun fetchGames(gamesCallback: GamesCallback) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val games = loadGames()

                gamesCallback.onSuccess(games)
            } catch (e: Exception) {
                e.printStackTrace()
                gamesCallback.onFailure()
            }
        }
    }

    fun searchGames(keyword: String, gamesCallback: GamesCallback) {
        GlobalScope.launch(Dispatchers.IO) {

            // The cached list is used when present. Otherwise the games are fetched.
            val games = cachedGames
            ?: loadGames()

            val filterGames = arrayListOf<Game>()


            try {

                if (keyword != null) {

                    if (!games.isNullOrEmpty()) {
                        for (game in games) {
                            // A game matches when any of name, developer or publishers contains
                            // the keyword. No match yields an empty list through onSuccess, not
                            // onFailure.
                            if (stringContains(game.gameName, keyword) || stringContains(
                                    game.developer,
                                    keyword
                                ) || stringContains(game.publishers, keyword)
                            ) {
                                filterGames.add(game)
                            }
                        }
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                gamesCallback.onSuccess(filterGames)
            }
        } ?: gamesCallback.onFailure()
    }

    suspend fun loadRule(game: Game?, gameId: String?): RuleBean =
        withContext(Dispatchers.IO) {

            var rule: RuleBean? = null

            val tempRule = ApiClient.getService().getRule(gameId)

            // A failed request falls back to a default RuleBean.
            if (tempRule.status !== Status.SUCCESS) {
                rule = RuleBean()
            } else {
                tempRule.retData?.let {
                    rule = it
                }
            }

            // The port default and the attachment to the game happen only when a game is given. A
            // null or empty port becomes "443".
            game?.let {
                rule?.port = rule?.port ?: "443"
                if (rule?.port?.isEmpty() == true) rule?.port = "443"
                it.rule = rule
            }

            return@withContext rule!!
        }

    private suspend fun countNodes(list: List<AccelerateNode>): Int {
        var count = 0
        withContext(Dispatchers.IO) {
            count = list.size
        }
        return count
    }

    private suspend fun verifyNode(node: AccelerateNode) {
        try {
            withContext(Dispatchers.IO) {
                requireNotNull(node.speedSign)
            }
        } catch (e: Exception) {
            // A missing speedSign is logged, not rethrown, so callers continue.
            LogUtil.e(e.message ?: "")
        }
    }

    private fun mergeConfig(
        game: Game,
        node: AccelerateNode,
        nodes: List<AccelerateNode>,
        byPass: List<AccNodeAndRuleBean.ByPass>,
        dns: List<AccNodeAndRuleBean.Dns>,
        udp: Int?,
        geoNodes: Map<String, GeoNodeBean>?,
        region: String,
        spaConfig: SPAConfigBean,
        domains: List<GameDomain>?,
        geoCode: String,
        mode: Int
    ): ProxyConfig {
        // A LinkedHashMap keeps the keys in play, data, cdn order.
        val bandwidthMap = LinkedHashMap<String, Long>()
        // bandwidth is "play/data/cdn" in kb
        val bandwidthParts = node.bandwidth?.split("/")
        // Only exactly three parts are used. "100/200/300" gives play_kb=100, data_kb=200,
        // cdn_kb=300. A non-numeric part becomes 0, and any other shape sets all three to 0.
        if (bandwidthParts != null && bandwidthParts.isNotEmpty() && bandwidthParts.size == 3) {
            bandwidthMap["play_kb"] = if (StringUtil.isNumber(bandwidthParts[0])) bandwidthParts[0].toLong() else 0L
            bandwidthMap["data_kb"] = if (StringUtil.isNumber(bandwidthParts[1])) bandwidthParts[1].toLong() else 0L
            bandwidthMap["cdn_kb"] = if (StringUtil.isNumber(bandwidthParts[2])) bandwidthParts[2].toLong() else 0L
        } else {
            bandwidthMap["play_kb"] = 0L
            bandwidthMap["data_kb"] = 0L
            bandwidthMap["cdn_kb"] = 0L
        }

        val serverDns = geoNodes?.get(geoCode)?.serverDns
        // The server DNS list is taken from the node entry for geoCode and split on commas. It is
        // null when absent or empty.
        val serverDnsList = if (!serverDns.isNullOrEmpty()) serverDns.split(",") else null

        // Each entry is "host" or "host=ip1,ip2,..."
        val preResolveHosts = ArrayList<String>()
        val strBuilder = StringBuilder()
        domains?.forEach { domain ->
            strBuilder.clear()
            // Each IP is prefixed with a comma and the first comma is removed afterwards. IPs a
            // and b on host h give "h=a,b".
            for (ip in domain.ipList) {
                strBuilder.append(",")
                strBuilder.append(ip)
            }
            // A domain without IPs is listed as its bare host, or as "" when the host is null.
            val host = if (strBuilder.isEmpty()) {
                domain.host ?: ""
            } else {
                "${domain.host}=" + strBuilder.toString().replaceFirst(",", "")
            }
            preResolveHosts.add(host)
        }
        val pass = ByPassBean.ByPass(listOf("dnsPreResolv"), preResolveHosts)
        // If the file cannot be written, the config gets a null preload path.
        val file = writePreloadFile(Gson().toJson(pass))

        val proxyConfig = ProxyConfig.Builder()
            .sdkId("YOUR_SDK_ID")
            .userId("")
            .userToken("")
            .node(node)
            .nodes(nodes)
            .byPass(byPass)
            .dns(dns)
            .serverDns(serverDnsList)
            .region(region)
            .packages(game.packages ?: "")
            .bandwidth(bandwidthMap)
            .speedSign(node.speedSign)
            .spaConfig(spaConfig)
            .geoCode(geoCode)
            .preloadFile(file?.absolutePath)
            .enabled(udp != null && udp == 1)
            .mode(mode)
            .build()
        LogUtil.i("ApiTransform", "mergeConfig proxyConfig = " + proxyConfig.toJsonString(), true)
        return proxyConfig
    }

    /**
     * Returns null for null or empty content or when writing fails. Otherwise the file holds
     * exactly this content.
     */
    private fun writePreloadFile(content: String?): File? {
        if (content.isNullOrEmpty()) {
            return null
        }
        // Directory preference: external files dir, then external cache, then internal files dir.
        val dir = LSAccelerator.context.getExternalFilesDir(null)?.absolutePath
            ?: LSAccelerator.context.externalCacheDir?.absolutePath
            ?: LSAccelerator.context.filesDir.absolutePath
        val file = File(dir, "preload.txt")
        return try {
            if (!file.exists()) {
                file.createNewFile()
            }
            if (!file.exists()) {
                return null
            }
            // append = false, so each call replaces the previous preload.txt.
            val writer = FileWriter(file, false)
            writer.write(content)
            writer.flush()
            writer.close()
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
