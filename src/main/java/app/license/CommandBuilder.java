package app.license;

public final class CommandBuilder {

    /**
     * Each value keeps its low 8 bits, so 148 becomes (byte) 0x94.
     */
    public static byte[] bytesOf(final int... values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
