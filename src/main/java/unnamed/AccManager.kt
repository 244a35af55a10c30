/*
 * Drives the start of acceleration. startAcc loads the game whitelist and rule in parallel on IO,
 * and only when the rule carries a config does it store the game and ask for VPN permission.
 * reqVpnPermission either calls startAccService at once or opens ReqAccActivity. startAccService
 * checks that rule and game are set, may first require overlay permission, then launchAcc starts
 * AccService and saves the game as JSON. rule, game and areaId are state shared across calls in
 * this singleton, and every failed step is reported through AccBroadcastSender.notifyStartFailure.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.R
import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.RuleBean
import com.evmeria.sdk.service.AccService
import com.evmeria.sdk.service.ReqAccActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object AccManager {
    /**
     * Set true when startAcc's coroutine begins and reset once both loads finish, before the
     * config is checked.
     */
    var accRunning: Boolean = false
    private var rule: RuleBean? = null
    /**
     * Assigned only by startAcc after a non-empty config is found; read by launchAcc and
     * startAccService.
     */
    private var game: Game? = null
    /**
     * Nothing in this object assigns it; getCachedAreaId prefers it over the saved last game.
     */
    var areaId: String? = null

    private fun launchAcc() {
        AppLog.info("AccManager", "开始加速 启动vpn前 [${game?.name}] gameID:${game?.gameBaseId} areaID:${game?.gameAreaID}")
        // Each missing field falls back to an empty string or 0, so only dnsList can reach
        // AccService.start as null.
        MainScope().launch {
            AccService.start(
                context = LSAccelerator.context,
                gamePackageName = game?.packages ?: "",
                otherAppPackageName = game?.extraPackNames ?: "",
                gameName = game?.name ?: "",
                config = rule?.config?.configJson ?: "",
                dnsList = rule?.config?.dnsServers,
                isFakeSpeed = rule?.config?.isFakeSpeed ?: 0,
                notifyData = LSAccelerator.notification
            )
            // 保存上次加速游戏信息
            withContext(Dispatchers.IO) {
                // The saved JSON includes the gameAreaID that startAcc wrote, which is what
                // getCachedAreaId reads back later.
                SPUtils.getInstance().put(PrefKeys.LAST_ACC_GAME_KEY, Gson().toJson(game))
            }
        }
    }

    fun getCachedAreaId(): String {
        // For example, an areaId of "3" returns "3"; null or "" falls through to the stored game.
        if (areaId.isNullOrEmpty() == false) {
            return areaId!!
        }
        // A missing key or bad JSON yields "" instead of throwing.
        return try {
            val json = SPUtils.getInstance().getString(PrefKeys.LAST_ACC_GAME_KEY, "")
            val lastGame = if (json.isNotEmpty()) {
                Gson().fromJson(json, Game::class.java)
            } else {
                null
            }
            lastGame?.gameAreaID ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun startAccService(context: Activity) {
        AppLog.info("AccManager", "startAccService")
        // Both fields must have been filled by startAcc; otherwise the failure is broadcast and
        // ReqAccActivity is closed so it does not stay open.
        if (rule == null || game == null) {
            AppLog.error("AccManager", "startAccService() sendAccStartFailure  rule != null && game != null")
            AccBroadcastSender.notifyStartFailure(
                LSAccelerator.context,
                LSAccelerator.context.getString(R.string.evmeria_data_recycled)
            )
            if (context is ReqAccActivity) {
                context.finish()
            }
            return
        }

        // Without overlay permission the method shows a dialog and returns, and acceleration
        // continues only from onGranted.
        if (isXiaomi14OrLater()) {
            if (!PermissionUtils.isGrantedDrawOverlays()) {
                AlertDialog.Builder(context)
                    .setTitle("关于MIUI14加速")
                    .setMessage("请在【权限管理】--【显示在其他应用上层】中找到本应用并开启权限，即可正常使用游戏加速器")
                    .setPositiveButton("去设置") { dialogInterface, i ->
                        PermissionUtils.requestDrawOverlays(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                launchAcc()
                            }

                            override fun onDenied() {
                                AccBroadcastSender.notifyStartFailure(
                                    LSAccelerator.context,
                                    LSAccelerator.context.getString(R.string.evmeria_proxy_permission_title)
                                )
                            }
                        })
                    }
                    .setOnDismissListener {
                        // Dismissal also happens after the positive button, so the activity
                        // finishes while the overlay request is still pending.
                        if (context is ReqAccActivity) {
                            context.finish()
                        }
                    }
                    .create()
                    .show()
                return
            }
        }

        // launchAcc only schedules a coroutine, so the activity finishes without waiting for the
        // service to start.
        launchAcc()
        if (context is ReqAccActivity) {
            context.finish()
        }
    }

    @Synchronized
    fun startAcc(game: Game, areaId: String, context: Activity) {
        // @Synchronized covers only launching the coroutine, not its body, so overlapping calls
        // can still interleave their writes to rule and game.
        MainScope().launch(Dispatchers.IO) {
            accRunning = true
            // The passed Game is mutated so the area id is carried into the JSON saved by
            // launchAcc.
            game.gameAreaID = areaId
            if (game == null) {
                accRunning = false
                AppLog.info("AccManager", "startAcc() sendAccStartFailure  ${LSAccelerator.context.getString(R.string.evmeria_load_game_failure)}  game == null")
                withContext(Dispatchers.Main) {
                    AccBroadcastSender.notifyStartFailure(
                        LSAccelerator.context,
                        LSAccelerator.context.getString(R.string.evmeria_load_game_failure)
                    )
                }
                return@launch
            }
            AppLog.info("AccManager", "找到游戏 开始获取配置")
            //  加载数据
            awaitAll(async(Dispatchers.IO) {
                val map = mapOf(
                    "gameBaseId" to game.gameBaseId
                )
                val list = ApiClient.createApiService().getGameWhiteList(map).retData
                val format = if (list == null) {
                    ""
                } else {
                    // A null list is cached as an empty string, so the key is written on every
                    // run.
                    list.toJson()
                }
                CacheDiskStaticUtils.put(PrefKeys.ENGINE_WHITE_LIST_KEY, format)
            }, async(Dispatchers.IO) {
                // rule is replaced on every call, even when the config check below later fails.
                rule = GameManager.loadRule(game, areaId)
            })
            AppLog.info("AccManager", "请求完数据 $rule")
            //  申请vpn
            accRunning = false
            val accConfig = rule?.config?.configJson
            if (accConfig.isNullOrEmpty()) {
                AppLog.info("AccManager", "startAcc() sendAccStartFailure  ApiTransform.getAccConfig 失败  ${rule?.err}")
                // rule?.err may itself be null when loadRule returned null.
                AccBroadcastSender.notifyStartFailure(LSAccelerator.context, rule?.err)
            } else {
                AppLog.info("AccManager", "startAcc reqVpnPermission")
                // The game field is set only when a config exists, because startAccService reads
                // game and rule once permission is granted.
                this@AccManager.game = game
                reqVpnPermission(context)
            }
        }
    }

    private fun reqVpnPermission(activity: Activity) {
        AppLog.info("AccManager", "reqVpnPermission")

        MainScope().launch {
            try {
                // VpnService.prepare returns null when this app already holds VPN consent,
                // otherwise an Intent for the system consent screen.
                val intent = VpnService.prepare(LSAccelerator.context)
                if (intent == null) {
                    startAccService(activity)
                } else {
                    //  打开页面申请vpn权限
                    val intent = Intent(LSAccelerator.context, ReqAccActivity::class.java)
                    // NEW_TASK is needed because the activity is started from
                    // LSAccelerator.context rather than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    LSAccelerator.context.startActivity(intent)
                }
            } catch (e: Exception) {
                // Any exception from prepare or startActivity is reported as the not-supported
                // failure.
                AppLog.error("AccManager", "reqVpnPermission() sendAccStartFailure  ${LSAccelerator.context.getString(R.string.evmeria_not_support)}  ${e.message}")
                AccBroadcastSender.notifyStartFailure(
                    LSAccelerator.context,
                    LSAccelerator.context.getString(R.string.evmeria_not_support)
                )
            }
        }
    }

    internal fun setServiceEnabled(enabled: Boolean) {
        AccService.setProxyMode(LSAccelerator.context, enabled)
    }
}
