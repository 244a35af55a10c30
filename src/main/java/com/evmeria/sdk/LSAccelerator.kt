/*
 * Acts as the SDK's single public entry point: init stores the application context, prepares log
 * and data files and starts SdkInitializer, and most later calls check that init ran before
 * delegating to AccManager, AccService, GameManager or PingMonitor. Acceleration state is not
 * tracked here but read from DeviceInfoUtil.isVpnRunning, so the time, effect and game getters
 * return zero or null whenever that reports no VPN. Shared state lives in the object's fields,
 * which other classes such as MemberInfoCallbackWrapper write directly.
 */
package com.evmeria.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.evmeria.sdk.bean.AccEffect
import com.evmeria.sdk.bean.AccType
import com.evmeria.sdk.bean.EnvType
import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.MemberInfo
import com.evmeria.sdk.bean.NotificationData
import com.evmeria.sdk.callback.AccGamesCallback
import com.evmeria.sdk.callback.AcceleratingCallback
import com.evmeria.sdk.callback.GameCallback
import com.evmeria.sdk.callback.GamesCallback
import com.evmeria.sdk.callback.MemberInfoCallback
import com.evmeria.sdk.service.AccService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AccBroadcastSender
import unnamed.AccEventNotifier
import unnamed.AccManager
import unnamed.AppConstants
import unnamed.AppLog
import unnamed.DeviceInfoUtil
import unnamed.GameManager
import unnamed.InitRequiredException
import unnamed.PrefKeys
import unnamed.PingMonitor
import unnamed.SdkInitializer
import unnamed.ToastManager

object LSAccelerator {

    private const val TAG = "LSAccelerator"

    /**
     * 环境类型
     */
    internal var envType: EnvType = EnvType.RELEASE

    /**
     * 加速类型
     */
    internal var accType: AccType = AccType.FREE

    /**
     * 上下文环境
     */
    internal lateinit var context: Context

    /**
     * 通知配置
     */
    internal var notification: NotificationData? = null

    /**
     * 游戏加速状态监听
     */
    internal var accListener: AcceleratingCallback? = null

    /**
     * 当前登录用户的openid
     */
    private var openId: String? = null

    /**
     * 当前登录用户的会员信息
     */
    internal var member: MemberInfo? = null

    /**
     * 设置是否开启双通道加速
     */
    fun setDoubleChannel(doubleChannel: Boolean) {
        checkInit()
        AccManager.setServiceEnabled(doubleChannel)
    }

    /**
     * 发起加速（单游戏加速）。
     * 正在发起加速、已在加速或区服为空时，发送加速启动失败通知。
     */
    fun startAcc(
        game: Game,
        areaId: String,
        accType: AccType,
        context: Activity
    ) {
        // Three guards run in order: a start already in progress only shows a toast, a running VPN
        // sends a failure broadcast, and an empty area sends a failure broadcast; only after all
        // three are accType stored and the start requested.
        checkInit()
        val isRunning = AccManager.accRunning
        if (isRunning) {
            ToastManager.showStringRes(R.string.evmeria_requsting_acc)
            return
        }
        if (isAccelerating()) {
            val err = context.getString(R.string.evmeria_stop_last_acc)
            AppLog.info(
                TAG,
                "startAcc() sendAccStartFailure  $err  isAccelerating()=true"
            )
            // The broadcast uses the stored application context, while the message comes from the
            // Activity parameter, which shadows the field inside this method.
            AccBroadcastSender.notifyStartFailure(this.context, err)
            return
        }
        // Written before the emptiness check, so an empty areaId is still stored in AccManager.
        AccManager.areaId = areaId
        if (AccManager.areaId.isNullOrEmpty()) {
            val err = context.getString(R.string.evmeria_empty_game_area)
            AppLog.info(
                TAG, "startAcc() sendAccStartFailure  $err  gameId.isNullOrEmpty"
            )
            AccBroadcastSender.notifyStartFailure(this.context, err)
        } else {
            this.accType = accType
            AccManager.startAcc(game, areaId, context)
        }
    }

    /**
     * 停止加速
     */
    fun stopAcc() {
        checkInit()
        AccService.stop(context)

    }

    /**
     * 是否正在加速
     */
    fun isAccelerating(): Boolean {
        checkInit()
        // Acceleration is equated with DeviceInfoUtil reporting a running VPN; no SDK flag is
        // consulted.
        return DeviceInfoUtil.isVpnRunning()
    }

    /**
     * 正在加速的时长
     */
    fun getAcceleratedTime(): Long {
        checkInit()
        return if (isAccelerating()) {
            // Elapsed milliseconds since AccEventNotifier.startTime, e.g. startTime 1_000 and now
            // 61_000 gives 60_000.
            System.currentTimeMillis() - AccEventNotifier.startTime
        } else {
            0
        }
    }

    /**
     * 正在加速的加速效果
     */
    fun getAcceleratingEffect(): AccEffect? {
        checkInit()
        return if (isAccelerating()) {
            PingMonitor.lastEffect
        } else {
            null
        }
    }

