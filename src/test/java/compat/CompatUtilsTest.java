/*
 * Checks clamp, checkNonNegative, and the identity text that appendObjectIdentity writes for null,
 * a plain object and an anonymous class.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CompatUtilsTest {
    @Test
    public void clampCheckNonNegativeAndIdentityText() {
        // Values above the range clamp to the upper bound, values below it clamp to the lower
        // bound, and values inside it pass through; both bounds are inclusive.
        assertEquals(10, CompatUtils.clamp(15, 0, 10));
        assertEquals(0, CompatUtils.clamp(-3, 0, 10));
        assertEquals(7, CompatUtils.clamp(7, 0, 10));
        // Zero is accepted and returned unchanged; only negative values throw.
        assertEquals(0, CompatUtils.checkNonNegative(0));
        assertThrows(IllegalArgumentException.class, () -> CompatUtils.checkNonNegative(-1));

        StringBuilder sb = new StringBuilder();
        CompatUtils.appendObjectIdentity(null, sb);
        assertEquals("null", sb.toString());
        Object plain = new Object();
        sb.setLength(0);
        CompatUtils.appendObjectIdentity(plain, sb);
        // The text is the simple class name, then "{" and the identity hash in hex, with no
        // closing brace.
        assertEquals("Object{" + Integer.toHexString(System.identityHashCode(plain)), sb.toString());
        Object anonymous = new Object() { };
        sb.setLength(0);
        CompatUtils.appendObjectIdentity(anonymous, sb);
        // An anonymous class has an empty simple name, so the expected text falls back to the
        // class name without its package: "CompatUtilsTest$1".
        assertEquals("CompatUtilsTest$1{" + Integer.toHexString(System.identityHashCode(anonymous)), sb.toString());
    }
}
