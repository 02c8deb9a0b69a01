/*
 * Runs a foreground VpnService that builds a TUN interface, hands its file descriptor to the Go
 * Bridge, and keeps capture alive across system restarts and unexpected core exits. onStartCommand
 * turns intent actions (start, stop, pause, resume, or no intent after a sticky restart) into
 * calls to startCapture and stopCapture. The running flag, tunFd and bridge live in the companion
 * object and are shared by the Go thread, the main thread, the notification and the loopback
 * status server. A capture thread's exit is handled on the main thread by onGoThreadExited, which
 * decides whether to schedule a delayed reconnect from the credentials saved in Prefs.
 */
package com.cyratro.mobile

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import java.net.InetAddress
import java.net.ServerSocket

import zcg.Bridge
import zcg.Protector

// 采集前台服务：长驻 + 前台通知；把建立好的 TUN fd 交给 Go gomobile Bridge。
// 白名单模式只接管游戏进程流量；暂停只影响本地落库。
class CaptureVpnService : VpnService() {
    /**
     * Takes the Go-thread cleanup and the delayed reconnect runnables; onDestroy clears all of its
     * callbacks, so a pending reconnect dies with the service.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 用户主动停止（区别于 onRevoke / Go 异常退出，后者触发自动重连）
    @Volatile private var userStopped = false
    /**
     * Counts consecutive unexpected core exits. Only the explicit ACTION_START path resets it, so
     * it keeps growing across automatic reconnects.
     */
    private var reconnectAttempts = 0

