/*
 * Drives one CaptureVpnService through a Robolectric ServiceController. The first delivery creates
 * the service and waits for its status server. Each delivery calls onStartCommand with a rising
 * start id, and a service that stopped itself is destroyed at once. destroy joins the Go core
 * threads and then drains the main looper, so the callbacks they posted run before a test asserts.
 * After destroy, the next delivery builds a fresh service.
 */
package com.cyratro.mobile

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

// 测试与示例共用：做 Android 系统的那一份（Robolectric 只记录、不执行）：把模块、通知、闹钟发出的服务 intent
// 交给 CaptureVpnService（create、onStartCommand、stopSelf 后 destroy），并跑主线程 looper。
class AndroidHost {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null while no service exists, so service then reads null, as tests expect after a stop.
     */
    private var controller: ServiceController<CaptureVpnService>? = null
    /**
     * Never reset, so start ids keep rising across service instances.
     */
    private var startId = 0

    val service: CaptureVpnService? get() = controller?.get()

    /** 交付所有已发出、尚未交付的服务 intent。 */
    fun deliverStartedServices() {
        // Reads the queue again after each delivery, so intents started while delivering are also
        // run.
        while (true) deliver(shadowOf(app).nextStartedService ?: break)
        idle()
    }

    /** 一次 onStartCommand；intent 为 null 即系统按 START_STICKY 重建服务。 */
    fun deliver(intent: Intent?) {
        val c = controller ?: Robolectric.buildService(CaptureVpnService::class.java).create().also {
            controller = it
            // Waits before the first onStartCommand, so destroy never races a server that is still
            // binding.
            awaitStatusServer(it.get())
        }
        c.get().onStartCommand(intent, 0, ++startId)
        // Mirrors Android destroying a service after stopSelf.
        if (shadowOf(c.get()).isStoppedBySelf) destroy()
    }

    fun destroy() {
        controller?.destroy()
        controller = null
        // Threads are joined before idle, so the completions they posted run in this idle.
        awaitGoThreads()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** 用户的设备装有游戏。 */
    fun installGame() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = CaptureVpnService.GAME_PKG
        applicationInfo = ApplicationInfo().apply { packageName = CaptureVpnService.GAME_PKG }
    })

    /** 等 Go 核心线程（zcg-go-tun）都结束，它们的收尾已投递到主线程。 */
    fun awaitGoThreads() {
        // Waits up to 5 s per thread; threads with any other name are not waited for.
        Thread.getAllStackTraces().keys.filter { it.name == "zcg-go-tun" }.forEach { it.join(5000) }
    }

    // 状态服务在自己的线程里绑定端口：等它就绪，destroy 才关得掉它
    private fun awaitStatusServer(s: CaptureVpnService) {
        // Reads the private field by reflection, so renaming statusServer in the service makes
        // this throw NoSuchFieldException.
        val f = CaptureVpnService::class.java.getDeclaredField("statusServer").apply { isAccessible = true }
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 5 ms and gives up silently after 5 s.
        while (f.get(s) == null && System.currentTimeMillis() < deadline) Thread.sleep(5)
    }
}
