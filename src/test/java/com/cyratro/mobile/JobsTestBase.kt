/*
 * Gives each test a page Activity, a ZcgModule wired to it as a host would wire it, an
 * AndroidHost, and lists that collect events and replies. Before each test the shared core is
 * reset and the event callback bound. After each test the service is destroyed and the module
 * unbound, so no listener carries over. The helpers start capture with consent already given, and
 * poll the core status JSON for up to 5 s.
 */
package com.cyratro.mobile

import android.app.Activity
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowBridge
import java.util.concurrent.CopyOnWriteArrayList

// 各测试共用：一个页面上的 ZcgModule（宿主那样接好），收集事件与回调，测试后销毁服务
abstract class JobsTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected val page: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    protected val android = AndroidHost()
    protected val zcg = ZcgModule().apply { mUniSDKInstance = UniSDKInstance(page) }
    /**
     * Events can be added from threads other than the test's while the test reads them.
     */
    protected val events = CopyOnWriteArrayList<org.json.JSONObject>()
    protected val replies = mutableListOf<Any?>()
    /**
     * Extracted from the shared bridge each time, so drops and locks reach the object the service
     * uses.
     */
    protected val core: ShadowBridge get() = Shadow.extract(CaptureVpnService.bridge)
    protected val prefs get() = app.getSharedPreferences("zcg", 0)

    @Before fun bindEvents() {
        // Go 核心在伴生对象里跨测试存活：像新进程那样从未暂停、未开战报列表开始
        CaptureVpnService.bridge.setPaused(false)
        CaptureVpnService.bridge.setConfig(false)
        // Events arrive as org.json objects; any other payload would fail this cast.
        zcg.onEvent(UniJSCallback { events.add(it as org.json.JSONObject) })
    }

    @After fun destroyService() {
        android.destroy()
        zcg.unbind(null)
    }

    protected fun reply() = UniJSCallback { replies.add(it) }

    protected fun opts(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    /** 用户已同意 VPN 时，页面调用 start，系统把服务跑起来，等 Go 核心开始运行。 */
    protected fun startCapture(server: String = "127.0.0.1:9443") {
        // A null prepare result means consent is already given, so start sends the service intent
        // instead of opening the consent screen.
        ShadowVpnService.setPrepareResult(null)
        zcg.start(opts("server" to server, "token" to "t0"), reply())
        android.deliverStartedServices()
        awaitCore(true)
    }

    protected fun status() = org.json.JSONObject(CaptureVpnService.bridge.statusJSON())

    protected fun awaitCore(running: Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 5 ms and returns silently after 5 s, so the next assertion reports a core
        // that never reached the state.
        while (status().getBoolean("running") != running && System.currentTimeMillis() < deadline) Thread.sleep(5)
    }

    protected fun logs() = events.filter { it.getString("type") == "log" }.map { it.getString("msg") }
}
