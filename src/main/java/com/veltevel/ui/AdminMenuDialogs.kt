/*
 * Keeps a stack of open admin-menu dialogs so that a footer Back button closes only its own dialog
 * while Done closes every tracked one. show opens a dialog, registers it through track, wires the
 * footer through bindFooter and then posts branding to the window's decor view. Dismissing a
 * dialog removes it from the stack through the listener that track installs.
 */
package com.veltevel.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.veltevel.R
import kotlin.collections.ArrayDeque

/** Стек открытых диалогов админ-меню: «Назад» закрывает текущий, «Готово» — все сразу. */
class AdminMenuDialogs {

    private val stack = ArrayDeque<Dialog>()

    fun track(dialog: Dialog, isRoot: Boolean, onDismiss: (() -> Unit)? = null) {
        // A root dialog starts a fresh stack, forgetting earlier entries without dismissing them.
        if (isRoot) stack.clear()
        stack.addLast(dialog)
        // Setting this listener replaces any dismiss listener already on the dialog.
        dialog.setOnDismissListener {
            stack.remove(dialog)
            onDismiss?.invoke()
        }
    }

    fun show(
        dialog: Dialog,
        root: View,
        isRoot: Boolean,
        showBack: Boolean,
        onDismiss: (() -> Unit)? = null
    ) {
        dialog.show()
        track(dialog, isRoot = isRoot, onDismiss = onDismiss)
        bindFooter(root, dialog, showBack)
        dialog.window?.decorView?.post { VenueBranding.applyAdminMenuDialog(dialog) }
    }

    fun dismissAll() {
        // Iterates over a copy because each dismiss fires the listener that removes entries from
        // the stack during the loop.
        stack.toList().forEach { dialog ->
            runCatching { dialog.dismiss() }
        }
        stack.clear()
    }

    fun bindFooter(root: View, dialog: Dialog, showBack: Boolean) {
        val back = root.findViewById<View>(R.id.btnAdminBack) ?: return
        val done = root.findViewById<View>(R.id.btnAdminDone) ?: return

        back.visibility = if (showBack) View.VISIBLE else View.GONE
        (done.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
            if (showBack) {
                lp.width = 0
                lp.weight = 1f
            } else {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.weight = 0f
            }
            done.layoutParams = lp
        }

        back.setOnClickListener { dialog.dismiss() }
        done.setOnClickListener { dismissAll() }
    }
}
