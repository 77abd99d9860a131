package com.galtedex.app

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/** Moves a 0..1 level by a drag offset and keeps it within min..1. */
internal fun adjustedLevel(start: Float, offset: Float, min: Float = 0f): Float = (start + offset).coerceIn(min, 1f)

/**
 * Reads the gestures on the video: a tap, a long press held for the boost, and a vertical drag on
 * the left half (brightness) or the right half (volume). The offset is the drag as a fraction of
 * the view height, upward positive.
 */
class PlayerGestureView(context: Context) : View(context) {
    var tap: () -> Unit = {}
    var beginBoost: () -> Boolean = { false }
    var endBoost: () -> Unit = {}
    var beginLevel: (Boolean) -> Unit = {}
    var changeLevel: (Boolean, Float) -> Unit = { _, _ -> }
    var finishLevel: () -> Unit = {}

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var enabledGestures = true
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var boosting = false
    private var level: Boolean? = null
    private val longPress = Runnable { if (enabledGestures && !moved && beginBoost()) boosting = true }

    fun setGesturesEnabled(enabled: Boolean) {
        enabledGestures = enabled
        if (!enabled) cancelGesture()
    }

    /** Ends a running boost or level change and forgets the pending long press. */
    fun cancelGesture() {
        removeCallbacks(longPress)
        if (boosting) { boosting = false; endBoost() }
        if (level != null) { level = null; finishLevel() }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; moved = false
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (!moved && (abs(dx) > slop || abs(dy) > slop)) {
                    moved = true
                    removeCallbacks(longPress)
                    if (enabledGestures && !boosting && abs(dy) > abs(dx)) {
                        val brightness = downX < width / 2f
                        level = brightness
                        beginLevel(brightness)
                    }
                }
                level?.let { changeLevel(it, -dy / height.coerceAtLeast(1)) }
            }
            MotionEvent.ACTION_UP -> {
                val wasGesture = boosting || level != null
                if (!wasGesture && !moved) { removeCallbacks(longPress); tap() }
                cancelGesture()
            }
            MotionEvent.ACTION_CANCEL -> cancelGesture()
        }
        return true
    }
}
