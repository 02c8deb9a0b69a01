/*
 * Tests CaptureVpnService through the page module and AndroidHost, with ShadowBridge as the core
 * and ShadowVpnServiceBuilder recording the TUN setup. Capture is started, then driven by page
 * calls, service intents, the watchdog alarm, onRevoke or forced connection drops. The tests check
 * the core status JSON, events, notification, alarms, preferences and overlay. Time on the main
 * looper is simulated with idleFor, while core threads are real and are joined before results are
 * checked.
 */
package com.cyratro.mobile

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CaptureVpnServiceTest : JobsTestBase() {
    /**
     * The notification the service posts under its id, as the NotificationManager shadow recorded
     * it.
     */
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(CaptureVpnService.NOTIFICATION_ID)

    private fun serviceIntent(action: String) =
        Intent(app, CaptureVpnService::class.java).setAction(action)

    @Test fun startCaptureRunsCoreWithTun() {
        startCapture("127.0.0.1:9443")
        assertTrue(CaptureVpnService.running)
        // Starting persists the wish to capture, which the watchdog reads.
        assertTrue(prefs.getBoolean("capture_should_run", false))
        assertEquals("127.0.0.1:9443", status().getString("server"))
        assertTrue(events.any { it.getString("type") == "state" && it.getBoolean("running") })
        assertTrue(shadowOf(android.service).lastForegroundNotification != null)
        // Starting also schedules the watchdog alarm.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
        // 未装游戏：退回全量接管，排除自身并提示
        val tun = ShadowVpnServiceBuilder.lastEstablished
        assertEquals(listOf(app.packageName), tun.disallowedApplications)
        assertTrue(tun.allowedApplications.isEmpty())
        assertTrue(logs().any { it.startsWith("未找到游戏包名") })
    }

    @Test fun tunAllowsOnlyInstalledGame() {
        android.installGame()
        startCapture()
        val tun = ShadowVpnServiceBuilder.lastEstablished
        // With the game installed, only the game goes through the TUN and nothing is excluded.
        assertEquals(listOf(CaptureVpnService.GAME_PKG), tun.allowedApplications)
        assertTrue(tun.disallowedApplications.isEmpty())
    }

    @Test fun repeatedStartIgnoredAndStartWithoutExtrasDoesNothing() {
        // A start intent without server and token extras leaves capture off and posts no
        // notification.
        android.deliver(serviceIntent(CaptureVpnService.ACTION_START))
        assertFalse(CaptureVpnService.running)
        assertNull(shadowOf(android.service).lastForegroundNotification)
        startCapture("first")
        // A second start while running keeps the first server and only logs that it was ignored.
        android.deliver(serviceIntent(CaptureVpnService.ACTION_START)
            .putExtra("server", "second").putExtra("token", "t"))
        assertEquals("first", status().getString("server"))
        assertTrue(logs().contains("采集已在运行中，本次点击已忽略"))
    }

    @Test fun stopEndsCaptureAndService() {
        startCapture()
        zcg.stop(reply())
        // stop only sends the stop intent; the service acts once it is delivered here.
        android.deliverStartedServices()
        assertEquals(com.alibaba.fastjson.JSONObject().fluentPut("ok", true), replies.last())
        assertFalse(CaptureVpnService.running)
        assertFalse(status().getBoolean("running"))
        assertFalse(prefs.getBoolean("capture_should_run", true))
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertNull(android.service)
        assertFalse(events.last().getBoolean("running"))
    }

    @Test fun quickRestartAfterStopKeepsNewCapture() {
        startCapture("first")
        // single() also fails if more than one core thread is alive.
        val oldGoThread = Thread.getAllStackTraces().keys.single { it.name == "zcg-go-tun" }
        val service = android.service!!
        // 持有核心的锁：旧的 Go 线程要等新一次采集开始之后才退出
        synchronized(core) {
            // Calling onStartCommand directly skips AndroidHost's stopped-by-self check, so the
            // service is not destroyed between stop and start.
            service.onStartCommand(serviceIntent(CaptureVpnService.ACTION_STOP), 0, 90)
            service.onStartCommand(serviceIntent(CaptureVpnService.ACTION_START)
                .putExtra("server", "second").putExtra("token", "t"), 0, 91)
        }
        val tun = ShadowVpnServiceBuilder.lastEstablished
        oldGoThread.join(5000)
        android.idle()
        assertTrue(CaptureVpnService.running)
        assertTrue(CaptureVpnService.tunFd != null)
        // Even 20 s later no new TUN is established, so the old thread's exit did not trigger a
        // restart.
        android.idleFor(20_000)
        assertSame(tun, ShadowVpnServiceBuilder.lastEstablished)
    }

    @Test fun notificationPauseAndResume() {
        startCapture()
        assertEquals("暂停记录", notification.actions[0].title)
        // The notification action changes with the state: 暂停记录 while recording, 恢复记录 while paused.
        android.deliver(serviceIntent(CaptureVpnService.ACTION_PAUSE))
        assertTrue(status().getBoolean("paused"))
        assertEquals("恢复记录", notification.actions[0].title)
        assertEquals("佐丞阁采集已暂停", notification.extras.getString("android.title"))
        android.deliver(serviceIntent(CaptureVpnService.ACTION_RESUME))
        assertFalse(status().getBoolean("paused"))
        assertEquals("暂停记录", notification.actions[0].title)
        assertTrue(logs().contains("通知栏：采集已恢复记录"))
    }

    @Test fun overlayShowsCoreStateAndHidesOnStop() {
        ShadowSettings.setCanDrawOverlays(true)
        startCapture()
        android.idle()
        assertTrue(OverlayWindow.isShowing())
        val wm = android.service!!.getSystemService(WindowManager::class.java)
        // The overlay is the only TextView added to the service's window manager.
        val view = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<TextView>().single()
        assertEquals("佐丞阁：采集中", view.text.toString())
        // The pause is set on the core directly, with no event, so the text can only change
        // through a main-looper refresh that comes within one second.
        CaptureVpnService.bridge.setPaused(true)
        android.idleFor(1000)
        assertEquals("佐丞阁：已暂停记录", view.text.toString())
        android.deliver(serviceIntent(CaptureVpnService.ACTION_STOP))
        android.idle()
        assertFalse(OverlayWindow.isShowing())
    }

    /**
     * Sends a raw HTTP/1.1 GET and reads to EOF, so the server must close the connection. The head
     * ends at the first blank line: if \r\n\r\n starts at 40, the body starts at 44. Returns the
     * Content-Length value and the body bytes.
     */
    private fun get(path: String): Pair<Int, ByteArray> = Socket("127.0.0.1", 17621).use { s ->
        s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        val raw = s.getInputStream().readBytes()
        val split = String(raw, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
        val head = String(raw, 0, split, Charsets.ISO_8859_1)
        Regex("Content-Length: (\\d+)").find(head)!!.groupValues[1].toInt() to raw.copyOfRange(split, raw.size)
    }

    @Test fun statusOverHttp() {
        // The server name is four CJK characters, 12 bytes in UTF-8, so the length check fails if
        // the header counts characters.
        startCapture("华东一区")
        val (length, body) = get("/status")
        assertEquals(length, body.size)
        assertEquals(CaptureVpnService.bridge.statusJSON(), String(body, Charsets.UTF_8))
        // Any other path gets a JSON not-found body.
        assertEquals("{\"error\":\"not found\"}", String(get("/other").second, Charsets.UTF_8))
    }

    private fun dropAndAwaitExit() {
        // Makes the running core start return this error, as if the connection had dropped.
        core.dropConnection("connection reset")
        android.awaitGoThreads()
        android.idle()
    }

    /**
     * Attempt n reconnects after 2n seconds. Attempt 3, for example, is still down at 5999 ms and
     * up at 6000 ms. A drop after the sixth reconnect gives up.
     */
    @Test fun reconnectBacksOffAndGivesUpAfterSixAttempts() {
        startCapture()
        for (attempt in 1..6) {
            val tun = CaptureVpnService.tunFd!!
            dropAndAwaitExit()
            assertFalse(CaptureVpnService.running)
            // The TUN descriptor is closed each time the core exits.
            assertFalse(tun.fileDescriptor.valid())
            assertTrue(logs().contains("核心启动失败：connection reset"))
            assertTrue(logs().last().contains("${2 * attempt} 秒后自动重连（第 $attempt 次）"))
            android.idleFor(2000L * attempt - 1)
            assertFalse(CaptureVpnService.running)
            android.idleFor(1)
            assertTrue(CaptureVpnService.running)
            // dropConnection does nothing unless the core is running, so the loop waits for it
            // first.
            awaitCore(true)
        }
        dropAndAwaitExit()
        assertEquals("多次自动重连失败，请回到 App 手动重新开启采集", logs().last())
        android.idleFor(20_000)
        assertFalse(CaptureVpnService.running)
    }

    @Test fun noReconnectAfterUserStop() {
        startCapture()
        android.deliver(serviceIntent(CaptureVpnService.ACTION_STOP))
        // A user stop cancels any pending reconnect.
        android.idleFor(20_000)
        assertFalse(CaptureVpnService.running)
    }

    @Test fun systemRestartWithSavedCredentials() {
        // A null intent is a sticky restart. Without saved credentials nothing starts; with
        // last_server and last_token saved, capture resumes with them.
        android.deliver(null)
        assertFalse(CaptureVpnService.running)
        assertNull(shadowOf(android.service).lastForegroundNotification)
        prefs.edit().putString("last_server", "saved").putString("last_token", "t").commit()
        android.deliver(null)
        awaitCore(true)
        assertTrue(CaptureVpnService.running)
        assertEquals("saved", status().getString("server"))
        assertTrue(shadowOf(android.service).lastForegroundNotification != null)
    }

    private fun fireWatchdog() {
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // Exactly one watchdog alarm, repeating every 60 s.
        assertEquals(60_000L, alarm.interval)
        // Fires the alarm's PendingIntent; idle lets the receiver run.
        alarm.operation!!.send()
        android.idle()
    }

    @Test fun watchdogRestartsCaptureThatShouldRun() {
        startCapture("wd")
        dropAndAwaitExit() // 断线后不等自动重连
        fireWatchdog()
        // The receiver's start is only recorded, so the test delivers it by hand.
        val restart = shadowOf(app).nextStartedService
        assertEquals(CaptureVpnService.ACTION_START, restart.action)
        assertEquals("wd", restart.getStringExtra("server"))
        android.deliver(restart)
        awaitCore(true)
        assertTrue(CaptureVpnService.running)
    }

    @Test fun watchdogIdleWhenRunningOrNotWanted() {
        startCapture()
        fireWatchdog()
        // The watchdog starts nothing while capture runs, or after the core exits once
        // capture_should_run is false.
        assertNull(shadowOf(app).nextStartedService)
        prefs.edit().putBoolean("capture_should_run", false).commit()
        dropAndAwaitExit()
        fireWatchdog()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun revokeStopsCaptureAndService() {
        startCapture()
        // Revoking stops capture at once, the service stops itself, and no reconnect follows.
        android.service!!.onRevoke()
        assertFalse(CaptureVpnService.running)
        assertTrue(shadowOf(android.service).isStoppedBySelf)
        android.awaitGoThreads()
        android.idleFor(20_000)
        assertFalse(CaptureVpnService.running)
    }

    @Test fun revokeDuringReconnectBackoffStaysStopped() {
        // A revoke during the reconnect wait must cancel the scheduled reconnect.
        startCapture()
        dropAndAwaitExit()
        android.service!!.onRevoke()
        android.destroy()
        android.idleFor(20_000)
        assertFalse(CaptureVpnService.running)
    }
}
