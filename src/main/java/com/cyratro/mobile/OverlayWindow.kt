/*
 * Keeps at most one floating TextView. show builds it on the first call and adds it as an
 * application overlay that takes neither focus nor touches, at the top start edge and 200 px down.
 * Every show, and every later update, rereads the core's status JSON and picks the text from its
 * paused flag. hide removes the view. The single view field is the only state, so isShowing
 * follows show and hide.
 */
package com.cyratro.mobile

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import org.json.JSONObject

import zcg.Bridge

// 游戏内悬浮小窗（显示在其他应用上层）：代码构建，显示 Go 核心 statusJSON() 里的状态（采集中/已暂停）。
object OverlayWindow {
    private var view: TextView? = null

    fun isShowing(): Boolean = view != null

    fun show(ctx: Context, bridge: Bridge) {
        if (view == null) {
            val tv = TextView(ctx).apply {
                setTextColor(Color.WHITE)
                // ARGB black at alpha 0xCC, so the panel is mostly opaque.
                setBackgroundColor(0xCC000000.toInt())
                setPadding(16, 8, 16, 8)
                textSize = 12f
            }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.START; y = 200 }
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(tv, lp)
            view = tv
        }
        update(bridge)
    }

    fun update(bridge: Bridge) {
        // Returns before show has built the view, so callers may refresh at any time.
        val tv = view ?: return
        // optBoolean gives false when the key is missing, so a status without paused shows the
        // capturing text.
        val paused = JSONObject(bridge.statusJSON()).optBoolean("paused")
        tv.text = if (paused) "佐丞阁：已暂停记录" else "佐丞阁：采集中"
    }

    fun hide(ctx: Context) {
        val tv = view ?: return
        // The field is cleared before removeView, so isShowing is already false even if removal
        // throws.
        view = null
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(tv)
    }
}
