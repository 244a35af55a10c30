/*
 * Bridges a Flutter app to the LSAccelerator SDK, and to a few device queries, through one
 * MethodChannel dispatcher and one EventChannel sink. handleMethodCall maps each method name to a
 * member function and answers its MethodChannel.Result, in some cases by posting to the
 * main-thread Handler once work finishes on another thread. initialize must succeed before
 * acceleration can start, and it registers the SDK callback whose events sendEvent pushes to
 * Flutter as maps. getGameDataInfo and getRecommendGames fill gameCache by gameBaseId, and
 * startAccelerator can only start a game found there, so the async variant fetches game data first
 * when the cache misses. The state shared between calls is isInitialized, gameCache and eventSink.
 */
package com.elnolia.qingfenggame

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.bean.AccType
import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.callback.AccGamesCallback
import com.evmeria.sdk.callback.AcceleratingCallback
import com.evmeria.sdk.callback.GamesCallback
import com.umeng.commonsdk.UMConfigure
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 雷神加速器管理类
 * 封装雷神SDK的功能，包括：
 * - SDK初始化
 * - 游戏数据获取
 * - 加速控制（开始/停止）
 * - 加速状态监听
 */
class ThunderAcceleratorManager(private val context: Context) {
    /**
     * Becomes true only after the worker thread in initialize has registered OAID, initialised the
     * SDK and set the callback; both start methods refuse to run while it is false, and no shown
     * code resets it.
     */
    private var isInitialized = false
    /**
     * Bound to the main looper; used for EventSink delivery, for some channel replies and for the
     * getGameDataInfo timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by the stream's onListen and cleared by onCancel or cleanup; while it is null, sendEvent
     * drops events.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Keyed by gameBaseId and filled from online, local and recommended lists; a later list with
     * the same id replaces the earlier entry, and games whose gameBaseId is null are never cached.
     */
    private val gameCache: MutableMap<String, Game> = mutableMapOf()

    companion object {
        private const val TAG = "ThunderAcceleratorManager"
    }

    /**
     * 初始化雷神SDK
     * 
     * @param callback 初始化结果回调（是否成功）
     */
    fun initialize(callback: (Boolean) -> Unit) {
        // 如果已经初始化，直接返回成功
        synchronized(this) {
            // Fast path under the same lock that guards the final assignment: once initialised,
            // repeat calls answer true on the caller's thread and never touch the SDK again.
            if (isInitialized) {
                callback(true)
                return
            }
        }

        // 在后台线程中执行初始化，避免阻塞主线程
        Thread {
            // Order matters: OAID registration, then SDK init, then callback registration. Any
            // exception, including a failed Application cast, leaves isInitialized false and
            // reports false, so a later call reruns the whole sequence.
            try {
                // 注册OAID库
                Log.i(TAG, "开始注册OAID库...")
                DeviceIdentifier.register(context.applicationContext as Application)
                Log.i(TAG, "OAID库注册完成")

                // 初始化SDK
                LSAccelerator.init(context.applicationContext)

                // 注册加速状态回调，将事件发送到Flutter
                LSAccelerator.setAccCallback(object : AcceleratingCallback {
                    // Each override forwards to sendEvent with the callback's own name as the
                    // type, e.g. onStarted for game "42" reaches Flutter as {type: onStarted,
                    // gameId: 42}.
                    override fun onStarted(gameId: String) {
                        sendEvent("onStarted", mapOf("gameId" to gameId))
                    }

                    // ping, loss and improved pass through unchanged as the SDK's Ints.
                    override fun onEffect(gameId: String, ping: Int, loss: Int, improved: Int) {
                        sendEvent("onEffect", mapOf(
                            "gameId" to gameId,
                            "ping" to ping,
                            "loss" to loss,
                            "improved" to improved
                        ))
                    }

                    override fun onAcceleratorTick(gameId: String, timeLong: Long, timeString: String) {
                        sendEvent("onAcceleratorTick", mapOf(
                            "gameId" to gameId,
                            "timeLong" to timeLong,
                            "timeString" to timeString
                        ))
                    }

                    override fun onStartFailure(gameId: String, msg: String) {
                        sendEvent("onStartFailure", mapOf(
                            "gameId" to gameId,
                            "msg" to msg
                        ))
                    }

                    override fun onStopped(gameId: String) {
                        sendEvent("onStopped", mapOf("gameId" to gameId))
                    }
                })

                // 标记为已初始化
                synchronized(this@ThunderAcceleratorManager) {
                    // Set only after every step above succeeded, so the fast path can never skip a
                    // half-finished init.
                    isInitialized = true
                }

                // Runs on this worker thread, not the main thread; handleMethodCall posts the
                // reply itself.
                callback(true)
            } catch (e: Exception) {
                Log.e(TAG, "雷神SDK初始化失败", e)
                callback(false)
            }
        }.start()
    }

