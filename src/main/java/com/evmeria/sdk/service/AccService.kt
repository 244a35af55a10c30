/*
 * Runs a VpnService that sends chosen apps' traffic through a tunnel and drives an AccApi engine
 * with the tunnel's file descriptor. Callers use the companion functions, which pack options into
 * Intents with action strings; onStartCommand first posts the foreground notification, then
 * dispatches on the action. A START goes startVpn → establishTunnel → startAccEngine, which passes
 * the whitelist, proxy config and mode to AccApi before calling Start. From onCreate a timer polls
 * Wi-Fi and cellular state every 3 s and reports changes to the same lazily created AccApi. The
 * engine's event codes reach onEvent, which updates the notification on the main thread;
 * disconnect, KILL and a failed start save a stopped flag and end the process.
 */
package com.evmeria.sdk.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.R
import com.evmeria.sdk.bean.NotificationData
import jni.AccApi
import unnamed.AccBroadcastSender
import unnamed.AppConstants
import unnamed.AppList
import unnamed.AppLog
import unnamed.ConnectionType
import unnamed.DeviceInfoUtil
import unnamed.isXiaomi14OrLater
import unnamed.NetMonitor
import unnamed.PrefKeys
import unnamed.isNumeric
import unnamed.ToastManager
import unnamed.VpnStopReceiver
import java.net.InetSocketAddress
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess

/**
 * 加速VpnService
 *
 */
class AccService : VpnService() {

    /**
     * 服务连接情况返回的notification码
     */
    private val NOTIFY_CONNECT_DELAY_HIGH = "1"
    /**
     * Both codes are compared with the data string of a "localnetstatus" event in onEvent; any
     * other value resets the notification text to the plain default.
     */
    private val NOTIFY_CONNECT_UNSTABLE = "2"

    //通知栏
    private var notificationManager: NotificationManager? = null
    /**
     * Kept so updateNotificationText can change the text and re-post the same notification;
     * stopForegroundNotification sets it to null, and text updates are then dropped until
     * startForegroundNotification builds a new one.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    //点击通知栏启动应用界面PendingIntent
    private var configureIntent: PendingIntent? = null

    //由请求加速生成的虚拟通道
    private var vpnInterface: ParcelFileDescriptor? = null

    //锁屏启动Receiver
    private var screenReceiver = VpnStopReceiver(this)

    /**
     * Set from a START intent and passed to establishTunnel as the main allowed app;
     * onStartCommand asserts it non-null, so a START without this extra throws.
     */
    private var gamePackageName:String? = null
    /**
     * Comma-separated extra package names; establishTunnel splits them, trims each one and skips
     * blank entries.
     */
    private var extraPackNames:String? = null

    /**
     * Read again on every onStartCommand, so a later intent without the extra clears it and the
     * notification title falls back to the plain title.
     */
    private var gameName: String? = null

    //通知栏信息
    private var notificationData: NotificationData? = null

    //网络流量
    private var networkCallbackRegistered = false
    /**
     * Created on first use by the synchronized getAccApi, so the timer thread and the main thread
     * share one instance; closeAccApi also goes through getAccApi and creates one if none exists
     * yet.
     */
    private var accApi: AccApi? = null
    /**
     * Built once in startVpn on API 28 and later, then reused by later START intents.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private var networkRequest: NetworkRequest? = null
    /**
     * One callback object is kept so that disconnect unregisters the same instance that startVpn
     * registered; it reports each available or changed network to setUnderlyingNetworks and clears
     * them on loss.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Fetched on the first START and reused by disconnect to unregister the callback.
     */
    private var connectivityManager: ConnectivityManager? = null

    //网络状态
    private var wifiConnected: Boolean = false
    /**
     * Last reported cellular state; together with wifiConnected it lets the timer report a connect
     * only when a state changes from false to true.
     */
    private var mobileConnected: Boolean = false

    //定时轮询网络状态
    private var netCheckTimer: Timer? = null

    //延迟过高提醒的上次时间（10分钟间隔ms）
    private var lastDelayAlertTime: Long = 0

