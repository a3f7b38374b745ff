/*
 * Implements an immutable coroutine context as a chain leaning left: each node holds one element,
 * and everything added before it sits in left. get walks from the newest element to the oldest,
 * while fold visits the oldest first. get, minusKey, size and equals all descend through left
 * until they reach a tail that is not a CombinedContext.
 */
package app.coroutine

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 左側のコンテキストと１つの要素を連結した [CoroutineContext]。
 */
class CombinedContext(
        val left: CoroutineContext,
        val element: Element
) : CoroutineContext, Serializable {

    /**
     * The newest element is checked first, and the tail's own get answers the last lookup.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    // Reduction
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            operation(left.fold(initial, operation), element)

    /**
     * If this node holds the key, dropping it leaves left. Otherwise this node is reused when
     * nothing was removed, or collapses to the bare element when left becomes empty.
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    // 連結されている要素の数
    fun size(): Int {
        // Starts at 2 for this element plus the tail: Combined(Combined(a, b), c) gives 3.
        var cur = this
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality ignores order: sizes must match, and each element of this must be found in
        // other by its key.
        if (other !is CombinedContext || other.size() != size()) return false
        var cur = this
        while (true) {
            if (other[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                next as Element
                return other[next.key] == next
            }
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