    /**
     * 开始加速
     * 
     * @param gameId 游戏ID
     * @param areaId 区域ID
     * @param isVip 是否VIP加速（true: VIP加速, false: 免费试用）
     * @return 是否成功发送加速请求（注意：这只表示请求已发送，实际加速结果通过onStarted/onStartFailure回调）
     */
    fun startAccelerator(gameId: String, areaId: String, isVip: Boolean): Boolean {
        Log.i(TAG, "开始加速: gameId=$gameId, areaId=$areaId, isVip=$isVip")
        
        // Returns false before any SDK call when init has not finished or the game is not cached.
        if (!isInitialized) {
            Log.e(TAG, "SDK未初始化，无法开始加速")
            return false
        }

        return try {
            // 从缓存中获取Game对象，而不是创建新对象
            val game = gameCache[gameId]
            // A miss means neither getGameDataInfo nor getRecommendGames has yet returned this id;
            // startAcceleratorAsync covers that case by fetching first.
            if (game == null) {
                Log.e(TAG, "未找到对应的Game对象: $gameId")
                return false
            }

            // isVip true selects AccType.VIP, false selects AccType.FREE.
            val accType = if (isVip) AccType.VIP else AccType.FREE
            // 直接使用缓存的Game对象进行加速
            Log.i(TAG, "调用LSAccelerator.startAcc: game=${game.name}, areaId=$areaId, accType=$accType")
            // The SDK gets the Activity cast of context; if context is not an Activity, the
            // ClassCastException is caught below and the call returns false.
            LSAccelerator.startAcc(game, areaId, accType, context as Activity)
            Log.i(TAG, "加速请求已发送")
            // 注意：这里返回true只表示请求已成功发送，不代表加速一定成功
            // 真正的加速结果需要通过onStarted/onStartFailure回调来确认
            true
        } catch (e: Exception) {
            Log.e(TAG, "开始加速失败", e)
            false
        }
    }

    /**
     * 开始加速（带缓存兜底与主线程回调）
     */
    fun startAcceleratorAsync(
        gameId: String,
        areaId: String,
        isVip: Boolean,
        done: (Boolean) -> Unit,
    ) {
        // Every path calls done exactly once. On a cache hit done runs synchronously on the
        // caller's thread; on a miss it runs on the main thread after the fetch.
        if (!isInitialized) {
            Log.e(TAG, "SDK未初始化，无法开始加速")
            done(false)
            return
        }

        if (gameCache.containsKey(gameId)) {
            done(startAccelerator(gameId, areaId, isVip))
            return
        }

        Log.w(TAG, "startAccelerator 缓存未命中 gameId=$gameId，先拉取游戏数据再重试")
        // getGameDataInfo always calls back once, at the latest after its 6-second timeout, so
        // done is not left waiting.
        getGameDataInfo {
            mainHandler.post {
                // A single re-check after the refresh; if the id is still absent there is no
                // further retry.
                val ok = if (gameCache.containsKey(gameId)) {
                    startAccelerator(gameId, areaId, isVip)
                } else {
                    Log.e(TAG, "拉取游戏数据后仍未找到对应Game: $gameId")
                    false
                }
                done(ok)
            }
        }
    }

