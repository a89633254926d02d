/*
 * Fills member views for two screens: a compact card for the member attached to the basket, and a
 * confirm step shown before attaching. Both binders share private formatters for photo loading,
 * the status label and colour, and the expiry date. The card hides itself when the member is not
 * assigned for the basket. The confirm binder also runs MembershipValidator and uses its result,
 * together with the status, to set the warning text and enable or disable the attach button.
 */
package com.veltevel.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import coil.load
import com.veltevel.R
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.Member
import com.veltevel.data.membership.MembershipValidator
import com.veltevel.data.membership.isAssignedForBasket
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object MemberUiHelper {
    fun bindAttachedMember(
        context: Context,
        root: View,
        photoView: ImageView,
        nameView: TextView,
        detailsView: TextView,
        statusView: TextView,
        member: AttachedMember?,
    ) {
        // isAssignedForBasket is called on a nullable receiver; when it returns false the card is
        // hidden and its photo cleared, so no earlier member's image stays in the view.
        if (!member.isAssignedForBasket()) {
            root.isVisible = false
            photoView.setImageDrawable(null)
            return
        }
        root.isVisible = true
        // The !! assumes that any member passing isAssignedForBasket is non-null; a null here
        // would throw.
        loadMemberPhoto(photoView, member!!.photoUrl)
        nameView.text = member.fullName
        detailsView.text = buildDetailsLine(context, member.memberNumber, member.planName)
        statusView.text = buildStatusLine(context, member.status, member.expiryDate)
        statusView.setTextColor(statusColor(member.status))
    }

    fun bindMemberConfirm(
        context: Context,
        photoView: ImageView,
        nameView: TextView,
        numberView: TextView,
        planView: TextView,
        statusView: TextView,
        expiryView: TextView,
        warningView: TextView,
        attachButton: View,
        member: Member,
    ) {
        loadMemberPhoto(photoView, member.photoUrl)
        nameView.text = member.fullName
        // A number such as 42 shows as "#42"; a blank number is hidden by the next line even
        // though its text is still set.
        numberView.text = member.memberNumber?.let { "#$it" } ?: ""
        numberView.isVisible = !member.memberNumber.isNullOrBlank()
        val plan = member.planName?.takeIf { it.isNotBlank() }
        if (plan != null) {
            planView.isVisible = true
            planView.text = context.getString(R.string.member_confirm_plan, plan)
        } else {
            planView.isVisible = false
        }
        statusView.text = context.getString(
            R.string.member_confirm_status,
            formatStatusLabel(member.status),
        )
        statusView.setTextColor(statusColor(member.status))
        val expiry = formatExpiryDate(member.expiryDate)
        if (expiry != null) {
            expiryView.isVisible = true
            expiryView.text = context.getString(R.string.member_confirm_expiry, expiry)
        } else {
            expiryView.isVisible = false
        }

        val validation = MembershipValidator.validate(member)
        // Only active and trialing, in any letter case, count as a good status; anything else
        // triggers the warning.
        val statusOk = member.status.equals("active", ignoreCase = true) ||
            member.status.equals("trialing", ignoreCase = true)
        if (validation is MembershipValidator.Result.Invalid || !statusOk) {
            warningView.isVisible = true
            // The validator's message takes precedence over the generic inactive-status warning.
            warningView.text = when (validation) {
                is MembershipValidator.Result.Invalid -> validation.message
                else -> context.getString(R.string.member_status_inactive_warning)
            }
            // The button is enabled only for a Valid result, so a valid member with a bad status
            // sees the warning but can still attach; a disabled button is dimmed to half alpha.
            attachButton.isEnabled = validation is MembershipValidator.Result.Valid
            attachButton.alpha = if (attachButton.isEnabled) 1f else 0.5f
        } else {
            warningView.isVisible = false
            attachButton.isEnabled = true
            attachButton.alpha = 1f
        }
    }

    private fun loadMemberPhoto(imageView: ImageView, photoUrl: String?) {
        if (!photoUrl.isNullOrBlank()) {
            // Padding is reset to zero so a real photo fills the view, undoing the inset that the
            // placeholder branch may have set on a reused view; Coil shows the placeholder while
            // loading and on error.
            imageView.setPadding(0, 0, 0, 0)
            imageView.load(photoUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_member_placeholder)
                error(R.drawable.ic_member_placeholder)
            }
            return
        }
        imageView.setImageResource(R.drawable.ic_member_placeholder)
        // The placeholder gets a 6dp inset converted to pixels, e.g. 6 × 2.0 density = 12px on
        // each side.
        val pad = (6 * imageView.resources.displayMetrics.density).toInt()
        imageView.setPadding(pad, pad, pad, pad)
    }

    private fun buildDetailsLine(
        context: Context,
        memberNumber: String?,
        planName: String?,
    ): String {
        val parts = buildList {
            if (!memberNumber.isNullOrBlank()) add("#$memberNumber")
            if (!planName.isNullOrBlank()) add(planName)
        }
        // Present parts are joined with a middle dot, e.g. "#42 · Gold"; when both are blank the
        // result is empty and the generic attached label is used instead.
        return parts.joinToString(" · ").ifBlank {
            context.getString(R.string.member_attached_label)
        }
    }

    private fun buildStatusLine(
        context: Context,
        status: String,
        expiryDate: String?,
    ): String {
        val statusLabel = formatStatusLabel(status)
        val expiry = formatExpiryDate(expiryDate)
        return if (expiry != null) {
            context.getString(R.string.member_status_with_expiry, statusLabel, expiry)
        } else {
            statusLabel
        }
    }

    /**
     * Underscores become spaces and only the first character is capitalised, e.g. "past_due"
     * becomes "Past due".
     */
    private fun formatStatusLabel(status: String): String = status
        .replace('_', ' ')
        .replaceFirstChar { char ->
            if (char.isLowerCase()) {
                char.titlecase(Locale.getDefault())
            } else {
                char.toString()
            }
        }

    private fun formatExpiryDate(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // A full ISO instant is tried first; if that fails, the first ten characters are parsed as
        // a yyyy-MM-dd date at UTC midnight. A string that neither parse accepts returns null,
        // which hides the expiry.
        val instant = runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching {
                LocalDate.parse(raw.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant()
            }.getOrNull()
            ?: return null
        // The date is formatted in UTC, so the displayed day is the instant's UTC day rather than
        // the device's local day.
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.UK)
        return formatter.format(instant.atZone(ZoneOffset.UTC))
    }

    /**
     * Lowercasing with Locale.ROOT keeps matching independent of the device locale; every status
     * other than active or trialing gets the same colour.
     */
    private fun statusColor(status: String): Int = when (status.lowercase(Locale.ROOT)) {
        "active" -> Color.parseColor("#34d399")
        "trialing" -> Color.parseColor("#38bdf8")
        else -> Color.parseColor("#f87171")
    }
}
