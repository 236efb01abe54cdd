/** The palettes sprites are recoloured with, and the PNG chunk the recolouring rewrites. */
final class ImageUtil {
    /** Row 0: the colours the sprites use; row n: what they become for letter n (A, B, … or a, b, …). */
    static int[][] upperPalette;
    static int[][] lowerPalette;

    static void init() {
        upperPalette = new int[][] {
            { 0x3060C0, 0xC03060, 0x808080 },
            { 0x30A040, 0x208030, 0x606060 },
            { 0xE0C020, 0xC0A000, 0xA0A0A0 },
            { 0x8040C0, 0x602090, 0x404040 },
        };
        lowerPalette = new int[][] {
            { 0x3060C0, 0xC03060, 0x808080 },
            { 0x80A0E0, 0xE080A0, 0xC0C0C0 },
            { 0x102060, 0x601020, 0x202020 },
        };
    }

    /** The chunk whose type starts at offset: its type and data (its length stands in the 4 bytes before). */
    static byte[] readBytes(byte[] png, int offset) {
        int length = (png[offset - 4] & 255) << 24 | (png[offset - 3] & 255) << 16 | (png[offset - 2] & 255) << 8 | png[offset - 1] & 255;
        byte[] chunk = new byte[length + 4];
        System.arraycopy(png, offset, chunk, 0, chunk.length);
        return chunk;
    }

    /** Writes length bytes of chunk at offset, and its CRC after them. */
    static void writeBytes(byte[] chunk, byte[] png, int length, int offset) {
        System.arraycopy(chunk, 0, png, offset, length);
        int crc = -1;
        for (int i = 0; i < length; ++i) {
            crc ^= chunk[i] & 255;
            for (int bit = 0; bit < 8; ++bit) {
                crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
            }
        }
        crc = ~crc;
        for (int i = 0; i < 4; ++i) {
            png[offset + length + i] = (byte)(crc >>> 24 - 8 * i);
        }
    }
}
