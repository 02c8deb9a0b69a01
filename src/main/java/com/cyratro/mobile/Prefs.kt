/*
 * Opens the private SharedPreferences file zcg from the application context; init must run before
 * sp is read.
 */
package com.cyratro.mobile

import android.content.Context
import android.content.SharedPreferences

// 插件的持久化：采集意图、最近一次连接凭证、悬浮窗开关
object Prefs {
    lateinit var sp: SharedPreferences
        private set

    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences("zcg", Context.MODE_PRIVATE)
    }
}
