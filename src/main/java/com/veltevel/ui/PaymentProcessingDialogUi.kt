/*
 * Fills in and refreshes a payment-processing dialog through its view binding. bind sets the
 * amount, hides the debug scroll, shows or hides the hero icon and the integration target line,
 * then passes the first phase and prompt to update. update can be called again whenever the phase
 * changes. It shows the trimmed terminal prompt only when it is non-blank.
 */
package com.veltevel.ui

import android.view.View
import com.veltevel.databinding.DialogPaymentProcessingBinding

object PaymentProcessingDialogUi {
    fun bind(
        binding: DialogPaymentProcessingBinding,
        amountLabel: String,
        integrationTarget: String?,
        initialPhase: String,
        initialPrompt: String? = null,
        /** Shows the hero icon when true, hides it otherwise. */
        showTerminalImage: Boolean = false
    ) {
        binding.processingAmount.text = amountLabel
        binding.processingDebugScroll.visibility = View.GONE
        binding.processingHeroIcon.visibility = if (showTerminalImage) View.VISIBLE else View.GONE
        if (!integrationTarget.isNullOrBlank()) {
            binding.processingCastlePayTarget.visibility = View.VISIBLE
            binding.processingCastlePayTarget.text = integrationTarget
        } else {
            binding.processingCastlePayTarget.visibility = View.GONE
        }
        update(binding, initialPhase, initialPrompt)
    }

    fun update(
        binding: DialogPaymentProcessingBinding,
        phase: String,
        terminalPrompt: String? = null
    ) {
        binding.processingStatus.text = phase
        val prompt = terminalPrompt?.trim().orEmpty()
        if (prompt.isNotEmpty()) {
            binding.processingTerminalPrompt.text = prompt
            binding.processingTerminalPrompt.visibility = View.VISIBLE
        } else {
            binding.processingTerminalPrompt.visibility = View.GONE
        }
        // The description is only set while bind has made the icon visible. It uses the prompt, or
        // falls back to the phase text when the prompt is blank.
        if (binding.processingHeroIcon.visibility == View.VISIBLE) {
            binding.processingHeroIcon.contentDescription = prompt.ifEmpty { phase }
        }
    }

}
