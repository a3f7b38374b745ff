/*
 * Checks a tag and message pair. With both non-null it returns at once. Otherwise it builds an
 * IllegalArgumentException naming the null argument, tag checked first, and catches it inside, so
 * nothing reaches the caller.
 */
package app.license;

public final class LogUtil {

    public static final void validateLogArgs(final String tag, final String message) {
        if (tag != null) {
            if (message != null) {
                return;
            }
            try {
                throw new IllegalArgumentException((("Message") + "がNULL").toString());
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            try {
                throw new IllegalArgumentException((("Tag") + "がNULL").toString());
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

}
