/*
 * Holds one sprite strip built from a byte array and draws single frames of it on a MIDP Graphics
 * context. The constructor reads a small header giving frame size, frame count and per-frame index
 * ranges. When the name ends in a letter it recolours part of the embedded image bytes, then
 * builds the Image. Frames sit side by side, so a frame is drawn either by clipping and shifting
 * the whole strip or by drawRegion with TRANS_MIRROR for mirrored entries. drawFrame and
 * drawClipped step through a frame's index list with a tick counter, and drawEmojiAt maps a flat
 * index onto normal and mirrored columns, passing overflow to another sprite found through
 * Badge.lookup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EmojiSprite {

    int frameWidth;
    int frameHeight;
    // frames laid out side by side, frameWidth each
    private Image image = null;
    private byte frameCount;
    /**
     * Column numbers for each animation step, grouped by frame through frameOffsets; 255 means
     * draw nothing and 128..254 mean column (value - 128) mirrored.
     */
    byte[] frameIndexes;
    /**
     * frameCount + 1 boundaries: frame f uses frameIndexes from frameOffsets[f] up to, but not
     * including, frameOffsets[f + 1].
     */
    byte[] frameOffsets;
    /**
     * Number of frame columns in the strip, from the image width divided by frameWidth.
     */
    private int columns;
    String name;

    public EmojiSprite(byte[] header, String name) {
        this.name = name;
        // Header layout as read here: bytes 2 and 3 are frame width and height, byte 6 is the
        // frame count, and the offset table starts at byte 7.
        int offset = 7;
        frameWidth = header[2] & 255;
        frameHeight = header[3] & 255;
        frameCount = header[6];
        frameOffsets = new byte[frameCount + 1];
        System.arraycopy(header, offset, frameOffsets, 0, frameCount + 1);
        offset += frameOffsets.length;
        // This is the same byte as frameOffsets[frameCount], the total index count, so the copy
        // fills frameIndexes exactly.
        byte indexCount = header[offset - 1];
        frameIndexes = new byte[frameOffsets[frameCount]];
        System.arraycopy(header, offset, frameIndexes, 0, indexCount);
        offset += frameIndexes.length;
        // A final character A..Z or a..z selects palette row (letter position + 1) from
        // upperPalette or lowerPalette; other characters at or above 'A' only reach the log line.
        char colorChar = name.charAt(name.length() - 1);
        if (colorChar >= 'A') {
            System.out.println("need change char color " + colorChar);
            if ((colorChar >= 'A') && (colorChar <= 'Z')) {
                int color = colorChar - 'A' + 1;
                // The chunk read at offset + 37 is recoloured and written back into header before
                // createImage, so the Image is built from the changed bytes.
                byte[] chunk = ImageUtil.readBytes(header, offset + 37);
                recolor(color, chunk, ImageUtil.upperPalette);
                ImageUtil.writeBytes(chunk, header, chunk.length, offset + 37);
            } else if ((colorChar >= 'a') && (colorChar <= 'z')) {
                int color = colorChar - 'a' + 1;
                byte[] chunk = ImageUtil.readBytes(header, offset + 37);
                recolor(color, chunk, ImageUtil.lowerPalette);
                ImageUtil.writeBytes(chunk, header, chunk.length, offset + 37);
            }
        }
        // Everything after the header tables is image data.
        image = Image.createImage(header, offset, header.length - offset);
        columns = image.getWidth() / frameWidth;
    }

    /**
     * Walks chunk from byte 4 in RGB triples. A triple equal to palettes[0][j] becomes
     * palettes[index][j], so index 3 maps the j-th base colour to row 3. A match with no row for
     * index stays unchanged, and the first match ends the search for that triple.
     */
    private static void recolor(int index, byte[] chunk, int[][] palettes) {
        for (int i = 4; i < chunk.length; i += 3) {
            int rgb = ((0xff & chunk[i]) << 16) | ((0xff & chunk[i + 1]) << 8) | (0xff & chunk[i + 2]);
            for (int j = 0; j < palettes[0].length; j++) {
                if (rgb == palettes[0][j]) {
                    if (palettes.length > index) {
                        chunk[i] = (byte) ((palettes[index][j] >> 16) & 255);
                        chunk[i + 1] = (byte) ((palettes[index][j] >> 8) & 255);
                        chunk[i + 2] = (byte) (palettes[index][j] & 255);
                    }
                    break;
                }
            }
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, int frameTick) {
        try {
            // The clip is a frameWidth by frameHeight box centred horizontally on x + 8 with its
            // bottom edge at y, so only one column of the strip shows.
            g.setClip((x + 8) - frameWidth / 2, y - frameHeight, frameWidth, frameHeight);
            if (frame >= frameCount) {
                return;
            }
            if (frameOffsets[frame + 1] - frameOffsets[frame] == 0) {
                return;
            }
            // The tick cycles within the frame's range: with offsets {0, 3, 5}, frame 1 and tick
            // 7, the span is 2, 7 % 2 = 1, and the entry read is frameIndexes[4].
            int index = frameIndexes[frameOffsets[frame] + frameTick % (frameOffsets[frame + 1] - frameOffsets[frame])] & 255;
            if (index >= 255) {
                return;
            }
            int left;
            if (index >= 128) {
                // mirrored frame
                index -= 128;
                left = x + 8 - frameWidth / 2;
                g.drawRegion(image, frameWidth * index, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, left, y - frameHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                // Shifting the full strip left by index columns puts the wanted column under the
                // clip.
                left = x + 8 - frameWidth / 2 - frameWidth * index;
                g.drawImage(image, left, y - frameHeight, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("add bad name a" + name);
            e.printStackTrace();
        }
    }

    /**
     * Draws frame 0 with its bottom-left corner at (x, y), clipped horizontally to the band cx..cx
     * + cw and to 24 pixels above y. Example: frameWidth 16, x = 5 and cx = 10 give w = 11 and fx
     * = 10, hiding the 5 pixels left of the band.
     */
    public final void drawClipped(Graphics g, int x, int y, int middle, int tick, int cx, int cw) {
        int w = frameWidth;
        int fx = x;
        if (x <= cx) {
            w = x + frameWidth - cx;
            if (w < 0) {
                w = 0;
            }
            fx = cx;
        }
        if (x > cx + cw - frameWidth) {
            w = cx + cw - x;
        }
        g.setClip(fx, y - frameHeight, w, 24);
        // With no frames, the first index entry is used as is; otherwise tick cycles through frame
        // 0's entries as in drawFrame.
        int index = frameIndexes[0] & 255;
        if (0 < frameCount) {
            if (frameOffsets[1] - frameOffsets[0] == 0) {
                return;
            }
            index = frameIndexes[frameOffsets[0] + tick % (frameOffsets[1] - frameOffsets[0])] & 255;
        }
        if (index >= 128 && index < 255) {
            // mirrored frame
            g.drawRegion(image, frameWidth * (index - 128), 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.LEFT);
        } else if (index < 255) {
            g.drawImage(image, x - frameWidth * index, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Records the sprite's size on the badge the first time (cachedWidth still 0), then draws the
     * badge's current frame.
     */
    public final void drawWithState(Graphics g, Badge badge, int x, int y, int tick) {
        if (badge.cachedWidth == 0) {
            badge.cachedWidth = frameWidth;
            badge.cachedHeight = frameHeight;
        }
        drawFrame(g, x, y, badge.frame, tick);
    }

    /**
     * Flat index: 2k draws column k and 2k + 1 draws column k mirrored, so with 4 columns index 5
     * is column 2 mirrored; the VCENTER anchor centres the emoji vertically on y.
     */
    public final void drawEmojiAt(Graphics g, int x, int y, int index) {
        g.setClip(x, y - frameHeight / 2, frameWidth, frameHeight);
        if (index < columns << 1) {
            // odd indexes are the mirrored version of a column
            if (index % 2 == 1) {
                int column = (index - 1) / 2;
                g.drawRegion(image, column * frameWidth, 0,
                        frameWidth, frameHeight, Sprite.TRANS_MIRROR, x, y,
                        Graphics.VCENTER | Graphics.LEFT);
            } else {
                int column = index / 2;
                g.drawImage(image,
                        x - column * frameWidth, y, Graphics.VCENTER | Graphics.LEFT);
            }
        } else if ("53".equals(name) || "54".equals(name) || name.indexOf("53") == 0 || name.indexOf("54") == 0) {
            // Indexes past this strip continue into the sprite looked up as "a" + name, renumbered
            // from 0; values past that sprite too draw nothing.
            EmojiSprite extra = Badge.lookup("a" + name);
            if (extra != null) {
                if (extra.columns << 1 > index - (columns << 1)) {
                    extra.drawEmojiAt(g, x, y, index - (columns << 1));
                }
            }
        } else {
            // Any other out-of-range index draws index 0 of sprite "14" and queues a message
            // naming this sprite and index on Engine.outbox.
            System.out.println("index 超范围，显示'提'字");
            Badge.lookup("14").drawEmojiAt(g, x, y, 0);
            Engine.outbox.addElement("<msg>ch name " + name + " index " + index);
        }
    }
}
