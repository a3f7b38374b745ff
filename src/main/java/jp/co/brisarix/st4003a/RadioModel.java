/*
 * A fixed table of nine radio models. Each holds a display name, an address byte, date and time
 * command byte arrays built by CommandBuilder.bytesOf, and a flag that only the first constant
 * sets. Callers read the table through the public final fields, and the static lookup holder
 * carries no state.
 */
package jp.co.brisarix.st4003a;

import app.license.CommandBuilder;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Each constant pairs a display name, an address byte and the date and time command byte arrays.
 */
public enum RadioModel {
    /**
     * Hex addresses above 0x7F are negative as Java bytes, so 0xa4 is stored as -92.
     */
    IC705 ("IC-705", (byte) 0xa4, CommandBuilder.bytesOf(26, 5, 1, 101), CommandBuilder.bytesOf(26, 5, 1, 102), true),
    IC9700 ("IC-9700", (byte) 0xa2, CommandBuilder.bytesOf(26, 5, 1, 121), CommandBuilder.bytesOf(26, 5, 1, 128), false),
    IC7610 ("IC-7610", (byte) 0x98, CommandBuilder.bytesOf(26, 5, 1, 88), CommandBuilder.bytesOf(26, 5, 1, 89), false),
    ICR8600 ("IC-R8600", (byte) 0x96, CommandBuilder.bytesOf(26, 5, 1, 49), CommandBuilder.bytesOf(26, 5, 1, 50), false),
    IC7300 ("IC-7300", (byte) 0x94, CommandBuilder.bytesOf(26, 5, 0, 148), CommandBuilder.bytesOf(26, 5, 0, 149), false),
    /**
     * This constant and the next share the address and both command arrays, so matching on those
     * values alone cannot tell them apart.
     */
    IC7850 ("IC-7850", (byte) 0x8e, CommandBuilder.bytesOf(26, 5, 0, 149), CommandBuilder.bytesOf(26, 5, 0, 150), false),
    IC7851 ("IC-7851", (byte) 0x8e, CommandBuilder.bytesOf(26, 5, 0, 149), CommandBuilder.bytesOf(26, 5, 0, 150), false),
    IC7100 ("IC-7100", (byte) 0x88, CommandBuilder.bytesOf(26, 5, 1, 32), CommandBuilder.bytesOf(26, 5, 1, 33), false),
    IC7600 ("IC-7600", (byte) 0x7a, CommandBuilder.bytesOf(26, 5, 0, 83), CommandBuilder.bytesOf(26, 5, 0, 84), false);

    public static final RadioModelLookup lookup = new RadioModelLookup(null);

    public final String modelName;
    public final byte civAddress;
    public final byte[] dateCommandBytes;
    public final byte[] timeCommandBytes;
    public final boolean hasOption;

    /**
     * The arrays are stored as passed, without copying, so each constant keeps the array its
     * bytesOf call produced.
     */
    RadioModel(String modelName, byte civAddress, byte[] dateCommandBytes, byte[] timeCommandBytes, boolean hasOption) {
        this.modelName = modelName;
        this.civAddress = civAddress;
        this.dateCommandBytes = dateCommandBytes;
        this.timeCommandBytes = timeCommandBytes;
        this.hasOption = hasOption;
    }

    public static final class RadioModelLookup {
        public RadioModelLookup(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }
}