    /**
     * Order matters: Prefs must be initialised before onStartCommand reads Prefs.sp, and the
     * bridge hooks are set here so they exist before any startCapture call.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        // 初始化持久化
        Prefs.init(this)
        scheduleWatchdog()
        // 启动标记日志：确认服务进程确实被拉起
        Log.i(TAG, "[vpn] service onCreate")
        createChannel()
        startStatusServer()
        // 初始化 Go Bridge：socket 保护、日志转发、数据目录
        bridge.setProtector(object : Protector {
            // 不做 socket 保护，直接放行
            override fun protect(fd: Long): Boolean = true
        })
        // Each Go log line goes both to logcat and to the event bus for the UI.
        bridge.setLogger { s ->
            Log.i(TAG, s)
            ZcgEventBus.emitLog(s)
        }
        bridge.setDataDir(filesDir.absolutePath)
    }

    /**
     * A null intent means the system recreated the service; every other call is dispatched on the
     * action string, and unknown actions fall through to START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 启动/动作标记：能看到 action 才说明 onStartCommand 真的执行了
        Log.i(TAG, "[vpn] onStartCommand action=${intent?.action}")
        // 无 intent：系统按 START_STICKY 重建服务时不带 action，用持久化凭证自动恢复采集。
        // 须先 startForeground 再启动核心。
        if (intent == null) {
            // A missing key and a null value both become empty, and empty credentials skip the
            // recovery.
            val server = Prefs.sp.getString(KEY_LAST_SERVER, "") ?: ""
            val token = Prefs.sp.getString(KEY_LAST_TOKEN, "") ?: ""
            if (!running && server.isNotEmpty() && token.isNotEmpty()) {
                Log.i(TAG, "[vpn] 服务被系统重启（无 intent），凭持久化凭证自动恢复采集")
                ZcgEventBus.emitLog("服务被系统重启，正在自动恢复采集…")
                startForeground(NOTIFICATION_ID, buildNotification())
                startCapture(server, token)
            }
            // 无凭证或已在运行则不做处理
            return START_STICKY
        }
        when (intent.action) {
            ACTION_STOP -> {
                // Setting this before stopCapture also makes a reconnect already queued by
                // onGoThreadExited bail out, because that runnable rechecks userStopped.
                userStopped = true
                // Clears the persisted intent to capture, so later checks of this key see that the
                // user wanted capture off.
                Prefs.sp.edit().putBoolean(KEY_CAPTURE_SHOULD_RUN, false).apply()
                cancelWatchdog()
                stopCapture()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> {
                // Pausing only changes the bridge state. The rebuilt notification reads the paused
                // state back from statusJSON and switches its button to resume.
                bridge.setPaused(true)
                ZcgEventBus.emitLog("通知栏：采集已暂停记录（游戏网络不受影响）")
                refreshNotification()
            }
            ACTION_RESUME -> {
                bridge.setPaused(false)
                ZcgEventBus.emitLog("通知栏：采集已恢复记录")
                refreshNotification()
            }
            ACTION_START -> {
                // 采集已在运行则忽略重复启动（防双开 TUN），并提示用户已在运行中
                if (running) {
                    Log.i(TAG, "[vpn] 已在采集中，忽略重复启动")
                    ZcgEventBus.emitLog("采集已在运行中，本次点击已忽略")
                    return START_STICKY
                }
                // If either extra is missing, the method returns before startForeground, so no
                // notification is posted.
                val server = intent.getStringExtra(EXTRA_SERVER) ?: return START_NOT_STICKY
                val token = intent.getStringExtra(EXTRA_TOKEN) ?: return START_NOT_STICKY
                // Must come before prepare() and startCapture so the foreground service is
                // promoted promptly. Missing extras return before this point.
                startForeground(NOTIFICATION_ID, buildNotification())
                // 未授权则拉起系统授权页（需用户手点一次"开始采集"）
                val prepare = VpnService.prepare(this)
                // A non-null intent means the app holds no VPN consent yet. The service stops, and
                // the user must start again after allowing.
                if (prepare != null) {
                    // 带清晰指引：授权框中必须点「允许」，之后再点一次开始采集
                    Log.i(TAG, "[vpn] 未授权，拉起系统授权页（允许后需再点一次开始采集）")
                    ZcgEventBus.emitLog("需要 VPN 授权：请在系统弹窗中点「允许」，回到 app 后再点一次「开始采集」")
                    prepare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(prepare)
                    stopSelf()
                    return START_NOT_STICKY
                }
                // 授权已就绪：记录意图 + 重置自动重连计数，再启动核心
                userStopped = false
                reconnectAttempts = 0
                startCapture(server, token)
            }
        }
        return START_STICKY
    }

    /**
     * Saves the credentials, configures and establishes the TUN, marks the service running, then
     * starts the blocking Go core on its own thread. Any configuration or establish failure stops
     * the service without setting running.
     */
    private fun startCapture(server: String, token: String) {
        // 保存最近一次连接凭证（用于自动重连）
        Prefs.sp.edit().putString(KEY_LAST_SERVER, server).putString(KEY_LAST_TOKEN, token).apply()
        val builder = Builder()
            .setSession("佐丞阁采集")
            .setMtu(1500)
            .addAddress(TUN_ADDR, TUN_PREFIX)
            .addDnsServer(DNS_SERVER)
            .addRoute("0.0.0.0", 0)
        // 白名单模式：只把游戏这一个 app 的流量接管进 VPN，其余 app 不走 TUN。未安装则回退全量接管。
        try {
            // getApplicationInfo throws when the package is absent, and that exception is turned
            // into false.
            val installed = try {
                packageManager.getApplicationInfo(GAME_PKG, 0); true
            } catch (e: Exception) { false }
            builder.apply {
                if (installed) {
                    Log.i(TAG, "[vpn] 白名单模式：只接管 $GAME_PKG，其余 app 零影响")
                    // 只放行游戏包名，其它 app 不走 TUN
                    addAllowedApplication(GAME_PKG)
                } else {
                    Log.w(TAG, "[vpn] 未安装 $GAME_PKG，退回全量接管（排除自身）")
                    ZcgEventBus.emitLog("未找到游戏包名 $GAME_PKG，退回全量接管模式")
                    // 退回时排除自身
                    addDisallowedApplication(packageName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[vpn] VPN 配置失败: $e")
            ZcgEventBus.emitLog("VPN 配置失败（应用过滤）：$e")
            stopSelf(); return
        }
        Log.i(TAG, "[vpn] 已授权，establish TUN…")
        // establish returns null when the app is not prepared for VPN use.
        val pfd: ParcelFileDescriptor? = builder.establish()
        if (pfd == null) {
            Log.e(TAG, "VPN 建链失败（用户拒绝授权或系统限制）")
            ZcgEventBus.emitLog("VPN 建链失败（授权被拒绝？）")
            stopSelf(); return
        }
        // The descriptor is stored before the thread starts, so the thread's cleanup can later
        // compare its own pfd against the current one by identity.
        tunFd = pfd
        running = true
        Prefs.sp.edit().putBoolean(KEY_CAPTURE_SHOULD_RUN, true).apply()
        ZcgEventBus.emitState()
        refreshNotification()
        // 启动悬浮窗小条（需用户在系统设置授予"显示在应用上层"）
        startOverlayIfNeeded()
        // Go 侧 RunTUN 阻塞跑在独立线程；fd 交给 Go 接管。启动失败原因写进 ZcgEventBus，
        // 线程退出后统一清理并视情况自动重连。
        Thread({
            // Blocks until the Go core returns; an empty string means it ended without an error.
            val err = bridge.start(server, token, filesDir.absolutePath, pfd.fd.toLong())
            if (err.isNotEmpty()) {
                Log.e(TAG, "Go 核心启动失败: $err")
                ZcgEventBus.emitLog("核心启动失败：$err")
            }
            Log.i(TAG, "[vpn] Go RunTUN 线程结束")
            // The cleanup runs on the main thread, and only while this thread's TUN is still the
            // current one: after a stop (user, revoke, destroy) or a new start it belongs to no one.
            mainHandler.post { if (tunFd === pfd) onGoThreadExited() }
        }, "zcg-go-tun").start()
    }

    /**
     * Stops the bridge before closing the descriptor. It also works when nothing is running: the
     * close is null-safe and the flags are simply reset.
     */
    private fun stopCapture() {
        bridge.stop()
        running = false
        tunFd?.close(); tunFd = null
        hideOverlay()
        ZcgEventBus.emitState()
    }

    // AlarmManager 每 60 秒触发一次 CaptureAlarmReceiver 兜底保活（非精确重复闹钟）。
    private fun scheduleWatchdog() {
        // The same request code and intent are used in cancelWatchdog, so both build a matching
        // PendingIntent and cancel can find the alarm.
        val pi = PendingIntent.getBroadcast(this, NOTIFICATION_ID,
            Intent(this, CaptureAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = getSystemService(ALARM_SERVICE) as? AlarmManager ?: return
        // The first broadcast comes 60 s after scheduling, then about every 60 s, and it can wake
        // the device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 60_000, 60_000L, pi)
    }
    private fun cancelWatchdog() {
        val am = getSystemService(ALARM_SERVICE) as? AlarmManager ?: return
        am.cancel(PendingIntent.getBroadcast(this, NOTIFICATION_ID,
            Intent(this, CaptureAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    // Go RunTUN 线程终止后的清理 + 自动重连。用户主动停止则不重连；意外退出则按次数线性退避（上限 15 秒）自动重连。
    private fun onGoThreadExited() {
        // Stops (user stop, revoke, destroy) go through stopCapture, which clears tunFd, so they
        // never get here: capture was still running when the Go core exited.
        running = false
        // These steps repeat stopCapture without bridge.stop, because the core has already
        // returned.
        tunFd?.close(); tunFd = null
        hideOverlay()
        ZcgEventBus.emitState()
        refreshNotification()
        // This return path keeps the notification cancelled, since refreshNotification above ran
        // with running false.
        if (userStopped) return
        val attempts = reconnectAttempts + 1; reconnectAttempts = attempts
        // The seventh consecutive exit gives up until the user starts capture again, which resets
        // the counter.
        if (attempts > RECONNECT_MAX_ATTEMPTS) {
            ZcgEventBus.emitLog("多次自动重连失败，请回到 App 手动重新开启采集")
            return
        }
        // Attempt 1 waits 2000 ms, attempt 3 waits 6000 ms, and attempt 6 waits 12000 ms, the
        // longest wait allowed by the six-attempt limit.
        val delayMs = (2000L * attempts).coerceAtMost(15000L)
        // Integer division, so 6000 ms is shown as 6 seconds.
        ZcgEventBus.emitLog("连接断开，${(delayMs/1000)} 秒后自动重连（第 $reconnectAttempts 次）…")
        mainHandler.postDelayed({
            // Rechecks at fire time, because the user may have stopped, or capture may have been
            // restarted, during the wait.
            if (!userStopped && !running) {
                val s = Prefs.sp.getString(KEY_LAST_SERVER, "") ?: ""
                val t = Prefs.sp.getString(KEY_LAST_TOKEN, "") ?: ""
                if (s.isNotEmpty() && t.isNotEmpty()) startCapture(s, t)
            }
        }, delayMs)
    }

    // 系统/用户撤销 VPN 授权时：关闭采集并停服务。
    override fun onRevoke() { stopCapture(); stopSelf() }

    // ---- 游戏内悬浮窗：需用户开"显示在其他应用上层"；未授权不影响采集本身 ----
    private fun startOverlayIfNeeded() {
        // The overlay is on unless the user has turned it off.
        if (!Prefs.sp.getBoolean(KEY_OVERLAY_ON, true)) return
        if (!Settings.canDrawOverlays(this)) {
            // 发到事件总线，供采集页展示提示
            ZcgEventBus.emitLog("悬浮窗未开启：到系统设置授予「显示在应用上层」后可在采集页打开")
            // 同时弹 Toast 提示开启路径
            Toast.makeText(
                this,
                "悬浮窗未开启：系统设置 → 应用 → 佐丞阁 → 允许「显示在应用上层」",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Posting means a hideOverlay posted earlier runs first, so show and hide stay in call
        // order.
        overlayHandler.post {
            try {
                OverlayWindow.show(this, bridge)
                // Starts the once-per-second refresh chain run by overlayTick.
                overlayHandler.postDelayed(overlayTick, 1000)
            } catch (e: Exception) { Log.e(TAG, "[overlay] 显示失败: $e") }
        }
    }
    /**
     * Public entry points, reachable through instance, for other components to toggle the overlay.
     */
    fun startOverlayNow() { startOverlayIfNeeded() }
    fun hideOverlayNow() { hideOverlay() }

    private val overlayHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while capture runs and the window is visible, so the chain ends on
     * its own once either becomes false.
     */
    private val overlayTick = object : Runnable {
        override fun run() {
            if (running && OverlayWindow.isShowing()) {
                OverlayWindow.update(bridge)
                overlayHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Runs on the same handler as the show, then removes any pending tick.
     */
    private fun hideOverlay() {
        overlayHandler.post {
            try { OverlayWindow.hide(this) } catch (e: Exception) {}
            overlayHandler.removeCallbacks(overlayTick)
        }
    }

    override fun onDestroy() {
        // 等待中的自动重连随服务一起取消
        mainHandler.removeCallbacksAndMessages(null)
        hideOverlay()
        stopCapture()
        stopStatusServer()
        instance = null
        super.onDestroy()
    }

    // 本地 HTTP（127.0.0.1:17621）：GET /status 返回运行状态 JSON
    private var statusServer: ServerSocket? = null

    /**
     * statusServer is only set inside the thread after the bind succeeds, so this check guards
     * repeat calls once the server is listening.
     */
    private fun startStatusServer() {
        if (statusServer != null) return
        val t = Thread({
            try {
                val listener = ServerSocket(17621, 50, InetAddress.getByName("127.0.0.1"))
                statusServer = listener
                // When stopStatusServer closes the listener, accept throws and the loop breaks.
                while (!listener.isClosed) {
                    val sock = try {
                        listener.accept()
                    } catch (e: Exception) {
                        break
                    }
                    try {
                        // Requests are served one at a time on this thread. The 2 s read timeout
                        // stops a silent client from holding it, and the timeout exception is
                        // swallowed before the socket is closed.
                        sock.soTimeout = 2000
                        val reader = sock.getInputStream().bufferedReader()
                        // Only the request line decides the response; the header lines are read
                        // and discarded.
                        val req = reader.readLine() ?: throw java.io.IOException("empty request")
                        // 读掉请求头（到空行）
                        while (reader.readLine()?.isNotEmpty() == true) {
                            // drain
                        }
                        // Any other request line still gets status 200, with an error JSON body.
                        val body =
                            if (req.startsWith("GET /status")) bridge.statusJSON()
                            else "{\"error\":\"not found\"}"
                        // Content-Length is taken from the encoded bytes, not the character count,
                        // so non-ASCII JSON is measured correctly.
                        val bytes = body.toByteArray()
                        val http =
                            "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
                        sock.getOutputStream().apply {
                            write(http.toByteArray())
                            write(bytes)
                            flush()
                        }
                    } catch (_: Exception) {
                    } finally {
                        try {
                            sock.close()
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[status-http] 退出: $e")
            }
        })
        t.name = "zcg-status-http"; t.isDaemon = true; t.start()
    }

    /**
     * Closing the socket ends the accept loop, and clearing the field lets startStatusServer run
     * again.
     */
    private fun stopStatusServer() {
        try {
            statusServer?.close()
        } catch (_: Exception) {
        }
        statusServer = null
    }

    private fun createChannel() {
        // Low importance posts the channel's notifications without sound.
        val ch = NotificationChannel(CHANNEL_ID, "佐丞阁采集", NotificationManager.IMPORTANCE_LOW)
        ch.description = "游戏数据采集中（仅接管游戏进程流量）"
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    /**
     * Builds the notification from the current running flag and the bridge's pause state. The
     * pause state is found by searching statusJSON for a substring, and any exception counts as
     * not paused.
     */
    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(this, CHANNEL_ID)
        val paused = try {
            bridge.statusJSON().contains("\"paused\":true")
        } catch (_: Exception) { false }
        // Each button gets its own action and request code (11, 12, 13), so the three
        // PendingIntents stay distinct.
        fun action(action: String, req: Int): PendingIntent =
            PendingIntent.getService(
                this@CaptureVpnService, req,
                Intent(this@CaptureVpnService, CaptureVpnService::class.java).apply { this.action = action },
                PendingIntent.FLAG_IMMUTABLE)
        // Running and not paused shows pause; running and paused shows resume; when not running,
        // only the stop button is added.
        if (running && !paused) {
            builder.addAction(Notification.Action.Builder(
                null, "暂停记录", action(ACTION_PAUSE, 11)).build())
        } else if (running && paused) {
            builder.addAction(Notification.Action.Builder(
                null, "恢复记录", action(ACTION_RESUME, 12)).build())
        }
        builder.addAction(Notification.Action.Builder(
            null, "停止采集", action(ACTION_STOP, 13)).build())
        return builder
            .setContentTitle(if (running && paused) "佐丞阁采集已暂停" else "佐丞阁采集运行中")
            .setContentText(
                if (running && paused) "游戏网络正常，暂停期间的战报不入库"
                else "正在为同盟采集战报数据")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * Posts the rebuilt notification only while running; otherwise it removes it.
     */
    private fun refreshNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        if (running) try { nm.notify(NOTIFICATION_ID, buildNotification()) } catch (_: Exception) {}
        else nm.cancel(NOTIFICATION_ID)
    }

    /**
     * Process-wide state, so other components can read running, instance, tunFd and bridge without
     * binding to the service.
     */
    companion object {
        const val CHANNEL_ID = "zcg_capture"
        const val NOTIFICATION_ID = 1001
        const val ACTION_START = "com.cyratro.mobile.START"
        const val ACTION_STOP = "com.cyratro.mobile.STOP"
        const val ACTION_PAUSE = "com.cyratro.mobile.PAUSE"
        const val ACTION_RESUME = "com.cyratro.mobile.RESUME"
        const val EXTRA_SERVER = "server"
        const val EXTRA_TOKEN = "token"
        // 白名单接管的游戏包名
        const val GAME_PKG = "com.netease.stzb.netease"
        // TUN 参数
        private const val TUN_ADDR = "10.111.0.1"
        private const val TUN_PREFIX = 24
        private const val DNS_SERVER = "223.5.5.5"
        // 持久化 key：记录采集意图（下次启动是否应自动恢复）+ 最近一次连接凭证
        const val KEY_CAPTURE_SHOULD_RUN = "capture_should_run"
        const val KEY_LAST_SERVER = "last_server"
        const val KEY_LAST_TOKEN = "last_token"
        const val KEY_OVERLAY_ON = "overlay_on"
        /**
         * Number of consecutive automatic reconnects allowed before onGoThreadExited stops
         * scheduling more.
         */
        private const val RECONNECT_MAX_ATTEMPTS = 6
        /**
         * Written on the main thread and read from other threads, hence volatile; only this class
         * can set it.
         */
        @Volatile
        var running: Boolean = false; private set
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not
         * alive.
         */
        @Volatile
        var instance: CaptureVpnService? = null; private set
        const val TAG = "zcg"
        // 当前 TUN 的 fd，停止采集时关闭
        @Volatile
        var tunFd: ParcelFileDescriptor? = null; private set
        // gomobile 生成的 Bridge 类实例（包名 zcg，类名 Bridge），Lazy 保证首次访问才构造
        val bridge: Bridge by lazy { Bridge() }
    }
}
