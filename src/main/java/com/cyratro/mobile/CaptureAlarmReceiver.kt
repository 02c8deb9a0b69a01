/*
 * Handles the watchdog alarm broadcast. It reads the plugin preferences and, when
 * capture_should_run is set and CaptureVpnService.running is false, starts the service in the
 * foreground with ACTION_START and the last saved server and token.
 */
package com.cyratro.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// 看门狗（60 秒闹钟）：应当采集（capture_should_run）却没在采集时，凭保存的凭证重新启动采集服务。
class CaptureAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // sp is lateinit, so without this call it would throw whenever nothing else in the process
        // has called init yet.
        Prefs.init(context)
        val sp = Prefs.sp
        if (!sp.getBoolean(CaptureVpnService.KEY_CAPTURE_SHOULD_RUN, false) || CaptureVpnService.running) return
        Log.i(CaptureVpnService.TAG, "[watchdog] 采集应在运行但未运行，重新启动")
        context.startForegroundService(Intent(context, CaptureVpnService::class.java).apply {
            action = CaptureVpnService.ACTION_START
            // Saved values that are absent are sent as empty strings.
            putExtra(CaptureVpnService.EXTRA_SERVER, sp.getString(CaptureVpnService.KEY_LAST_SERVER, ""))
            putExtra(CaptureVpnService.EXTRA_TOKEN, sp.getString(CaptureVpnService.KEY_LAST_TOKEN, ""))
        })
    }
}
