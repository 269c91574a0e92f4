/*
 * Keeps an immutable list as a 32-way tree that stores index 0 last, so prepending fills the next
 * free tree position and copies only the nodes on its path. Each change returns a new snapshot
 * that shares untouched nodes with the old one and carries a revision from one shared counter.
 */
package com.draterex.app

import java.util.RandomAccess
import java.util.concurrent.atomic.AtomicLong

/** Persistent vector snapshot stored back to front, so prepending copies a single O(log32 n) path. */
class HistorySnapshot<out E> private constructor(
    private val root: Array<Any?>,
    private val shift: Int,
    override val size: Int,
) : AbstractList<E>(), RandomAccess {
    val revision: Long = sequence.incrementAndGet()

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): E {
        requireIndex(index)
        // With size 5, index 0 maps to position 4, which is the element prepended last.
        val logical = size - 1 - index
        var node = root
        var level = shift
        while (level > 0) {
            node = node[(logical ushr level) and 31] as Array<Any?>
            level -= 5
        }
        return node[logical and 31] as E
    }

    private fun requireIndex(index: Int) {
        if (index !in indices) throw IndexOutOfBoundsException("$index / $size")
    }

    @Suppress("UNCHECKED_CAST")
    private fun Array<Any?>?.changed(
        level: Int,
        position: Int,
        value: @UnsafeVariance E,
    ): Array<Any?> {
        // An empty slot becomes a fresh node, and the copy is shallow, so sibling subtrees stay
        // shared.
        val copy = this?.copyOf() ?: arrayOfNulls(32)
        val slot = (position ushr level) and 31
        if (level == 0) copy[slot] = value
        else copy[slot] = (copy[slot] as Array<Any?>?).changed(level - 5, position, value)
        return copy
    }

    fun replaced(index: Int, value: @UnsafeVariance E): HistorySnapshot<E> {
        requireIndex(index)
        return HistorySnapshot(root.changed(shift, size - 1 - index, value), shift, size)
    }

    fun prepended(value: @UnsafeVariance E): HistorySnapshot<E> {
        check(size < Int.MAX_VALUE)
        // The tree is full at 32 to the power of its levels. At size 32 and shift 0, the old root
        // moves under a new root, and the value lands in that root's slot 1, then in leaf slot 0.
        val full = size.toLong() == 1L shl (shift + 5)
        val nextShift = if (full) shift + 5 else shift
        val base = if (full) arrayOfNulls<Any?>(32).also { it[0] = root } else root
        return HistorySnapshot(base.changed(nextShift, size, value), nextShift, size + 1)
    }

    companion object {
        private val sequence = AtomicLong()
        @Suppress("UNCHECKED_CAST")
        fun <E> from(values: List<E>): HistorySnapshot<E> =
            values as? HistorySnapshot<E> ?: run {
                var result = HistorySnapshot<E>(arrayOfNulls(32), 0, 0)
                // Walking from the end prepends values[0] last, so it ends up at index 0.
                for (index in values.indices.reversed()) result = result.prepended(values[index])
                result
            }
    }
}

/** Revision of a history snapshot, or the list itself when it is not one. */
val List<Sale>.historyRevision: Any
    get() = (this as? HistorySnapshot<Sale>)?.revision ?: this