    /**
     * 正在加速的游戏
     */
    fun getAcceleratingGame(): Game? {
        checkInit()
        return if (isAccelerating()) {
            try {
                // The last accelerated game is stored as JSON in SharedPreferences; a missing key
                // yields the empty default and so null, and a parse exception is caught and also
                // yields null.
                val json = SPUtils.getInstance().getString(PrefKeys.LAST_ACC_GAME_KEY, "")
                if (json.isNotEmpty()) {
                    Gson().fromJson(json, Game::class.java)
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
    }

    /**
     * 推荐游戏列表
     */
    fun getRecommendGames(gamesCallback: GamesCallback) {
        checkInit()
        GameManager.fetchGames(gamesCallback)
    }

    /**
     * 获取游戏详情
     */
    fun getGameDetail(gameBaseId: String, gameCallback: GameCallback?) {
        checkInit()
        GameManager.fetchGame(gameBaseId, gameCallback)
    }

    /**
     * 搜索游戏
     */
    fun searchGames(keyword: String, gamesCallback: GamesCallback) {
        checkInit()
        GameManager.searchGames(keyword, gamesCallback)
    }

    /**
     * 根据游戏包名打开游戏
     */
    fun openGameWithPackageName(gamePackageName: String): Boolean {
        // Needs no init; any exception from the launch is printed and reported as false instead of
        // thrown.
        return try {
            AppUtils.launchApp(gamePackageName)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getGameDataInfo(callback: AccGamesCallback) {
        checkInit()
        GameManager.fetchAccGames(callback)
    }


    fun setNotification(config: NotificationData?) {
        // Not guarded by checkInit, so it may be called before init; passing null clears the
        // configuration.
        notification = config
    }

    fun setAccCallback(callback: AcceleratingCallback) {
        checkInit()
        accListener = callback
        // Replays the current state to a newly set listener: onStarted with the cached area, then
        // onEffect only when a last effect exists and is not empty.
        if (isAccelerating()) {
            accListener?.onStarted(AccManager.getCachedAreaId())
            getAcceleratingEffect()?.takeIf { !it.isEmpty() }?.also {
                accListener?.onEffect(
                    AccManager.getCachedAreaId(),
                    it.ping!!,
                    it.loss!!,
                    it.improved!!
                )
            }
        }
    }

    /**
     * 初始化sdk
     */
    fun init(context: Context) {
        // Assigned before anything that can fail, so checkInit passes afterwards even if the setup
        // below throws.
        this.context = context.applicationContext

        // Errors from utility setup or directory creation are logged and swallowed, so init itself
        // does not throw from this block.
        try {
            Utils.init((context.applicationContext as? Application))
            FileUtils.createOrExistsDir(getEngineFilePath())
            AppLog.info(
                TAG,
                "初始化完成\nVersion : 1.0.6(7)\n" +
                        "sdk日志路径 : ${AppLog.getCurrentLogFilePath()}\n" +
                        "引擎日目录 : ${getEngineFilePath()}"
            )
        } catch (e: Exception) {
            AppLog.error(TAG, "初始化失败 ${e.message}")
        }

        // The asset copy runs in the background, so init returns before the file may exist.
        MainScope().launch(Dispatchers.IO) {
            copyIpDataFile()
        }
        SdkInitializer.initialize()
        // Clears any cached running-state entry at each init.
        CacheDiskStaticUtils.remove(AppConstants.RUNNING_STATE_TAG)
    }


    private fun setLoginInfo(openId: String) {
        checkInit()
        // Member info is reset only when the openId actually changes; setting the same id keeps
        // it.
        if (this.openId != openId) {
            member = null
        }
        this.openId = openId
    }

    private fun getMemberInfo(): MemberInfo {
        checkInit()
        // Without cached info a MemberInfo(0, 0) default is returned rather than null.
        return member ?: MemberInfo(0, 0)
    }

    private fun reqMemberInfo(callback: MemberInfoCallback) {
        checkInit()
        // With no openId set, the callback fails immediately and no request is made; on success
        // the wrapper caches the result into member.
        openId?.also { id ->
            GameManager.fetchGameInfo(
                accountId = id,
                callback = MemberInfoCallbackWrapper(callback)
            )
        } ?: callback.onFailure()
    }

    /**
     * Reads context without checkInit, so it must only be called after init has assigned it.
     */
    fun getEngineFilePath(): String {
        return context.externalCacheDir?.absolutePath + "/engineLogs/"
    }

    fun getLogFile(): String {
        checkInit()
        return context.externalCacheDir?.absolutePath + "/nnEngine.log"
    }

    fun getSDKLogFilePath(): String {
        return LogUtils.getCurrentLogFilePath()
    }

    fun getContext(): Context {
        checkInit()
        return context
    }

    private fun checkInit() {
        // Thrown by every guarded public method when init has not been called.
        if (!this::context.isInitialized) {
            throw InitRequiredException()
        }
    }

    private suspend fun copyIpDataFile() = withContext(Dispatchers.IO) {
        // Copies the bundled asset into AppConstants.cachePath; a failed copy is only logged as
        // false.
        val success = ResourceUtils.copyFileFromAssets(
            "ipdatacloud_country.dat",
            AppConstants.cachePath
        )
        AppLog.info(TAG, "ipdatacloud_country 写入=${success}")
    }

}
