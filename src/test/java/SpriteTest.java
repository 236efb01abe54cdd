/*
 * Builds sprites with Engine.makeEntry, draws one frame into a 40 by 40 black image, and reads
 * back a single pixel. A black result means nothing was drawn. The pixel's colour shows which
 * frame a tick chose and how a trailing letter recoloured the sprite. A last test checks that
 * ImageUtil.writeBytes rewrites a PNG chunk's CRC.
 */
import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites: the frame a tick shows, and the colours a trailing letter gives. */
public class SpriteTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** The colour drawFrame leaves in the middle of the frame. */
    private static int drawn(EmojiSprite sprite, int frame, int tick) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        sprite.drawFrame(g, 10, 30, frame, tick);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 18, 30 - sprite.frameHeight / 2, 1, 1);
        // The mask drops the alpha byte, so results compare as plain RGB.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void aFrameShowsItsIndexesInTurnAndNothingPastTheLast() {
        EmojiSprite sprite = Engine.makeEntry("90");
        // Frame 0 looks the same at any tick, while frame 1 shows a different image at ticks 0 and
        // 1.
        assertEquals(0x3060C0, drawn(sprite, 0, 5));
        assertEquals(0xC03060, drawn(sprite, 1, 0));
        assertEquals(0x3060C0, drawn(sprite, 1, 1));
        // Frame 2 is past the last frame, so the black background is left as it was.
        assertEquals(0, drawn(sprite, 2, 0));
    }

    @Test
    public void aTrailingLetterRecoloursThroughItsPaletteRow() {
        assertEquals(0xC03060, drawn(Engine.makeEntry("54"), 0, 0));
        assertEquals(0x208030, drawn(Engine.makeEntry("54A"), 0, 0));
        assertEquals(0xE080A0, drawn(Engine.makeEntry("54a"), 0, 0));
        assertEquals(0x3060C0, drawn(Engine.makeEntry("53Z"), 0, 0)); // a letter without a row keeps the colours
        // The letter only picks the colours and is not part of the sprite's name.
        assertEquals("54", Engine.makeEntry("54A").name);
    }

    @Test
    public void writeBytesSetsTheChunksCrc() {
        byte[] png = Engine.readBytes("61");
        // IEND carries no data, so the last eight bytes are its type and its CRC, which PNG
        // computes over the type alone.
        int offset = png.length - 8; // the IEND chunk's type, then its CRC
        // Flipping a bit makes the stored CRC wrong, so the assertion passes only if writeBytes
        // rewrote it.
        png[offset + 4] ^= 1;
        ImageUtil.writeBytes(ImageUtil.readBytes(png, offset), png, 4, offset);
        CRC32 crc = new CRC32();
        crc.update(png, offset, 4);
        assertEquals(crc.getValue(), ((png[offset + 4] & 255L) << 24) | (png[offset + 5] & 255) << 16 | (png[offset + 6] & 255) << 8 | png[offset + 7] & 255);
    }
}