    //是否为虚速状态
    private var fakeSpeedMode =0
    //配置白名单
    private val whiteListJson by lazy {
        // Read once from the disk cache on first access; a read error leaves an empty string,
        // which startAccEngine reports as a start failure but still hands to SetWhitelist.
        var json = ""
        try {
            json = CacheDiskStaticUtils.getString(PrefKeys.ENGINE_WHITE_LIST_KEY, "")
        } catch (_: Exception) {

        }
        json
    }

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(this@AccService.application)
    }


    /**
     * 悬浮窗
     */

    private val floatView: LinearLayoutCompat by lazy {
        // Inflated once with no parent; showFloatView attaches it only while its parent is null,
        // and releaseResources removes it.
        inflater.inflate(R.layout.acc_float_layout, null) as LinearLayoutCompat
    }

    private val windowManager: WindowManager by lazy {
        application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    private val floatLayoutParams: WindowManager.LayoutParams by lazy {
        // A single params object is reused; showFloatView sets every field it relies on before
        // each add.
        WindowManager.LayoutParams()
    }


    /**
     * Assigned by showFloatView from the float_id view of the overlay layout; null until
     * showFloatView has run.
     */
    var floatIcon: AppCompatImageView? = null

    companion object {
        /**
         * vpn状态值
         *
         */
        const val STATE_STOPPED = 0
        /**
         * Plain Int states in start order, 0 to 2; this class itself records running state as "1"
         * or "0" in the disk cache through saveRunningState.
         */
        const val STATE_STARTING = 1
        const val STATE_RUNNING = 2
        /**
         * 其他应用控制开关VPN
         *
         * @param context               上下文
         * @param gamePackageName       游戏包名
         * @param otherAppPackageName   绑定游戏的其他指定包名应用程序（多个包名用,分隔）
         * @param gameName              游戏名称
         * @param config                加速配置信息
         * @param dnsList               单独VLAN线路DNS
         * @param isFakeSpeed           单独应用代理
         * @param forceAllProxy         单独强制全代理
         * @param includeSelfAppProxy   是否包含自身应用代理
         * @param notifyData            通知栏透传信息
         */
        fun start(
            context: Context,
            gamePackageName: String,
            otherAppPackageName: String?,
            gameName: String,
            config: String,
            dnsList: List<String>?,
            isFakeSpeed: Int = 0,
            forceAllProxy: Boolean=false,
            includeSelfAppProxy: Boolean = false,
            notifyData: NotificationData?,
        ) {
            val intent = Intent(context.applicationContext, AccService::class.java)
            // onStartCommand matches this action string exactly and reads the extras back with the
            // same keys, so the keys and the action here and there must change together.
            intent.action = "com.evmeria.sdk.vpn.START"
            intent.putExtra("configs", config)
            intent.putExtra("gamePackageName", gamePackageName)
            intent.putExtra("extraPackNames", otherAppPackageName)
            intent.putExtra("gameName", gameName)
            intent.putExtra("allProxy", forceAllProxy)
            intent.putExtra("selfProxy", includeSelfAppProxy)
            // When present, this Parcelable replaces the built notification in
            // startForegroundNotification, and updateNotificationText then leaves the notification
            // alone.
            intent.putExtra("notificationData", notifyData)
            intent.putExtra("isFakeSpeed", isFakeSpeed)

            // DNS列表序列化
            if (dnsList != null) {
                // The list is sent as a JSON array string; for example, two "host:port" entries
                // become a two-element array, which establishTunnel parses back with Gson. A null
                // list leaves the extra absent, and no DNS server is added.
                val whiteList = Gson().toJson(dnsList)
                intent.putExtra("dns", whiteList)
            }

            AppLog.info("AccService", "启动VpnService gamePackageName:$gamePackageName $this")
            startServiceCompat(context,intent)

        }
        /**
         * 切换代理模式（双上行/单上行）
         *
         * @param context           上下文
         * @param isUseDoubleChannel           是否使用双上行模式
         */
        fun setProxyMode(context: Context,isUseDoubleChannel:Boolean){
            AppLog.info("AccService", "设置代理模式 : $isUseDoubleChannel")
            // Returns early when the stored mode already matches, so no CHANGE_MODE intent is sent
            // and the engine is not touched.
            if (SPUtils.getInstance().getBoolean(
                    PrefKeys.DOUBLE_CHANNEL_KEY, false
                ) == isUseDoubleChannel) {
                return
            }
            // The preference is written before the intent is sent, because switchEngineMode reads
            // the mode back from SPUtils rather than from the intent.
            SPUtils.getInstance().put(PrefKeys.DOUBLE_CHANNEL_KEY, isUseDoubleChannel)
            AppLog.info(
                "AccService",
                "实际设置代理模式 : $isUseDoubleChannel"
            )
            // 切换模式
            val intent = Intent(context.applicationContext, AccService::class.java)
            intent.action = "com.evmeria.sdk.vpn.CHANGE_MODE"
            startServiceCompat(context,intent)

        }
        /**
         * 其他应用应用关闭VPN服务
         *
         * @param context   上下文
         */
        fun stop(context: Context){
            // Stops through a broadcast instead of an intent to the service; the notification's
            // stop button broadcasts the same value 4 under the "key" extra.
            AccBroadcastSender.sendServiceBroadcast(context, 4)
        }
        /**
         * 完全关闭VPN服务
         *
         * @param context   上下文
         */
        fun kill(context: Context){
            val intent = Intent(context.applicationContext, AccService::class.java)
            // onStartCommand handles this action by clearing the running flag, removing the
            // notification and exiting the process, without going through disconnect.
            intent.action = "com.evmeria.sdk.vpn.KILL"
            startServiceCompat(context,intent)
        }

        /**
         * 启动VpnService
         *
         * @param context       上下文
         * @param intent        参数
         */
        private fun startServiceCompat(context: Context,intent:Intent){
            // Above API 25, that is from O on, a background caller must start the service as a
            // foreground service; onStartCommand calls startForeground for every action, including
            // KILL and CHANGE_MODE, to meet that requirement.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(intent)
            } else {
                // Pre-O behavior.
                try {
                    // Any exception from startService is logged and swallowed, so the caller gets
                    // no signal that the start failed.
                    context.startService(intent)
                }catch (e:Exception){
                    AppLog.error("AccService", e.message)
                }
            }
        }
    }


    /**
     * 创建通知频道，适配安卓8.0以上
     * Create notification channel for Android O and above
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelName = getString(R.string.evmeria_service_name)
        val importance = NotificationManager.IMPORTANCE_HIGH

        val notificationChannel =
            NotificationChannel("EVMERIA_CH_ID_VPN", channelName, importance)
        notificationChannel.lightColor = Color.DKGRAY
        // The channel is constructed with IMPORTANCE_HIGH and then set to IMPORTANCE_NONE before
        // it is registered, so NONE is the importance the system receives.
        notificationChannel.importance = NotificationManager.IMPORTANCE_NONE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val notificationManager = getNotificationManager()
        if (notificationManager == null) {
            // The same fixed id is returned even when no manager is available, so the notification
            // builder always gets a channel id.
            return "EVMERIA_CH_ID_VPN"
        }
        notificationManager.createNotificationChannel(notificationChannel)
        return "EVMERIA_CH_ID_VPN"
    }

    /**
     * 停止前台通知以及清除通知资源
     * Stop the foreground notification and clean up the associated resources
     */
    private fun stopForegroundNotification() {
        // Passing true also removes the notification; clearing the builder makes later
        // updateNotificationText calls do nothing.
        stopForeground(true)
        notificationBuilder = null
    }

    /**
     * 释放资源
     * destroy resources
     */
    private fun releaseResources() {
        //停止网络检测定时器
        cancelNetCheckTimer()
        // 关闭VPN接口
        // Close VPN interface
        closeVpnInterface()

        stopForegroundNotification()

        //移除网络监听
        NetMonitor.stopMonitoring()
        //移除锁屏广播Receiver
        //Remove lock screen broadcast receiver
        try {
            // unregisterReceiver throws when the receiver was never registered, as when the
            // service stops before any START; the exception is only logged.
            unregisterReceiver(screenReceiver)
        } catch (e: Exception) {
            AppLog.error("AccService", e.message)
        }

        if (isXiaomi14OrLater()) {
            try {
                // The overlay is added only under the same device check in onStartCommand, so
                // removal is limited to it; removeView throws for a view that was never attached,
                // and that is logged.
                windowManager.removeView(floatView)
            } catch (e: Exception) {
                AppLog.info("AccService", "onDestroy " + e.message)
            }
        }

        AppLog.info("AccService", "destroyResources")

    }

    /**
     * 关闭到虚拟通道
     * 关闭虚拟通道的时候释放资源，但是不做任何广播
     */
    private fun closeVpnInterface() {
        // vpnInterface is cleared in finally, so a failing close still leaves the field null and a
        // second call does nothing.
        vpnInterface?.let {
            try {
                it.close()
            } catch (e: Exception) {
                AppLog.error("AccService", "closeVpn " + e.message)
            } finally {
                vpnInterface = null
            }
        }

    }

    /**
     * 完全断开VPN服务，广播通知视为暂停
     * disconnect vpn service
     */
    fun disconnect() {
        // The flag guards the unregister, because unregisterNetworkCallback throws for a callback
        // that was never registered; resetting it makes a repeat call skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && networkCallbackRegistered) {
            try {
                networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
            } catch (ex: Exception) {
                AppLog.error("AccService", ex.message)
            }
            networkCallbackRegistered = false
        }

        // closeAccApi catches only Error, so an Exception thrown by Close reaches the caller of
        // disconnect before the stop broadcast.
        closeAccApi()

        AppLog.info("AccService", "加速暂停 disconnect()")
        //通知加速暂停
        AccBroadcastSender.notifyStopped(this)
        saveRunningState(false)

        releaseResources()
        // exitProcess does not return, so disconnect ends the whole process, including whatever
        // its caller meant to do afterwards.
        exitProcess(0)
    }

    /**
     * Synchronized on the service so writes from the timer thread and the main thread do not
     * interleave; the cached value is "1" while running and "0" otherwise.
     */
    @Synchronized
    private fun saveRunningState(isRunning: Boolean) {
        CacheDiskStaticUtils.put(AppConstants.RUNNING_STATE_TAG, if (isRunning) "1" else "0")
    }

    /**
     * Creation happens under the service's monitor, so concurrent first calls from the timer
     * thread and the main thread get a single AccApi.
     */
    @Synchronized
    fun getAccApi(): AccApi {
        if (accApi == null) {
            accApi = AccApi(this)
        }
        return accApi!!
    }

    /**
     * 服务创建时设置上下文、开始网络检测并生成默认PendingIntent
     */
    override fun onCreate() {
        LSAccelerator.context = applicationContext

        // Monitoring starts with the service, before any START intent, so the timer may call
        // SetNetworkStatus before Configure and Start have run.
        startMonitoring(this)


        //默认pendingIntent
        val uriNotification = Uri.parse(AppConstants.NOTIFICATION_URI)
        val startIntent = Intent("com.evmeria.sdk",uriNotification)
        // startForegroundNotification later rebuilds this with the same request code and intent;
        // establishTunnel asserts it non-null for setConfigureIntent.
        configureIntent = PendingIntent.getActivity(
            this, 0, startIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 a PendingIntent must declare its mutability; IMMUTABLE is used since
                // nothing fills in the intent afterwards.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

    }
    /**
     * 服务被系统杀掉等情况
     */
    override fun onDestroy() {
        // Teardown through disconnect unregisters the network callback, closes the engine,
        // broadcasts the stop, releases resources and exits the process.
        disconnect()
        saveRunningState(false)
        releaseResources()
        super.onDestroy()
    }


    /**
     * 用户点击了其它的VPN的情况下会回调这个函数
     */
    override fun onRevoke() {
        try {
            // Only the tunnel is closed here; the engine, timer and receiver stay until disconnect
            // runs, and super.onRevoke stops the service.
            vpnInterface?.close()
            vpnInterface = null
        } catch (ex: Exception) {
            AppLog.error("AccService", ex.message)
        }
        super.onRevoke()
    }

    /**
     * 开启vpn，来请求代理
     * @param intent VpnServiceIntent
     * @param flags 标志位
     * @param startId 服务的开始id
     * @return kotlin.Int
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //设置名字
        gameName = intent?.getStringExtra("gameName")
        // Both values are read before the dispatch because startForegroundNotification uses them
        // to build the title and choose which notification to post.
        notificationData = intent?.getParcelableExtra("notificationData")

        // Called for every intent, whatever its action, so the foreground requirement is met
        // before any branch can exit the process.
        startForegroundNotification()

        if (intent != null && "com.evmeria.sdk.vpn.STOP" == intent.action) {

            disconnect()

        } else if (intent != null && "com.evmeria.sdk.vpn.START" == intent.action) {

            val config = intent.getStringExtra("configs")
            gamePackageName = intent.getStringExtra("gamePackageName")
            extraPackNames = intent.getStringExtra("extraPackNames")
            val isAllProxyApp = intent.getBooleanExtra("allProxy", false)
            val includeSelfProxyApp = intent.getBooleanExtra("selfProxy", false)
            val dns = intent.getStringExtra("dns")
            fakeSpeedMode = intent.getIntExtra("isFakeSpeed", 0)
            // The running flag is saved before the tunnel is built; startVpn's failure path and
            // disconnect write "0" back.
            saveRunningState(true)

            // config and gamePackageName are asserted non-null, so a START intent missing either
            // extra throws NullPointerException here.
            startVpn(config!!, gamePackageName!!, extraPackNames,dns,isAllProxyApp, includeSelfProxyApp)

        } else if (intent != null && "com.evmeria.sdk.vpn.CHANGE_MODE" == intent.action) {
            // Reads the mode that setProxyMode stored and passes it to AccApi, creating the AccApi
            // if none exists yet.
            switchEngineMode()
            // With no tunnel up nothing runs, so the notification goes and the service stops.
            if (vpnInterface == null) {
                stopForegroundNotification()
                stopSelf()
            }
        } else if (intent != null && "com.evmeria.sdk.vpn.KILL" == intent.action) {
            //关闭VPN
            saveRunningState(false)
            stopForegroundNotification()
            exitProcess(0)
        }

        // Reached only when the branch above did not end the process, that is after START,
        // CHANGE_MODE or an unmatched action; showFloatView attaches the view once.
        if (isXiaomi14OrLater()) {
            showFloatView()
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // its process is killed.
        return START_NOT_STICKY
    }

    private fun showFloatView() {
        // TYPE_APPLICATION_OVERLAY exists from API 26 and needs the overlay permission; a failed
        // add is caught and logged.
        floatLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

        floatLayoutParams.format = PixelFormat.RGBA_8888
        // NOT_FOCUSABLE lets key input go to the window behind the overlay.
        floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

        // 定义 floatLayoutParams.gravity，使初始化位置在左上角
        floatLayoutParams.gravity = Gravity.TOP or Gravity.LEFT
        floatLayoutParams.x = 0 // X 坐标
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner, so the view sits at
        // the left edge 200 px down.
        floatLayoutParams.y = 200 // Y 坐标

        // 定义宽高为自适应
        floatLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        floatLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        try {
            // A non-null parent means the view is already attached, so repeated intents do not add
            // it a second time, which addView would reject.
            if (floatView.parent == null) {
                windowManager.addView(floatView, floatLayoutParams)
            }
        } catch (e: Exception) {
            AppLog.error("AccService", "addView Error ${e.printStackTrace()} \n ${e.message}")
        }

        // 获取 ImageView 的引用
        floatIcon = floatView.findViewById<View>(R.id.float_id) as AppCompatImageView

        // 测量布局
        floatView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
    }
    /**
     * 关闭加速
     */
    private fun closeAccApi() {
        // Only Error is caught; an Exception from Close propagates to disconnect.
        try {
            //关闭加速
            getAccApi().Close()
            AppLog.info("AccService", "AccApi Close")
        } catch (error: Error) {
            error.printStackTrace()
        }
    }
    /**
     * 切换双上行还是单上行
     */
    private fun switchEngineMode(){
        val doubleChannel = SPUtils.getInstance().getBoolean(PrefKeys.DOUBLE_CHANNEL_KEY, false)
        // For example, a stored true gives mode 2, while false or an absent key gives mode 3.
        val mode = if (doubleChannel) 2 else 3
        AppLog.info("AccService", "设置引擎模式 doubleChannel : $doubleChannel, mode : $mode, this : $this")
        //设置双上行api
        getAccApi().SetNetMod(mode)
    }
    /**
     * 开始检查网络
     */
    private fun startMonitoring(context:Context) {
        // Cancels an earlier timer first; a cancelled Timer cannot be scheduled again, so a new
        // one is created below.
        cancelNetCheckTimer()
        // Initial states are seeded here, so the first tick reports a connect only for a network
        // that comes up after startup.
        wifiConnected = DeviceInfoUtil.isWifiConnected(context)
        mobileConnected = DeviceInfoUtil.isMobileDataEnabled(context)

        NetMonitor.monitor(context, ConnectionType.TYPE_WIFI)
        NetMonitor.monitor(context, ConnectionType.TYPE_4G)

        netCheckTimer = Timer()
        // The task runs on the Timer's own thread, which is why AccApi access goes through the
        // synchronized getAccApi.
        netCheckTimer?.schedule(object : TimerTask() {
            override fun run() {
                val wifiStatus = NetMonitor.pollWifi()
                val cellularStatus = NetMonitor.pollCellular()
                val isWifiEnable = DeviceInfoUtil.isWifiConnected(context)
                val isDataEnable = DeviceInfoUtil.isMobileDataEnabled(context)

                //wifi断网
                if (wifiStatus != null) {
                    wifiConnected = false
                    getAccApi().SetNetworkStatus(1, 0, wifiStatus)
                    AppLog.debug("AccService", "startNetCheck 告知WIFI 断开")
                }

                //wifi 连接
                if (isWifiEnable) {
                    if (wifiConnected != isWifiEnable) {
                        wifiConnected = isWifiEnable
                        AppLog.debug("AccService", "startNetCheck 告知WIFI 连接")
                        getAccApi().SetNetworkStatus(1, 1, null)
                    }
                    NetMonitor.monitor(baseContext, ConnectionType.TYPE_WIFI)
                }

                //移动网络 断网
                if (cellularStatus != null) {
                    mobileConnected = false
                    AppLog.debug("AccService", "startNetCheck 告知4G 断开")
                    getAccApi().SetNetworkStatus(2, 0, cellularStatus)
                }

                //移动网络 连接
                if (isDataEnable) {
                    if (mobileConnected != isDataEnable) {
                        mobileConnected = isDataEnable
                        AppLog.debug("AccService", "startNetCheck 告知4G 连接")
                        getAccApi().SetNetworkStatus(2, 1, null)
                    }
                    NetMonitor.monitor(baseContext, ConnectionType.TYPE_4G)
                }
            }
        }, 3000, 3000)
    }
    /**
     * 停止检查网络的timer
     */
    private fun cancelNetCheckTimer() {
        // Timer.cancel may be called more than once; the field keeps the cancelled Timer until
        // startMonitoring replaces it.
        netCheckTimer?.cancel()
    }
    /**
     * 更新通知栏文字
     * @param description 更新notification描述文字，如果传null确保notificationBuilder中有初始描述
     * @param textColor 文字颜色
     */
    private fun updateNotificationText(description: String?,textColor: String?=null) {
        //如果传入的是统一配置通知栏，不必修改
        if (notificationData != null) {
            // A caller-supplied NotificationData is shown as given, so status text is never
            // written over it.
            return
        }

        //更新自定义的描述
        notificationBuilder?.let {
            // Without both text and color the plain text is set; a null description clears the
            // content text and leaves the title and subtext in place.
            if(description.isNullOrEmpty()||textColor.isNullOrEmpty()){
                it.setContentText(description)
            }else{
                val str = SpannableString(description)
                // Example: "#F04747" colors the whole string from index 0 to its length;
                // Color.parseColor throws for a malformed color string.
                str.setSpan(ForegroundColorSpan(Color.parseColor(textColor)), 0, str.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                it.setContentText(str)
            }
            val manager = getNotificationManager()
            // Re-posting with id 1, the id passed to startForeground when no NotificationData is
            // given, replaces the ongoing notification instead of adding a second one.
            manager?.notify(1, it.build())
        }

    }
    /**
     * 开启VPN服务，并加载虚速或者加速引擎
     *
     */
    private fun startVpn(config: String, packageName: String,otherAppPackageName:String?,dns:String?,forceProxyAll: Boolean,includeSelfApp:Boolean) {
        try {
            // Closing any earlier tunnel first lets a second START replace it.
            closeVpnInterface()
            //注册锁屏广播Receiver
            try {
                val intentFilter = IntentFilter("com.evmeria.sdk.action.service")
                intentFilter.addAction(Intent.ACTION_SCREEN_ON)
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
                intentFilter.addAction(Intent.ACTION_USER_PRESENT)
                // Listens for screen on and off, unlock, and the service action that the
                // notification's stop button broadcasts; a failure is logged and the start goes
                // on.
                registerReceiver(screenReceiver, intentFilter, null, null)
            } catch (e: Exception) {
                AppLog.error("AccService", e.message)
            }
            // On API 28 and later, following the network that satisfies this request keeps the
            // tunnel's underlying network set to the real network in use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    if (networkRequest == null) {
                        networkRequest = NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            .build()
                    }
                    if (networkCallback == null) {
                        networkCallback = object : ConnectivityManager.NetworkCallback() {
                            override fun onAvailable(network: Network) {
                                // setUnderlyingNetworks names the real network that carries the
                                // tunnel; null on loss hands the choice back to the system's
                                // default network.
                                setUnderlyingNetworks(arrayOf(network))
                            }

                            override fun onCapabilitiesChanged(
                                network: Network,
                                networkCapabilities: NetworkCapabilities,
                            ) {
                                setUnderlyingNetworks(arrayOf(network))
                            }

                            override fun onLost(network: Network) {
                                setUnderlyingNetworks(null)
                            }
                        }
                    }
                    if (connectivityManager == null) {
                        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    }

                    // Runs on every START with the same request and callback; any Throwable is
                    // printed and the start continues without it.
                    connectivityManager?.requestNetwork(networkRequest!!, networkCallback!!)
                    networkCallbackRegistered = true
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }

            }
            //请求
            vpnInterface = establishTunnel(packageName,otherAppPackageName,dns,forceProxyAll,includeSelfApp)
            if (vpnInterface != null) {
                // The Elvis return only lets the mutable property be passed as non-null.
                startAccEngine(vpnInterface ?: return, config)
            } else {
                AccBroadcastSender.notifyStartFailure(this,"connect method exception, ParcelFileDescriptor is null")
            }
        } catch (e: Exception) {
            AppLog.info("AccService", "connect() sendAccStartFailure  " + e.message)
            // Any exception before the engine starts is broadcast as a start failure and the
            // process exits; failures inside startAccEngine are handled there through disconnect.
            AccBroadcastSender.notifyStartFailure(this,"connect method exception, " + DeviceInfoUtil.throwableToString(e))
            closeVpnInterface()
            stopForegroundNotification()
            saveRunningState(false)
            exitProcess(0)
        }
    }
    /**
     * 请求VPN服务
     * @param packageName 要加速的包名
     * @param otherAppPackageName 其他要加速的包名
     * @param dns vlan分配的DNS
     * @param proxyAllApp 是否代理全部app
     * @param includeSelfApp 是否代理自身应用
     *
     */
    private fun establishTunnel(packageName: String,otherAppPackageName:String?,dns:String?,proxyAllApp:Boolean,includeSelfApp:Boolean):ParcelFileDescriptor{
        // 创建基础VPN构建器
        val builder = Builder()
        // 设置VPN会话名称
        builder.setSession(resources.getString(R.string.evmeria_service_name))
            .setMtu(1500)
            .addAddress("10.26.26.2", 32)  // 创建一个32位的子网
            .addRoute("0.0.0.0", 0)  // 默认将所有流量重定向到VPN
            .setConfigureIntent(configureIntent!!)
            .setBlocking(false)

        // A single Builder cannot mix allowed and disallowed applications, so each branch below
        // uses only one kind. addAllowedApplication throws for a package that is not installed, so
        // each package is allowed on its own and a missing one is skipped.
        var allowedCount = 0
        fun allow(name: String) {
            try {
                builder.addAllowedApplication(name)
                allowedCount++
            } catch (e: PackageManager.NameNotFoundException) {
                AppLog.error("AccService", e.message)
            }
        }
        try {
            // 根据条件配置应用程序代理/排除
            if (fakeSpeedMode == 1) {
                // 虚速模式只允许自身应用，不代理其他任何应用
                allow(DeviceInfoUtil.getPackageName(this))
                AppLog.info("AccService", "isFakeSpeed 只代理自身应用")
            } else {
                if (proxyAllApp) {
                    AppLog.info("AccService", "全代理")
                    if (!includeSelfApp) {
                        // Unless includeSelfApp is set, this app's own traffic goes around the
                        // tunnel.
                        builder.addDisallowedApplication(DeviceInfoUtil.getPackageName(this))
                    }
                    // 添加所有不允许代理的应用
                    AppList.getDisallowedApps().forEach { app ->
                        builder.addDisallowedApplication(app)
                    }
                } else {
                    // 添加指定的要代理的应用程序
                    AppLog.info("AccService", "非全代理")
                    allow(packageName)
                    // 添加所有允许代理的应用列表
                    AppList.getAllowedApps().forEach { app ->
                        allow(app)
                    }
                    // 添加额外的包名
                    val otherNames = otherAppPackageName?.split(",")
                    // Example: "a.b, ,c.d" splits into three parts; trimming leaves "a.b", "" and
                    // "c.d", and the blank one is skipped, so two packages are allowed.
                    otherNames?.forEach {
                        val packName = it.trim()
                        if (packName.isNotEmpty()) {
                            allow(packName)
                        }
                    }
                    if (includeSelfApp) {
                        allow(DeviceInfoUtil.getPackageName(this))
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.error("AccService", e.message)
        }
        // A tunnel with no allowed app would carry every app, so the start fails instead.
        if (allowedCount == 0 && (fakeSpeedMode == 1 || !proxyAllApp)) {
            throw IllegalStateException("none of the apps to accelerate is installed: $packageName")
        }

        // 添加DNS服务器（如果提供了有效的DNS）
        if (!dns.isNullOrEmpty()) {
            try {
                val list = Gson().fromJson<List<String>>(
                    dns,
                    object : TypeToken<List<String>>() {}.type
                )
                list.forEach { dnsAddress ->
                    val split = dnsAddress.split(":")
                    // Each entry must be "host:port" with a positive numeric port; only the host
                    // is used, because addDnsServer takes an InetAddress. A port above 65535 makes
                    // InetSocketAddress throw, and the outer catch then drops that entry and all
                    // later ones.
                    if (split.size == 2 && split[0].isNotEmpty() && split[1].isNumeric() && split[1].toInt() > 0) {
                        val address = InetSocketAddress(split[0], split[1].toInt())
                        builder.addDnsServer(address.address)
                    }
                }
            } catch (e: Exception) {
                AppLog.error("AccService", e.message)
            }
        }
        // establish returns null when the app is not prepared as the VPN or has lost that role;
        // the !! turns that into an exception that startVpn's catch reports.
        return builder.establish()!!
    }
    /**
     * 开启VPN服务，并加载虚速或者加速引擎
     * @param fd PFD
     * @param proxyConfig 代理配置信息
     *
     */
    private fun startAccEngine(fd:ParcelFileDescriptor,proxyConfig:String){
        try {
            AppLog.info(
                "AccService", "启动加速引擎 proxyConfig : $proxyConfig\nwhiteListJson : $whiteListJson", true
            )
            // An empty whitelist is broadcast as a start failure, yet the engine is still
            // configured and started with it.
            if (whiteListJson.isEmpty()) {
                AppLog.info("AccService", "whiteList 未获取")
                AccBroadcastSender.notifyStartFailure(this,"whiteList 未获取")
            }
            // Order is whitelist, proxy config, mode, then Start; Start gets the tunnel's int fd
            // while vpnInterface keeps owning the descriptor and closes it on teardown.
            getAccApi().SetWhitelist(whiteListJson)

            //设置代理信息
            getAccApi().Configure(proxyConfig)
            //设置双上行还是单上行
           switchEngineMode()

            AppLog.info("AccService", "AccApi Start before")

            //启动加速引擎
            getAccApi().Start(fd.fd)

            AppLog.info("AccService", "AccApi Start after")
        } catch (e: Exception) {
            AppLog.info("AccService", "startAcc() sendAccStartFailure  " + e.message)
            AccBroadcastSender.notifyStartFailure(this,"startAcc method exception, " + DeviceInfoUtil.throwableToString(e))
            // disconnect ends the process, so a failed engine start also releases the tunnel,
            // receiver and notification.
            disconnect()
        }
    }

    /**
     * 获取通知管理器
     * Get the notification manager
     */
    private fun getNotificationManager(): NotificationManager? {
        // Cached after the first lookup, so later calls reuse the same manager.
        if (notificationManager == null) {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager
    }

    /**
     * 启动前台通知
     * Start the foreground notification
     */
    private fun startForegroundNotification() {

        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        //默认pendingIntent
        val uriNotification = Uri.parse(AppConstants.NOTIFICATION_URI)
        val startIntent = Intent("com.evmeria.sdk",uriNotification)
        // Rebuilt on every call with request code 0 and FLAG_UPDATE_CURRENT, so it matches the
        // PendingIntent made in onCreate.
        configureIntent = PendingIntent.getActivity(
            this, 0, startIntent,
            pendingIntentFlags
        )

        // Same request code and an equal intent, so the system returns the same PendingIntent as
        // configureIntent even though the context differs.
        val notificationIntent = PendingIntent.getActivity(
            applicationContext, 0,
            startIntent,
            pendingIntentFlags
        )

        val stopIntent = Intent("com.evmeria.sdk.action.service")
        // Limiting the broadcast to this package keeps other apps from receiving the stop; the
        // "key" value 4 is the same value that stop() passes.
        stopIntent.setPackage(DeviceInfoUtil.getPackageName(this))

        stopIntent.putExtra(
            "key",
            4
        )
        val stopPendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            1, stopIntent, pendingIntentFlags
        )

        // Notification channels exist only from API 26; on older versions the empty channel id is
        // not used.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            ""
        }

        try {
            val vpnServiceName = getString(R.string.evmeria_notification_title)

            var contentTitle = vpnServiceName
            // Example: gameName "X" gives the title "<notification title> X", while a null or
            // empty name keeps the plain title.
            if (!TextUtils.isEmpty(gameName)) {
                contentTitle = "$vpnServiceName $gameName"
            }

            val builder = NotificationCompat.Builder(
                applicationContext,
                channelId
            )
                .setSmallIcon(R.mipmap.evmeria_icon_notification)
                .setSubText(resources.getString(R.string.evmeria_notification_subtitle))
                .setContentTitle(contentTitle)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(notificationIntent)
                .addAction(R.drawable.evmeria_close, getString(R.string.evmeria_stop), stopPendingIntent)
                // The builder is stored even when NotificationData is used, but
                // updateNotificationText then returns before reaching it.
                notificationBuilder = builder
                if (notificationData != null) {
                    // Posts the caller's own id and notification, so the id 1 updates from
                    // updateNotificationText do not change it.
                    startForeground(notificationData!!.notificationId, notificationData!!.notification)
                } else {
                    startForeground(1, builder.build())
                }

        } catch (e: Exception) {
            // Failures are only logged; a service started with startForegroundService that never
            // reaches startForeground is then failed by the system.
            AppLog.error("AccService", e.message)
        }

    }

    /**
     * 保护Socket
     * @param socket 设置socket ([Int])
     * @return [Boolean]
     */
    fun protectSocket(socket: Int): Boolean {
        // protect sends this socket's traffic around the tunnel, so connections made through it do
        // not loop back into the VPN; false means the socket could not be protected.
        return protect(socket)
    }


    /**
     * 来自Native的回调信息
     *
     * @param event 事件码
     * @param data  数据
     */
    fun onEvent(event: String?,data: String?): String {
        AppLog.info("AccService", "onEvent-->$event-->$data")

        when (event) {
            // 获取本地网络类型
            "LocalNetType" -> return "UNKNOWN"
            // 本地网络状态，在主线程更新通知栏
            "localnetstatus" -> Handler(Looper.getMainLooper()).post{
                // The work is posted to the main looper because onEvent may be called on any
                // thread while the notification, the toast and lastDelayAlertTime are handled on
                // the main thread; onEvent returns before the post runs.
                when (data) {
                    NOTIFY_CONNECT_DELAY_HIGH -> {
                        updateNotificationText(getString(R.string.evmeria_delay_high),"#F04747")
                        // 延迟过高提醒
                        val currentTime = System.currentTimeMillis()
                        // 600000 ms is ten minutes. Example: alerts at minute 0 and minute 11 each
                        // show a toast, while one at minute 5 only updates the text.
                        if (lastDelayAlertTime == 0L ||
                            currentTime - lastDelayAlertTime > 600000L
                        ) {
                            lastDelayAlertTime = currentTime
                            ToastManager.showStringRes(R.string.evmeria_delay_high, this)
                        }
                    }

                    NOTIFY_CONNECT_UNSTABLE -> {
                        updateNotificationText(getString(R.string.evmeria_net_unstatable),"#F04747")
                        // 不稳定网络警告
                        val currentTime = System.currentTimeMillis()
                        // Shares lastDelayAlertTime with the high-delay case, so an unstable event
                        // opens a ten-minute window that suppresses high-delay toasts, though no
                        // toast is shown here.
                        if (lastDelayAlertTime == 0L ||
                            currentTime - lastDelayAlertTime > 600000L
                        ) {
                            lastDelayAlertTime = currentTime
                        }
                    }

                    else -> {
                        // A null description with no color takes the plain branch and clears the
                        // content text.
                        updateNotificationText(null)
                    }
                }
            }
        }
        // Every event other than LocalNetType, including localnetstatus, returns an empty string.
        return ""
    }

}
