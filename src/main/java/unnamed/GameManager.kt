package unnamed

import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.R
import com.evmeria.sdk.bean.AccNodeAndRuleBean
import com.evmeria.sdk.bean.AccelerateNode
import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.GameDomain
import com.evmeria.sdk.bean.GamePage
import com.evmeria.sdk.bean.GeoNodeBean
import com.evmeria.sdk.bean.RuleBean
import com.evmeria.sdk.bean.SPAConfigBean
import com.evmeria.sdk.callback.GameCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object GameManager {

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
        suspend fun run() {
            // The fetch runs on the IO dispatcher, and run() suspends until it completes.
            withContext(Dispatchers.IO) {
                GameFetchCoroutine(
                    gameId,
                    callback
                ).run()
            }
        }
    }


    class ResolveGameRuleTask(
        private val gameId: String,
        private val game: Game
    ) {
        suspend fun run(scope: CoroutineScope): RuleBean {
            val promptMessage = LSAccelerator.context.getString(R.string.evmeria_no_acc_node)
            val requestData: Map<String, Any> = mapOf(
                "gameId" to this.gameId,
                "platform" to 2
            )

            val filedResult: AccNodeAndRuleBean? =
                ApiClient.getService().fetchAccNodeAndRule(requestData).retData
            // A missing result or an empty speed node list both yield a rule with no proxy config
            // and the "no accelerate node" prompt, so callers see one failure path.
            if (filedResult == null) return RuleBean(null, promptMessage)
            if (filedResult.speedNodeList.isEmpty()) return RuleBean(null, promptMessage)

            val deferredNode = scope.async<AccelerateNode?> {
                // index of the node to use within the speed node list
                val index = GameManager.countAccelerateNodes(filedResult.speedNodeList)
                filedResult.speedNodeList[index]
            }

            // These three requests run concurrently in the caller's scope alongside the node
            // lookup; a failure in any of them is rethrown at its await below.
            val deferredGameDomains = scope.async<List<GameDomain>?> {
                ApiClient.getService().fetchGameDomains(gameId).retData
            }
            val deferredGeoNodes = scope.async<Map<String, GeoNodeBean>?> {
                ApiClient.getService().fetchGeoNodes().retData
            }
            val deferredSpaConfig = scope.async<SPAConfigBean?> {
                val spaConfigMap =
                    ApiClient.getService().fetchSpaConfigs("1,3").retData
                // Only entry "1" of the configs fetched for "1,3" is used; if it is absent,
                // spaConfig is null.
                spaConfigMap?.get("1")
            }

            val finalNode = deferredNode.await()!!
            val tagNodeList = filedResult.tagNodeList
            val byPasses = filedResult.byPasses
            val dsList = filedResult.dsList
            val reportDomain = filedResult.isReportDomain()
            val geoNodeMap = deferredGeoNodes.await()
            val spaConfig = deferredSpaConfig.await()

            val domainList = deferredGameDomains.await()
            // The city stays empty when no area entry matches this gameId or the match has no
            // abbr; the first match wins.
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
            val proxyConfig = GameManager.buildProxyConfig(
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
                filedResult.isFakeSpeed()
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
            // The result is written into the shared ref, so callers read it only after run()
            // returns.
            this.ref.element = GameManager.loadGamePage(1, 3000)
        }
    }

    /**
     * 加载游戏页面
     */
    class LoadGamePageTask(
        private val ref: Ref.ObjectRef<GamePage?>
    ) {
        suspend fun run() {
            this.ref.element = GameManager.loadGamePageDirect(1, 3000)
        }
    }


    /**
     * 加载游戏列表
     */
    class LoadGamesTask(
        private val ref: Ref.ObjectRef<ArrayList<Game>?>
    ) {
        suspend fun run() {
            this.ref.element = GameManager.loadGames()
        }
    }
}
