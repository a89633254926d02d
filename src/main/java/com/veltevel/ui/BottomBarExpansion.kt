/*
 * Builds a controller that shows or hides an expanded bottom-bar panel and restyles the toggle
 * button to match. The panel expands only on a 500 ms long press, detected by a delayed Runnable
 * posted on touch-down, while a plain tap only collapses an open panel. On release after a long
 * press, the touch listener returns true so the click listener does not also run.
 */
package com.veltevel.ui

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.veltevel.R

/**
 * Контроллер разворота нижней панели кассы: показывает/скрывает расширенную панель
 * и обновляет текст, contentDescription и стиль кнопки-ручки.
 */
object BottomBarExpansion {

    private const val LONG_PRESS_MS = 500L

    class Controller(
        private val expandedPanel: View,
        private val onExpandedChanged: (Boolean) -> Unit
    ) {
        private var expandedState = false

        val isExpanded: Boolean get() = expandedState

        /**
         * The callback runs on every call, even when the state is unchanged, so the button label
         * and style are refreshed each time.
         */
        fun setExpanded(expand: Boolean) {
            expandedState = expand
            expandedPanel.visibility = if (expand) View.VISIBLE else View.GONE
            onExpandedChanged(expand)
        }

        fun collapse() = setExpanded(false)
        fun expand() = setExpanded(true)
    }

    fun wireToggle(toggleButton: Button, expandedPanel: View): Controller {
        val moreText = toggleButton.context.getString(R.string.bottom_bar_more)
        val hideText = toggleButton.context.getString(R.string.bottom_bar_hide)

        val controller = Controller(expandedPanel) { expanded ->
            toggleButton.text = if (expanded) hideText else moreText
            toggleButton.contentDescription = toggleButton.context.getString(
                if (expanded) R.string.bottom_bar_hide_hint else R.string.bottom_bar_more_hint
            )
            VenueBranding.styleBarToggleButton(toggleButton, expanded)
        }
        // This first call sets the collapsed label, description and style, because the callback
        // only runs through setExpanded.
        controller.setExpanded(false)

        // Короткий тап сворачивает, но только когда панель уже открыта.
        // Отдельного тапа для "развернуть" нет: разворот — только long-press на самой кнопке.
        toggleButton.setOnClickListener {
            if (controller.isExpanded) controller.collapse()
        }

        // These flags are shared across all touch events of this button through the listener's
        // closure.
        var longPressTriggered = false
        var pendingLongPress: Runnable? = null
        toggleButton.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    longPressTriggered = false
                    // Cancels a Runnable left from an earlier press so that two timers cannot
                    // toggle the panel twice.
                    pendingLongPress?.let { view.removeCallbacks(it) }
                    val longPress = Runnable {
                        longPressTriggered = true
                        if (controller.isExpanded) controller.collapse() else controller.setExpanded(true)
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    }
                    pendingLongPress = longPress
                    // If up or cancel arrives before 500 ms, the Runnable is removed and the tap
                    // goes on to the click listener.
                    view.postDelayed(longPress, LONG_PRESS_MS)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pendingLongPress?.let { view.removeCallbacks(it) }
                    pendingLongPress = null
                    // Поглощаем отпускание после long-press, чтобы не сработал click
                    val consumed = longPressTriggered
                    longPressTriggered = false
                    return@setOnTouchListener consumed
                }
            }
            // Returning false for down and move lets the button handle them normally, which keeps
            // click detection working.
            false
        }

        return controller
    }
}
