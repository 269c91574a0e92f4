/*
 * Replaces the current selection of a template field with "{token}" and puts the cursor just after
 * it. If the text would exceed 500 characters, the value is returned unchanged.
 */
package com.draterex.app

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

fun insertReplyPlaceholder(value: TextFieldValue, token: String): TextFieldValue {
    val start = value.selection.min
    val end = value.selection.max
    val inserted = "{$token}"
    val text = value.text.replaceRange(start, end, inserted)
    if (text.length > 500) return value
    return TextFieldValue(text, TextRange(start + inserted.length))
}