    /**
     * 停止加速
     * 
     * @return 是否成功停止
     */
    fun stopAccelerator(): Boolean {
        // true only means stopAcc returned without throwing; no init check is made here.
        return try {
            LSAccelerator.stopAcc()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查是否正在加速
     * 
     * @return 是否正在加速
     */
    fun isAccelerating(): Boolean {
        // Exceptions collapse to false, so Flutter cannot tell an SDK failure from "not
        // accelerating".
        return try {
            LSAccelerator.isAccelerating()
        } catch (e: Exception) {
            Log.e(TAG, "isAccelerating ----- failed >>>\n$e")
            false
        }
    }

    /**
     * 获取当前加速的游戏ID
     * 
     * @return 游戏ID，如果没有正在加速的游戏则返回null
     */
    fun getAcceleratingGame(): String? {
        return try {
            // null both when the SDK reports no current game and when the call throws.
            LSAccelerator.getAcceleratingGame()?.gameBaseId
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 获取当前加速效果数据
     * 
     * @return Map包含ping, loss, improved字段
     */
    fun getAcceleratingEffect(): Map<String, Any> {
        // A null effect yields zeros for all three keys, while a thrown exception yields an empty
        // map, so Flutter sees either all three keys or none.
        return try {
            val effect = LSAccelerator.getAcceleratingEffect()
            mapOf(
                "ping" to (effect?.ping ?: 0),
                "loss" to (effect?.loss ?: 0),
                "improved" to (effect?.improved ?: 0)
            )
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * 获取当前加速时长
     * 
     * @return 加速时长
     */
    fun getAcceleratedTime(): Long {
        // 0L on exception, otherwise the SDK's value unchanged.
        return try {
            LSAccelerator.getAcceleratedTime()
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * 设置双通道加速
     * 
     * @param enabled 是否启用双通道加速
     * @return 是否设置成功
     */
    fun setDoubleChannel(enabled: Boolean): Boolean {
        return try {
            LSAccelerator.setDoubleChannel(enabled)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取游戏数据信息（异步）
     * 
     * @param callback 回调函数，返回游戏列表数据
     */
    fun getGameDataInfo(callback: (Map<String, Any>) -> Unit) {
        // The flag lets finish run its body once, even when the timeout, both list callbacks and
        // the exception path race to call it.
        val callbackCalled = AtomicBoolean(false)
        // Concurrent because SDK callbacks may write it while the main-thread timeout reads it.
        val resultMap = ConcurrentHashMap<String, Any>()
        // Declared as a var before the Runnable exists so finish can capture it; assigned just
        // after the Runnable is built.
        var timeoutRunnable: Runnable? = null

        // 只回调一次：取消超时、补齐缺失字段后返回
        val finish: () -> Unit = {
            if (callbackCalled.compareAndSet(false, true)) {
                // Removes the pending timeout; if it were left, its later finish call would do
                // nothing anyway because of the flag.
                timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                // 确保返回包含所有必要字段的Map
                resultMap.putIfAbsent("onlineGames", emptyList<Map<String, Any?>>())
                resultMap.putIfAbsent("localGames", emptyList<Map<String, Any?>>())

                // 记录返回的数据统计
                val onlineCount = (resultMap["onlineGames"] as? List<*>)?.size ?: 0
                val localCount = (resultMap["localGames"] as? List<*>)?.size ?: 0
                Log.i(TAG, "getGameDataInfo 回调返回: onlineGames=$onlineCount, localGames=$localCount")
                // Runs on whatever thread called finish: main for the timeout, the SDK's callback
                // thread for a list, the caller's thread for the exception path.
                callback(resultMap)
            }
        }

        // 设置超时保护，避免SDK不回调时一直转圈
        val timeout = Runnable {
            Log.w(TAG, "getGameDataInfo 等待超时，使用已获取到的数据回调")
            finish()
        }
        timeoutRunnable = timeout
        // Timeout is 6000 ms after the request starts.
        mainHandler.postDelayed(timeout, 6000)
        
        try {
            Log.i(TAG, "SDK getGameDataInfo 获取游戏")
            LSAccelerator.getGameDataInfo(object : AccGamesCallback {
                // Caching happens before finish, so a list arriving after the timeout still fills
                // gameCache for later start calls even though Flutter already has its reply.
                override fun onlineSupportGameList(onlineGames: ArrayList<Game>) {
                    // 缓存Game对象
                    onlineGames.forEach { game ->
                        game.gameBaseId?.let { gameCache[it] = game }
                    }

                    // 转换为Map格式返回给Flutter
                    val gamesList = onlineGames.map { convertGameToMap(it) }
                    // 确保 resultMap 包含 onlineGames 字段，即使为空列表
                    resultMap["onlineGames"] = gamesList

                    // The online list always ends the wait. The SDK hands the local list first,
                    // so the map already holds it here.
                    finish()
                }

                // The local list ends the wait only if the online list is already stored;
                // otherwise the online callback or the timeout does.
                override fun localSupportGameList(localGames: ArrayList<Game>) {
                    // 缓存Game对象
                    localGames.forEach { game ->
                        game.gameBaseId?.let { gameCache[it] = game }
                    }

                    // 转换为Map格式返回给Flutter
                    val gamesList = localGames.map { convertGameToMap(it) }
                    // 确保 resultMap 包含 localGames 字段，即使为空列表
                    resultMap["localGames"] = gamesList

                    // 检查是否两个回调都完成了
                    if (resultMap.containsKey("onlineGames")) {
                        finish()
                    }
                }
            })
        } catch (e: Exception) {
            // A synchronous throw ends the call at once with two empty lists, and finish removes
            // the timeout.
            Log.e(TAG, "getGameDataInfo 调用异常", e)
            // 确保返回空的Map，避免Flutter端卡住
            finish()
        }
    }

    /**
     * 获取推荐游戏列表
     * 返回的Game对象会被缓存，供startAccelerator使用
     * 
     * @param callback 回调函数，返回推荐游戏列表
     */
    fun getRecommendGames(callback: (List<Map<String, Any?>>) -> Unit) {
        // The callback fires once: with the converted list on success, or an empty list on
        // onFailure or on a synchronous throw.
        try {
            LSAccelerator.getRecommendGames(object : GamesCallback {
                override fun onSuccess(games: ArrayList<Game>) {
                    // 缓存Game对象
                    games.forEach { game ->
                        game.gameBaseId?.let {
                            // Shares gameCache with getGameDataInfo, so a recommended game can be
                            // started without fetching the full lists.
                            gameCache[it] = game
                            Log.d(TAG, "缓存推荐Game对象: $it - ${game.name}")
                        }
                    }

                    // 转换为Map格式返回给Flutter
                    val gamesList = games.map { convertGameToMap(it) }
                    callback(gamesList)
                }

                override fun onFailure() {
                    callback(emptyList())
                }
            })
        } catch (e: Exception) {
            callback(emptyList())
        }
    }

    /**
     * 设置EventChannel监听器
     * 
     * @param eventChannel EventChannel实例
     */
    fun setupEventChannel(eventChannel: EventChannel) {
        // Only one sink is kept; a new listen replaces the previous one.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    /**
     * 处理MethodChannel方法调用
     * 
     * @param call MethodCall对象
     * @param result Result回调
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch answers result exactly once; names not listed here get notImplemented.
        when (call.method) {
            "init" -> {
                // initialize may answer on its worker thread; Flutter takes replies on the main one.
                initialize { success ->
                    mainHandler.post {
                        if (success) {
                            result.success(null)
                        } else {
                            result.error("INIT_FAILED", "雷神加速器初始化失败", null)
                        }
                    }
                }
            }

            "startAccelerator" -> {
                // 解析参数
                val gameId = call.argument<String>("gameId") ?: ""
                // Missing arguments fall back to defaults instead of failing the call.
                val areaId = call.argument<String>("areaId") ?: ""
                val isVip = call.argument<Boolean>("isVip") ?: false

                // Failure is sent as success with the string "ACCELERATION_FAILED" rather than
                // result.error; null means the start request was sent.
                startAcceleratorAsync(gameId, areaId, isVip) { success ->
                    if (success) result.success(null) else result.success("ACCELERATION_FAILED")
                }
            }

            "stopAccelerator" -> {

                // 停止加速
                val success = stopAccelerator()
                // stopAccelerator 返回 String?（错误码或null表示成功）
                result.success(if (success) null else "STOP_FAILED")
            }

            "isAccelerating" -> {
                val isAccelerating = isAccelerating()
                // 简单 getter 直接返回值
                result.success(isAccelerating)
            }

            "getAcceleratingGame" -> {
                val gameId = getAcceleratingGame()
                // 简单 getter 直接返回值
                result.success(gameId)
            }

            "getAcceleratingEffect" -> {
                val effect = getAcceleratingEffect()
                // 简单 getter 直接返回值
                result.success(effect)
            }

            "getAcceleratedTime" -> {
                val time = getAcceleratedTime()
                // 简单 getter 直接返回值
                result.success(time)
            }

            "setDoubleChannel" -> {
                // 解析参数
                val enable = call.argument<Boolean>("enabled") ?: false

                // Like stop, the result is null on success or a failure code string, never
                // result.error.
                val success = setDoubleChannel(enable)
                // setDoubleChannel 返回 String?（错误码或null表示成功）
                result.success(if (success) null else "SET_CHANNEL_FAILED")
            }

            "getGameDataInfo" -> {
                // The reply is always a map that holds both onlineGames and localGames, because
                // finish fills in any missing one.
                getGameDataInfo { gameData ->
                    // 即使gameData为空Map，也返回给Flutter，让Flutter端知道回调已执行
                    result.success(gameData)
                }
            }

            "getRecommendGames" -> {
                // Replies with an empty list on any failure, so Flutter cannot tell failure from
                // an empty recommendation list.
                getRecommendGames { games ->
                    // 返回推荐游戏列表
                    result.success(games)
                }
            }

            "getOaid" -> {
                // 获取OAID
                getOaid { oaid ->
                    // 简单 getter 直接返回值，OAID可能为空字符串
                    result.success(oaid)
                }
            }

            "getTrafficBytes" -> result.success(getTrafficBytes())

            "getChannel" -> result.success(getChannel())

            "getInstalledApps" -> {
                // 获取手机已安装的应用列表
                getInstalledApps { apps ->
                    result.success(apps)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 将Game对象转换为Map
     */
    private fun convertGameToMap(game: Game): Map<String, Any?> {
        // Null string fields become "" (name becomes a fixed placeholder), so Flutter can read
        // them without null checks; type and installState are copied unchanged.
        val map = mutableMapOf<String, Any?>()
        
        // 游戏 ID
        map["gameBaseId"] = game.gameBaseId ?: ""
        // 游戏名称
        map["name"] = game.name ?: "未知游戏"
        // 包名
        map["packages"] = game.packages ?: ""
        // 安卓下载链接
        map["pkgUrl"] = game.pkgUrl ?: ""
        // 图标地址
        map["iconUrl"] = game.iconUrl ?: ""
        // 缩略图地址
        map["iconThumb"] = game.iconThumb ?: ""
        // 游戏类型
        map["type"] = game.type
        // 安装状态
        map["installState"] = game.installState
        
        // 安全访问可能为null的字段
        // 游戏别名（可能为null，使用反射）
        try {
            // getDeclaredField only sees fields declared on the exact runtime class, not inherited
            // ones. alias is added only when it is a non-empty String, so Flutter must treat the
            // key as optional.
            val aliasField = game.javaClass.getDeclaredField("alias")
            aliasField.isAccessible = true
            val aliasValue = aliasField.get(game) as? String
            if (!aliasValue.isNullOrEmpty()) {
                map["alias"] = aliasValue
            }
        } catch (e: NoSuchFieldException) {
            // alias字段不存在时不添加到map，避免空值问题
        } catch (e: Exception) {
            Log.e(TAG, "获取alias字段时出错", e)
        }
        
        // 节点信息（可能为null，使用反射）
        val areasList = mutableListOf<Map<String, Any?>>()
        try {
            // Each non-null element gives abbr, gameId and serverAddr, each "" when null or not a
            // String. If an element lacks any of the three fields, getDeclaredField throws before
            // add and that element is dropped, while the other elements are kept.
            val areaDTOSField = game.javaClass.getDeclaredField("areaDTOS")
            areaDTOSField.isAccessible = true
            val areaDTOSValue = areaDTOSField.get(game) as? List<*>
            if (areaDTOSValue != null) {
                for (area in areaDTOSValue) {
                    if (area != null) {
                        val areaMap = mutableMapOf<String, Any?>()
                        try {
                            val abbrField = area.javaClass.getDeclaredField("abbr")
                            abbrField.isAccessible = true
                            areaMap["abbr"] = (abbrField.get(area) as? String) ?: ""
                            
                            val gameIdField = area.javaClass.getDeclaredField("gameId")
                            gameIdField.isAccessible = true
                            areaMap["gameId"] = (gameIdField.get(area) as? String) ?: ""
                            
                            val serverAddrField = area.javaClass.getDeclaredField("serverAddr")
                            serverAddrField.isAccessible = true
                            areaMap["serverAddr"] = (serverAddrField.get(area) as? String) ?: ""
                            
                            areasList.add(areaMap)
                        } catch (e: Exception) {
                            Log.e(TAG, "转换GameArea字段时出错", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取areaDTOS时出错", e)
        }
        // Always present, as an empty list when the field is missing or null.
        map["areaDTOS"] = areasList
        
        return map
    }

    /**
     * 发送事件到Flutter
     */
    private fun sendEvent(type: String, data: Map<String, Any>) {
        // Posted to the main thread because Flutter's EventSink must be used there; the payload is
        // the type key merged with data.
        mainHandler.post {
            try {
                // With no listener the event is silently dropped; nothing is queued for a later
                // listener.
                eventSink?.success(mapOf("type" to type) + data)
            } catch (e: Exception) {
                Log.e(TAG, "sendEvent失败: type=$type", e)
            }
        }
    }

    /**
     * 获取手机已安装的应用列表
     * @param callback 异步回调，返回应用列表
     */
    fun getInstalledApps(callback: (List<Map<String, String>>) -> Unit) {
        // Runs synchronously on the caller's thread despite the callback form, which fires once
        // with the list or with an empty list.
        try {
            val pm = context.packageManager
            val appList = mutableListOf<Map<String, String>>()
            
            // 查询所有带启动入口的应用
            val intent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            // One entry per launcher activity, so an app with two launcher activities appears
            // twice; the result also depends on the platform's package-visibility rules.
            val resolveInfoList = pm.queryIntentActivities(intent, 0)
            
            for (resolveInfo in resolveInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                val appName = resolveInfo.loadLabel(pm).toString()
                
                appList.add(mapOf(
                    "packageName" to packageName,
                    "appName" to appName
                ))
            }
            
            Log.i(TAG, "获取到已安装应用: ${appList.size}个")
            callback(appList)
        } catch (e: Exception) {
            Log.e(TAG, "获取已安装应用列表失败", e)
            callback(emptyList())
        }
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // Only detaches the sink; isInitialized, gameCache and the SDK callback remain.
        eventSink = null
    }

    /**
     * 获取当前应用的流量统计（接收+发送），单位：bytes
     */
    fun getTrafficBytes(): Long {
        // TrafficStats counts this UID's bytes since boot and returns a negative value when
        // unsupported; if either count is negative the result is 0, e.g. rx 1000 and tx 500 give
        // 1500.
        return try {
            val uid = context.applicationInfo.uid
            val rx = TrafficStats.getUidRxBytes(uid)
            val tx = TrafficStats.getUidTxBytes(uid)
            if (rx < 0 || tx < 0) 0L else (rx + tx)
        } catch (e: Exception) {
            Log.e(TAG, "获取流量统计失败", e)
            0L
        }
    }

    /**
     * 获取Umeng渠道号
     *
     * 优先顺序：
     * 1）友盟SDK UMConfigure.getChannel(Context)
     * 2）manifest <meta-data android:name="UMENG_CHANNEL" android:value="..."/>
     */
    fun getChannel(): String {
        // Called reflectively; a null or non-String result returns "" without trying meta-data,
        // and the fallback runs only when the reflective call throws.
        return try {
            val clazz = UMConfigure::class.java
            val method = clazz.getMethod("getChannel", Context::class.java)
            val result = method.invoke(null, context)
            result as? String ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "通过友盟SDK获取渠道失败，尝试从meta-data读取", e)
            try {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                // Bundle.getString returns null when the key is missing or holds a non-String,
                // such as a numeric channel, and that gives "".
                val value = ai.metaData?.getString("UMENG_CHANNEL")
                value ?: ""
            } catch (e2: Exception) {
                Log.e(TAG, "从meta-data读取渠道失败", e2)
                ""
            }
        }
    }

    /**
     * 获取OAID
     *
     * 返回值规则：
     * - 成功：返回非空oaid字符串
     * - 失败/不支持/超时：返回空字符串（表示失败）
     *
     * @param callback oaid回调（空字符串表示失败）
     */
    fun getOaid(callback: (String) -> Unit) {
        // 结果回调在主线程；获取过程放到子线程
        
        Thread {
            // Every path posts the callback to the main thread exactly once, with either the OAID
            // or "".
            try {
                Log.i(TAG, "开始获取OAID...（异步）")
                
                // 先检查设备是否支持OAID
                val supported: Boolean
                try {
                    // Unsupported devices end early with ""; if the check throws, the library is
                    // registered again and the lookup goes on regardless.
                    supported = DeviceID.supportedOAID(context.applicationContext)
                    Log.i(TAG, "OAID支持状态: $supported")
                    
                    if (!supported) {
                        Log.w(TAG, "设备不支持OAID")
                        mainHandler.post {
                            callback("")
                        }
                        return@Thread
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "OAID库可能未正确注册，尝试重新注册", e)
                    // 如果检查失败，可能是OAID库未注册，尝试重新注册
                    DeviceIdentifier.register(context.applicationContext as Application)
                    // 继续尝试获取OAID，即使检查失败
                }
                
                // 使用OaidHelper封装的方法获取OAID，设置3秒超时
                val helper = OaidHelper(context)
                // Written by the helper's callback; the latch makes the write visible here when
                // await returns true.
                var receivedOaid = ""
                val latch = CountDownLatch(1)
                
                helper.getOAID { oaid ->
                    receivedOaid = oaid
                    latch.countDown()
                    Log.i(TAG, "OAID回调收到: $oaid")
                }
                
                // 等待最多3秒
                val completed = latch.await(3, TimeUnit.SECONDS)
                
                val result: String
                // Uses the value only if the latch was released within 3 seconds and it is
                // non-empty; a callback arriving after the timeout is ignored.
                if (completed && receivedOaid.length > 0) {
                    Log.i(TAG, "成功获取OAID: $receivedOaid")
                    result = receivedOaid
                } else {
                    Log.w(TAG, "获取OAID失败或超时，返回空字符串")
                    result = ""
                }
                
                mainHandler.post {
                    callback(result)
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取OAID时发生异常", e)
                // 异常情况返回空字符串
                mainHandler.post {
                    callback("")
                }
            }
        }.start()
    }
}
