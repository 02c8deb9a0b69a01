/*
 * Sends log lines and state snapshots to one optional listener, as an event name plus a payload
 * whose type field repeats that name; a null listener drops them.
 */
package com.cyratro.mobile

import org.json.JSONObject

// 事件总线：日志行与采集状态变化以（事件名, JSON 负载）交给 ZcgModule.onEvent 设置的唯一监听者；unbind 后不再投递。
object ZcgEventBus {
    @Volatile private var listener: ((String, JSONObject) -> Unit)? = null

    fun setListener(l: ((String, JSONObject) -> Unit)?) { listener = l }

    fun emitLog(line: String) = emit("log", JSONObject().put("type", "log").put("msg", line))

    /**
     * running is read when the event is sent, not passed in by the caller.
     */
    fun emitState() =
        emit("state", JSONObject().put("type", "state").put("running", CaptureVpnService.running))

    private fun emit(event: String, payload: JSONObject) { listener?.invoke(event, payload) }
}
