/*
 * Checks how CombinedContext folds, looks up, removes and compares context elements. Three
 * elements under distinct keys are nested as ((a, b), c).
 */
package app.coroutine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class CombinedContextTest {
  private class E(val name: String, override val key: CoroutineContext.Key<*>) : CoroutineContext.Element {
    override fun toString() = name
  }
  private object KA : CoroutineContext.Key<E>
  private object KB : CoroutineContext.Key<E>
  private object KC : CoroutineContext.Key<E>
  /**
   * No element uses KD, so it serves as the key that is absent.
   */
  private object KD : CoroutineContext.Key<E>

  private val a = E("a", KA)
  private val b = E("b", KB)
  private val c = E("c", KC)
  private val abc = CombinedContext(CombinedContext(a, b), c)

  @Test
  fun foldsFindsAndDropsElements() {
    /**
     * The fold visits the elements from left to right, giving "abc".
     */
    assertEquals("abc", abc.fold("") { acc, e -> acc + e })
    assertEquals("[a, b, c]", abc.toString())
    assertSame(a, abc[KA])
    assertSame(c, abc[KC])
    assertNull(abc[KD])
    /**
     * Removing any single key leaves a two-element context holding the other two elements, in
     * their original order.
     */
    assertEquals(CombinedContext(b, c), abc.minusKey(KA))
    assertEquals(CombinedContext(a, c), abc.minusKey(KB))
    assertEquals(CombinedContext(a, b), abc.minusKey(KC))
    /**
     * Removing a key that is not present returns the very same instance.
     */
    assertSame(abc, abc.minusKey(KD))
    /**
     * When only one element is left, that element itself is returned, not a wrapper around it.
     */
    assertSame(b, CombinedContext(a, b).minusKey(KA))
    // Equality ignores order but not size.
    assertEquals(CombinedContext(CombinedContext(c, a), b), abc)
    /**
     * A context holding only a and b differs from one that also holds c.
     */
    assertNotEquals(CombinedContext(a, b), abc)
  }
}
