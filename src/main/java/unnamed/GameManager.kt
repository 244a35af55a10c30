/*
 * Holds a game list cache and wraps the game API in coroutine calls: callback-style entry points
 * launch on the main or global scope, and suspend helpers move the requests onto Dispatchers.IO.
 * The catalog is read in pages of 500 records, and only the first page falls back from location 1
 * to location 2. Rule resolution fetches the node-and-rule data, then runs node selection, domain,
 * area-rule and open-event requests in parallel and merges the results through mergeConfig into an
 * AccelerateConfig. Each merge rewrites one shared preload.txt file whose path goes into the
 * config.
 */
package unnamed

import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.R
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
import com.evmeria.sdk.bean.convertToGame
import com.evmeria.sdk.callback.AccGamesCallback
import com.evmeria.sdk.callback.GameCallback
import com.evmeria.sdk.callback.GamesCallback
import com.evmeria.sdk.callback.MemberInfoCallback
import com.google.gson.Gson
import java.io.File
import java.io.FileWriter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GameManager {
    /**
     * Written only through setGames; none of the loaders in this object store their results here,
     * so getGames returns null until a caller sets it.
     */
    private var cachedGames: List<Game>? = null

    fun setGames(list: List<Game>?) {
        cachedGames = list
    }

    fun getGames(): List<Game>? = cachedGames

    /**
     * Launched in GlobalScope on Dispatchers.Main, so both callbacks run on the main thread and
     * the request is not cancelled along with any caller.
     */
    fun fetchGameInfo(accountId: String, callback: MemberInfoCallback) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = ApiClient.createApiService().getMemberInfo(accountId)
                // A success status with null data and a thrown exception both end in onFailure.
                if (response.status == Status.SUCCESS && response.retData != null) {
                    callback.onMemberInfoResult(response.retData)
                } else {
                    callback.onFailure()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFailure()
            }
        }
    }

    /**
     * Exceptions from loadSupportGames are only printed here; this method itself never reports a
     * failure to the callback.
     */
    fun fetchAccGames(callback: AccGamesCallback) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadSupportGames(callback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * 全部游戏
     */
    suspend fun loadGames(): ArrayList<Game> = withContext(Dispatchers.IO) {

        // Requests page 1 first and then pages 2 through page.pages, converting each record with
        // convertToGame and rewriting its iconThumb through AccConfig.getImgUrl.
        var index = 1
        val size = 500

        val pageList = arrayListOf<Game>()

        try {
            var response = loadGamePage(index, size)

            // Only the first page retries with location 2; if that also fails, the empty list is
            // returned.
            if (response.status !== Status.SUCCESS) {
                response = loadGamePageDirect(index, size)
                if (response.status !== Status.SUCCESS) {
                    return@withContext pageList
                }
            }

            // A success status with null retData throws here, and the catch below turns that into
            // an empty result.
            val page: GamePage = response.retData!!

            page.records?.let {
                for (item in it) {
                    val bean = convertToGame(item)
                    bean.iconThumb = AccConfig.getImgUrl(bean.iconThumb)
                    pageList.add(bean)
                }
            }

            val pages = page.pages

            // Example: with pages = 3 the loop runs for i = 1 and 2, so it requests pages 2 and 3;
            // with pages of 1 or less it does not run.
            var i = index
            while (i < pages) {
                val result = loadGamePage(i + 1, size)
                // A later page that fails is skipped without a retry, so the result can have gaps.
                if (result.status === Status.SUCCESS) {
                    result.retData?.records?.let {
                        for (item in it) {
                            val bean = convertToGame(item)
                            bean.iconThumb = AccConfig.getImgUrl(bean.iconThumb)
                            pageList.add(bean)
                        }
                    }
                }
                i++
            }
        } catch (e: Exception) {
            // Any exception ends the paging, and the records gathered so far are still returned.
            e.printStackTrace()
        }

        return@withContext pageList
    }

    /**
     * Uses location 1 and platform 2; the page number and size come from the caller.
     */
    private suspend fun loadGamePage(page: Int, size: Int): NResponse<GamePage> =
        withContext(Dispatchers.IO) {
            ApiClient.createApiService().getGamePage(mapOf("pageNo" to page, "pageSize" to size, "location" to 1, "platform" to 2))
        }

    /**
     * Returns the raw GameBean records without conversion or icon rewriting, and only through
     * location 1.
     */
    internal suspend fun loadGameBeans(): ArrayList<GameBean> = withContext(Dispatchers.IO) {

        var index = 1
        val size = 500

        val pageList = arrayListOf<GameBean>()

        var response = loadGamePage(index, size)

        // There is no fallback and no try here: a failed first page gives an empty list, while a
        // success with null retData or a request exception propagates to the caller.
        if (response.status === Status.SUCCESS) {
            val page: GamePage = response.retData!!

            page.records?.let {
                pageList.addAll(it)
            }

            val pages = page.pages

            var i = index
            while (i < pages) {
                val result = loadGamePage(i + 1, size)
                if (result.status === Status.SUCCESS) {
                    result.retData?.records?.let {
                        pageList.addAll(it)
                    }
                }
                i++
            }
        }
        return@withContext pageList
    }

    /**
     * Same request as loadGamePage, but with location 2.
     */
    private suspend fun loadGamePageDirect(page: Int, size: Int): NResponse<GamePage> =
        withContext(Dispatchers.IO) {
            ApiClient.createApiService().getGamePage(mapOf("pageNo" to page, "pageSize" to size, "location" to 2, "platform" to 2))
        }

    /**
     * Returns at once; the work runs in a new MainScope coroutine. A null callback is allowed, and
     * the requests still run.
     */
    fun fetchGame(gameBaseId: String, callback: GameCallback?) {
        MainScope().launch {
            try {
                withContext(Dispatchers.IO) {
                    val response = ApiClient.createApiService().getGameDetail(gameBaseId)
                    // return@withContext leaves only the IO block, so no later step runs and the
                    // outer try does not report a second failure.
                    if (response.status !== Status.SUCCESS) {
                        withContext(Dispatchers.Main) {
                            callback?.onFailure()
                        }
                        return@withContext
                    }
                    // When getGames() is null, delivery waits for a full paged loadGames run,
                    // whose result is not kept.
                    if (GameManager.getGames() == null) {
                        loadGames()
                    }
                    if (response.retData != null) {
                        withContext(Dispatchers.Main) {
                            callback?.onSuccess(convertToGame(response.retData))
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

    /**
     * loadGames catches its own request errors, so a failed fetch reaches onSuccess as an empty or
     * partial list; onFailure fires only on exceptions outside it.
     */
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

    /**
     * Runs in GlobalScope on Dispatchers.IO, so the search is not tied to the caller's lifetime.
     */
    fun searchGames(keyword: String, gamesCallback: GamesCallback) {
        GlobalScope.launch(Dispatchers.IO) {
            SearchGamesLambda(keyword, gamesCallback)()
        }
    }

    /**
     * The task's async requests run as children of this withContext scope, so loadRule returns
     * only after all of them finish, and a failure in any one fails the whole call.
     */
    suspend fun loadRule(game: Game, gameId: String): RuleBean =
        withContext(Dispatchers.IO) {
            ResolveGameRuleTask(gameId, game).run(this)
        }

    /**
     * Returns list.size; the IO switch has no effect on the result.
     */
    private suspend fun countNodes(list: List<AccelerateNode>): Int {
        var count = 0
        withContext(Dispatchers.IO) {
            count = list.size
        }
        return count
    }

    /**
     * requireNotNull throws when speedSign is null; the exception is caught and its message is
     * logged, so the caller never sees it.
     */
    private suspend fun verifyNode(node: AccelerateNode) {
        try {
            withContext(Dispatchers.IO) {
                requireNotNull(node.speedSign)
            }
        } catch (e: Exception) {
            AppLog.error(e.message ?: "")
        }
    }

    /**
     * Parses the node bandwidth, resolves server DNS for geoCode, writes the pre-resolve host list
     * to disk and builds the config; region becomes the game id and geoCode the area code.
     */
    private fun mergeConfig(
        game: Game,
        node: AccelerateNode,
        nodes: List<AccelerateNode>,
        byPass: List<AccNodeAndRuleBean.ByPass>?,
        dns: List<AccNodeAndRuleBean.Dns>?,
        reportDomain: Int?,
        geoNodes: Map<String, GeoNodeBean>?,
        region: String,
        spaConfig: SPAConfigBean?,
        domains: List<GameDomain>?,
        geoCode: String,
        isFakeSpeed: Int
    ): AccelerateConfig {
        val bandwidthMap = LinkedHashMap<String, Long>()
        // bandwidth is "play/data/cdn" in kb
        val bandwidthParts = node.bandwidth?.split("/")
        // Example: "100/200/abc" gives play_kb 100, data_kb 200 and cdn_kb 0, while "100/200" has
        // two parts and sets all three to 0.
        if (bandwidthParts != null && bandwidthParts.isNotEmpty() && bandwidthParts.size == 3) {
            bandwidthMap["play_kb"] = if (bandwidthParts[0].isNumeric()) bandwidthParts[0].toLong() else 0L
            bandwidthMap["data_kb"] = if (bandwidthParts[1].isNumeric()) bandwidthParts[1].toLong() else 0L
            bandwidthMap["cdn_kb"] = if (bandwidthParts[2].isNumeric()) bandwidthParts[2].toLong() else 0L
        } else {
            bandwidthMap["play_kb"] = 0L
            bandwidthMap["data_kb"] = 0L
            bandwidthMap["cdn_kb"] = 0L
        }

        // Example: serverDns "a,b" becomes ["a", "b"]; a missing geo entry or an empty string
        // yields null.
        val serverDns = geoNodes?.get(geoCode)?.serverDns
        val serverDnsList = if (!serverDns.isNullOrEmpty()) serverDns.split(",") else null

        // Each entry is "host" or "host=ip1,ip2,..."
        val preResolveHosts = ArrayList<String>()
        val strBuilder = StringBuilder()
        // One builder is reused for each domain: ips ip1 and ip2 give ",ip1,ip2", and replaceFirst
        // drops the leading comma; a domain with no ips adds only its host.
        domains?.forEach { domain ->
            strBuilder.clear()
            for (ip in domain.ipList) {
                strBuilder.append(",")
                strBuilder.append(ip)
            }
            val host = if (strBuilder.isEmpty()) {
                domain.host ?: ""
            } else {
                "${domain.host}=" + strBuilder.toString().replaceFirst(",", "")
            }
            preResolveHosts.add(host)
        }
        val pass = ByPassBean.ByPass(listOf("dnsPreResolv"), preResolveHosts)
        // Serialised as a ByPass entry tagged "dnsPreResolv"; if writing fails, the preload path
        // passed on is null.
        val file = writePreloadFile(Gson().toJson(pass))

        // Reporting is enabled only when reportDomain is exactly 1; null or any other value
        // disables it.
        val proxyConfig = AccelerateConfig.Builder()
            .withAppId("YOUR_SDK_ID")
            .withUserId("")
            .withUserToken("")
            .withNode(node)
            .withTagNodes(nodes)
            .withBypassRules(byPass)
            .withDnsServers(dns)
            .withServerDns(serverDnsList)
            .withGameId(region)
            .withPkgName(game.packages ?: "")
            .withSpeedLimits(bandwidthMap)
            .withSpeedSign(node.speedSign)
            .withSpaConfig(spaConfig)
            .withAreaCode(geoCode)
            .withPreloadPath(file?.absolutePath)
            .withReportEnabled(reportDomain != null && reportDomain == 1)
            .withFakeSpeed(isFakeSpeed)
            .build()
        AppLog.info("ApiTransform", "mergeConfig proxyConfig = " + proxyConfig.configJson, true)
        return proxyConfig
    }

    /**
     * Empty or null content writes nothing and returns null; I/O errors also return null.
     */
    private fun writePreloadFile(content: String?): File? {
        if (content.isNullOrEmpty()) {
            return null
        }
        // Tries the external files dir first, then the external cache dir, and finally the
        // internal filesDir.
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
            // Opened with append set to false, so each call replaces the previous preload.txt.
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


    /**
     * 后台线程回调任务
     * 在IO线程中执行
     *
     * @param gameId   游戏特定标识符
     * @param callback 游戏回调接口，用于处理游戏相关的回调事件
     */
    class BackgroundCallbackTask(
        private val gameId: String,
        private val callback: GameCallback
    ) {
        /**
         * fetchGame only launches its own coroutine, so this returns before the callback fires.
         */
        suspend fun run() {
            withContext(Dispatchers.IO) {
                fetchGame(
                    gameId,
                    callback
                )
            }
        }
    }


    class ResolveGameRuleTask(
        private val gameId: String,
        private val game: Game
    ) {
        /**
         * Returns a RuleBean holding either the merged config or the no-node prompt message, never
         * both; an exception from the first request is not caught here.
         */
        suspend fun run(scope: CoroutineScope): RuleBean {
            val promptMessage = LSAccelerator.context.getString(R.string.evmeria_no_acc_node)
            val requestData: Map<String, Any> = mapOf(
                "gameId" to this.gameId,
                "platform" to 2
            )

            val nodeAndRule: AccNodeAndRuleBean? =
                ApiClient.createApiService().getNodeAndRule(requestData).retData
            if (nodeAndRule == null) return RuleBean(null, promptMessage)
            if (nodeAndRule.speedNodeList.isEmpty()) return RuleBean(null, promptMessage)

            // These four requests run concurrently in the given scope. FastestNodeLambda fills the
            // IntRef, and that value indexes speedNodeList.
            val deferredNode = scope.async<AccelerateNode?> {
                // index of the node to use within the speed node list
                val index = Ref.IntRef().also { FastestNodeLambda(nodeAndRule.speedNodeList, it)(this) }.element
                nodeAndRule.speedNodeList[index]
            }

            val deferredGameDomains = scope.async<List<GameDomain>?> {
                ApiClient.createApiService().getGameDomains(gameId).retData
            }
            val deferredGeoNodes = scope.async<Map<String, GeoNodeBean>?> {
                ApiClient.createApiService().getAreaRules().retData
            }
            // Requests open events "1,3" but keeps only the entry under key "1"; a missing entry
            // gives a null spaConfig.
            val deferredSpaConfig = scope.async<SPAConfigBean?> {
                val spaConfigMap =
                    ApiClient.createApiService().getOpenEvents("1,3").retData
                spaConfigMap?.get("1")
            }

            // The node is awaited first while the other three keep running; its type allows null,
            // but the element read from the list is used as non-null.
            val finalNode = deferredNode.await()!!
            val tagNodeList = nodeAndRule.tagNodeList
            val byPasses = nodeAndRule.byPasses
            val dsList = nodeAndRule.dsList
            val reportDomain = nodeAndRule.isReportDomain
            val geoNodeMap = deferredGeoNodes.await()
            val spaConfig = deferredSpaConfig.await()

            val domainList = deferredGameDomains.await()
            // Takes the abbr of the first area whose gameId equals this task's gameId; if none
            // matches, city stays empty.
            var city = ""
            val areaDTOS = game.areaDTOS
            if (areaDTOS != null) {
                for (dto in areaDTOS) {
                    if (dto.gameId == this.gameId) {
                        city = dto.abbr ?: ""
                        break
                    }
                }
            }
            // gameId is passed as region and city as geoCode, so the area lookup in mergeConfig is
            // keyed by the city abbreviation.
            val proxyConfig = GameManager.mergeConfig(
                game,
                finalNode,
                tagNodeList,
                byPasses,
                dsList,
                reportDomain,
                geoNodeMap,
                gameId,
                spaConfig,
                domainList,
                city,
                nodeAndRule.isFakeSpeed
            )

            return RuleBean(proxyConfig, null)
        }
    }


    /**
     * 加载游戏页面
     */
    class LoadAltGamePageTask(
        private val ref: Ref.ObjectRef<GamePage?>
    ) {
        suspend fun run() {
            // Reads one page of up to 3000 records with location 1 and stores retData whatever the
            // status, so a failed request leaves null in the ref.
            this.ref.element = GameManager.loadGamePage(1, 3000).retData
        }
    }

    /**
     * 加载游戏页面
     */
    class LoadGamePageTask(
        private val ref: Ref.ObjectRef<GamePage?>
    ) {
        suspend fun run() {
            // Same as LoadAltGamePageTask but with location 2, through loadGamePageDirect.
            this.ref.element = GameManager.loadGamePageDirect(1, 3000).retData
        }
    }


    /**
     * 加载游戏列表
     */
    class LoadGamesTask(
        private val ref: Ref.ObjectRef<ArrayList<Game>?>
    ) {
        suspend fun run() {
            // loadGames never returns null, so after run the ref holds a list, possibly empty.
            this.ref.element = GameManager.loadGames()
        }
    }
}
