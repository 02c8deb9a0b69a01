/*
 * Runs the plugin the way a uni-app host would, on Robolectric: an Activity is the page, ZcgModule
 * is called in the order a page's JS would call it, and every callback payload is printed.
 * AndroidHost runs the service intents that Robolectric only records. The first start finds no VPN
 * consent and opens the consent screen. Once the prepare result is null, the second start sends a
 * service intent, and deliverStartedServices runs it. The example then pauses, resumes, configures
 * and shows the overlay, reads the local status over HTTP, and stops, unbinds and destroys the
 * service.
 */
package com.cyratro.mobile

import android.app.Activity
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import java.net.URL

// 宿主示例：一个 Activity 当作 uni-app 页面，像页面的 JS 那样调用 ZcgModule，打印每个回调。
// 运行：mvn -q test -Pexample
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val android = AndroidHost()
        // 用户的设备：装有游戏，已授予悬浮窗权限
        android.installGame()
        ShadowSettings.setCanDrawOverlays(true)

        // The module gets its page context from mUniSDKInstance, so this must be set before any
        // call.
        val zcg = ZcgModule().apply { mUniSDKInstance = UniSDKInstance(page) }
        fun reply(call: String) = UniJSCallback { println("[$call] $it") }
        val opts = JSONObject().fluentPut("server", "127.0.0.1:9443").fluentPut("token", "demo-token")

        zcg.onEvent(reply("onEvent"))
        zcg.start(opts, reply("start"))
        println("[系统] 打开授权页: ${shadowOf(page).nextStartedActivityForResult?.intent}")
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ShadowVpnService.setPrepareResult(null) // 用户点了「允许」
        zcg.start(opts, reply("start"))
        android.deliverStartedServices()

        zcg.status(reply("status"))
        zcg.setPaused(JSONObject().fluentPut("paused", true), reply("setPaused"))
        zcg.status(reply("status"))
        // A missing paused key counts as false, so this call resumes recording.
        zcg.setPaused(JSONObject(), reply("setPaused"))
        zcg.setConfig(JSONObject().fluentPut("battlesList", true), reply("setConfig"))
        zcg.setOverlay(JSONObject().fluentPut("on", true), reply("setOverlay"))
        // The overlay appears only after the main looper runs the work that setOverlay posts.
        android.idle()
        println("[overlay] 显示中=${OverlayWindow.isShowing()}")
        println("[GET /status] " + URL("http://127.0.0.1:17621/status").readText())

        zcg.stop(reply("stop"))
        // Runs the stop intent; AndroidHost destroys the service once it has stopped itself.
        android.deliverStartedServices()
        zcg.status(reply("status"))
        zcg.unbind(reply("unbind"))
        android.destroy()
    }
}
