package com.draterex.app

import android.view.accessibility.AccessibilityNodeInfo

/** Orders nodes so that a "cancel" control comes before all others. */
internal class CancelFirstComparator : Comparator<AccessibilityNodeInfo> {
    /**
     * A cancel node maps to false, which sorts before true, so cancel nodes come first. Equal keys
     * compare as 0.
     */
    override fun compare(a: AccessibilityNodeInfo, b: AccessibilityNodeInfo): Int =
        compareValues(!isCancel(a), !isCancel(b))

    /**
     * Text is preferred over the content description. A node with neither is not a cancel node.
     */
    private fun isCancel(node: AccessibilityNodeInfo): Boolean =
        (node.text ?: node.contentDescription)?.toString()?.trim().equals("cancel", true)
}
