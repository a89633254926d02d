/*
 * Wires click handlers on a phone keypad layout so that presses edit a digit string the caller
 * owns through getDigits and setDigits. Digits, star and hash append up to maxLength. The back
 * button drops the last character. Long-pressing 0 puts a leading "+" in front. Any button missing
 * from the layout is skipped.
 */
package com.veltevel.ui

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import com.veltevel.R

object PhoneNumpadBinder {

    fun bind(
        numpadRoot: View,
        getDigits: () -> String,
        setDigits: (String) -> Unit,
        maxLength: Int
    ) {
        fun append(digit: String) {
            var d = getDigits()
            // A full string ignores the press, so with maxLength 15 a 15-character string stays
            // unchanged.
            if (d.length >= maxLength) return
            d += digit
            setDigits(d)
        }

        fun backspace() {
            val d = getDigits()
            if (d.isNotEmpty()) setDigits(d.dropLast(1))
        }

        fun insertPlus() {
            var d = getDigits()
            if (d.length >= maxLength) return
            // A "+" is prefixed at most once: "555" becomes "+555", while "+555" is passed back
            // unchanged.
            if (d.isEmpty()) d = "+"
            else if (!d.startsWith("+")) d = "+$d"
            setDigits(d)
        }

        listOf(
            R.id.phoneNum1 to "1",
            R.id.phoneNum2 to "2",
            R.id.phoneNum3 to "3",
            R.id.phoneNum4 to "4",
            R.id.phoneNum5 to "5",
            R.id.phoneNum6 to "6",
            R.id.phoneNum7 to "7",
            R.id.phoneNum8 to "8",
            R.id.phoneNum9 to "9",
            R.id.phoneNumStar to "*",
            R.id.phoneNumHash to "#"
        ).forEach { (viewId, digit) ->
            numpadRoot.findViewById<Button>(viewId)?.setOnClickListener { append(digit) }
        }

        // Long-pressing 0 inserts "+"; the flag swallows the click that follows it.
        var zeroLongPressed = false
        numpadRoot.findViewById<Button>(R.id.phoneNum0)?.apply {
            setOnLongClickListener {
                zeroLongPressed = true
                insertPlus()
                true
            }
            setOnClickListener {
                if (zeroLongPressed) {
                    zeroLongPressed = false
                } else {
                    append("0")
                }
            }
        }

        numpadRoot.findViewById<ImageButton>(R.id.phoneNumBack)?.setOnClickListener { backspace() }
    }
}
