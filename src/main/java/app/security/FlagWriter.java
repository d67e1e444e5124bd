/*
 * Keeps bit flags in a byte array that is loaded from InstallId once, at construction. setBit and
 * clearBit change memory only, while writeBit and writeFlag also write the whole array back.
 */
package app.security;

/**
 * Provides bit-level utilities used by higher-level reporters.
 */
public class FlagWriter {
    public final InstallId storage;
    public final byte[] bits;

    public FlagWriter(InstallId storage) {
        this.storage = storage;
        this.bits = storage.getBytes();
    }

    /**
     * Only bits 0 to 7 have an effect. For bit 8, 1<<8 is 256, which casts to byte 0, so the byte
     * is unchanged.
     */
    public final void clearBit(int index, int bit) {
        this.bits[index] &= (byte) ~(1 << bit);
    }

    public final void writeBit(int index, int bit, boolean value) {
        if (value) setBit(index, bit); else clearBit(index, bit);
        flush();
    }

    public void writeFlag(FlagConstants.Flag flag, boolean value) {
        writeBit(flag.byteIndex, flag.bitIndex, value);
    }

    public final void flush() {
        storage.putBytes(bits);
    }

    public final void setBit(int index, int bit) {
        this.bits[index] |= (byte) (1 << bit);
    }
}
