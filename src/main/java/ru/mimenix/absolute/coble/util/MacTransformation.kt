/*
 * Text-field display transformation: the stored text stays raw while a colon is shown after every
 * two characters, and cursor offsets are mapped both ways.
 */
package ru.mimenix.absolute.coble.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Shows up to 12 hex digits as a MAC address: AABBCCDDEEFF -> AA:BB:CC:DD:EE:FF
class MacTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        // chunked(2) checks neither characters nor length, so "ABC" shows as "AB:C".
        val mac = digits.chunked(2).joinToString(":")
        val offsetMapping = object : OffsetMapping {
            // Each completed pair before the cursor adds one colon: offset 2 stays 2 (before the
            // colon), offset 4 becomes 4 + 3/2 = 5.
            override fun originalToTransformed(offset: Int): Int =
                (offset + (offset - 1).coerceAtLeast(0) / 2).coerceAtMost(mac.length)

            // Every third shown position is a colon: offset 5 in "AB:CD" maps to 5 - 1 = 4.
            override fun transformedToOriginal(offset: Int): Int =
                (offset - offset / 3).coerceAtMost(digits.length)
        }
        return TransformedText(AnnotatedString(mac), offsetMapping)
    }
}
