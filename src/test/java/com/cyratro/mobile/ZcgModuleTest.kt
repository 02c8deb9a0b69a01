/*
 * Tests the JS-facing ZcgModule methods: consent handling in start, status and its fallback when
 * the core throws, pause and config arguments, the overlay switch and permission flow, and event
 * delivery until unbind. Replies are fastjson objects, except status, which replies a JSON string.
 */
package com.cyratro.mobile

import android.content.Intent
import android.provider.Settings
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings
import stubs.ShadowBridge
import zcg.Bridge

@RunWith(RobolectricTestRunner::class)
class ZcgModuleTest : JobsTestBase() {

    @Test fun startWithoutConsentOpensConsentScreen() {
        zcg.start(opts("server" to "s", "token" to "t"), reply())
        // Without consent, start opens the consent screen for result with code 1001, replies ok
        // with pending vpn-auth, and starts no service.
        assertEquals(1001, shadowOf(page).nextStartedActivityForResult.requestCode)
        assertEquals(JSONObject().fluentPut("ok", true).fluentPut("pending", "vpn-auth"), replies.single())
        assertTrue(logs().single().startsWith("需要 VPN 授权"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun consentFromNonActivityContextAndNoContext() {
        // With an application context the consent screen is started with FLAG_ACTIVITY_NEW_TASK;
        // with no instance at all, start replies ok=false with an error.
        zcg.mUniSDKInstance = UniSDKInstance(app)
        zcg.start(opts(), reply())
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        zcg.mUniSDKInstance = null
        zcg.start(opts(), reply())
        assertEquals(false, (replies.last() as JSONObject).getBoolean("ok"))
        assertTrue((replies.last() as JSONObject).containsKey("error"))
    }

    @Test fun statusAnswersCoreStatus() {
        startCapture("区服-1")
        zcg.status(reply())
        assertEquals(CaptureVpnService.bridge.statusJSON(), replies.last())
        assertEquals("区服-1", org.json.JSONObject(replies.last() as String).getString("server"))
    }

    @Implements(Bridge::class)
    class BrokenStatusBridge : ShadowBridge() {
        @Implementation override fun statusJSON(): String = throw IllegalStateException("core gone")
    }

    @Config(shadows = [BrokenStatusBridge::class])
    @Test fun statusFallsBackWhenCoreThrows() {
        zcg.status(reply())
        // When the core throws, status replies this fixed JSON instead of failing.
        assertEquals("{\"running\":false,\"error\":\"statusJSON\"}", replies.single())
    }

    @Test fun setPausedAndMissingKeyResumes() {
        zcg.setPaused(opts("paused" to true), reply())
        assertTrue(status().getBoolean("paused"))
        // A missing paused key resumes recording.
        zcg.setPaused(opts(), reply())
        assertFalse(status().getBoolean("paused"))
    }

    @Test fun setConfigOnlyWhenKeyPresent() {
        zcg.setConfig(opts("battlesList" to true), reply())
        assertTrue(status().getBoolean("battlesList"))
        // Without the key, the earlier battlesList value stays.
        zcg.setConfig(opts(), reply())
        assertTrue(status().getBoolean("battlesList"))
    }

    @Test fun setOverlayAsFirstCallWithoutPermission() {
        // Without overlay permission, the wish is still saved, the permission settings screen
        // opens, and the reply asks for permission.
        zcg.setOverlay(opts("on" to true), reply())
        assertEquals(true, (replies.single() as JSONObject).getBoolean("needPermission"))
        assertTrue(prefs.getBoolean("overlay_on", false))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun setOverlayWhileCapturingShowsAndHides() {
        ShadowSettings.setCanDrawOverlays(true)
        // Switched off first so the saved state is false; capture then starts without an overlay,
        // and turning it on while capturing shows it once the looper runs.
        zcg.setOverlay(opts("on" to false), reply())
        startCapture()
        assertFalse(OverlayWindow.isShowing())
        zcg.setOverlay(opts("on" to true), reply())
        android.idle()
        assertTrue(OverlayWindow.isShowing())
        zcg.setOverlay(opts("on" to false), reply())
        android.idle()
        assertFalse(OverlayWindow.isShowing())
        assertFalse(prefs.getBoolean("overlay_on", true))
    }

    @Test fun eventsReachCallbackUntilUnbind() {
        startCapture()
        assertTrue(events.any { it.getString("type") == "state" && it.getBoolean("running") })
        assertTrue(logs().any { it.contains("已启动") })
        zcg.unbind(reply())
        val seen = events.size
        // After unbind, emits reach no listener, so the event count stays the same.
        ZcgEventBus.emitLog("x")
        ZcgEventBus.emitState()
        assertEquals(seen, events.size)
    }
}
