import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EmojiSprite {

    int frameWidth;
    int frameHeight;
    // frames laid out side by side, frameWidth each
    private Image image = null;
    private byte frameCount;
    byte[] frameIndexes;
    byte[] frameOffsets;
    private int columns;
    String name;

    public EmojiSprite(byte[] header, String name) {
        this.name = name;
        int flz = 7;
        frameWidth = header[2] & 255;
        frameHeight = header[3] & 255;
        frameCount = header[6];
        frameOffsets = new byte[frameCount + 1];
        System.arraycopy(header, flz, frameOffsets, 0, frameCount + 1);
        flz += frameOffsets.length;
        byte b10 = header[flz - 1];
        frameIndexes = new byte[frameOffsets[frameCount]];
        System.arraycopy(header, flz, frameIndexes, 0, b10);
        flz += frameIndexes.length;
        char tlc = name.charAt(name.length() - 1);
        if (tlc >= 'A') {
            System.out.println("need change char color " + tlc);
            if ((tlc >= 'A') && (tlc <= 'Z')) {
                int cch = (int) (tlc - 'A') + 1;
                byte[] imgdat = ImageUtil.readBytes(header, flz + 37);
                recolor(cch, imgdat, ImageUtil.upperPalette);
                ImageUtil.writeBytes(imgdat, header, imgdat.length, flz + 37);
            } else if ((tlc >= 'a') && (tlc <= 'z')) {
                int cch = (int) (tlc - 'a') + 1;
                byte[] imgdat = ImageUtil.readBytes(header, flz + 37);
                recolor(cch, imgdat, ImageUtil.lowerPalette);
                ImageUtil.writeBytes(imgdat, header, imgdat.length, flz + 37);
            }
        }
        image = Image.createImage(header, flz, header.length - flz);
        columns = image.getWidth() / frameWidth;
    }

    private static void recolor(int index, byte[] imgdat, int[][] pal) {
        for (int bil = 4; bil < imgdat.length; bil += 3) {
            int rgb = ((0xff & imgdat[bil]) << 16) | ((0xff & imgdat[bil + 1]) << 8) | (0xff & imgdat[bil + 2]);
            for (int bz = 0; bz < pal[0].length; bz++) {
                if (rgb == pal[0][bz]) {
                    if (pal.length > index) {
                        imgdat[bil] = (byte) ((pal[index][bz] >> 16) & 255);
                        imgdat[bil + 1] = (byte) ((pal[index][bz] >> 8) & 255);
                        imgdat[bil + 2] = (byte) (pal[index][bz] & 255);
                    }
                    break;
                }
            }
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, int frameTick) {
        try {
            g.setClip((x + 8) - frameWidth / 2, y - frameHeight, frameWidth, frameHeight);
            if (frame >= frameCount) {
                return;
            }
            if (frameOffsets[frame + 1] - frameOffsets[frame] == 0) {
                return;
            }
            int index = frameIndexes[frameOffsets[frame] + frameTick % (frameOffsets[frame + 1] - frameOffsets[frame])] & 255;
            if (((index) & 255) >= 255) {
                return;
            }
            int xx;
            if (index >= 128) {
                // mirrored frame
                index -= 128;
                xx = x + ((8) - frameWidth / 2);
                g.drawRegion(image, frameWidth * index, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, xx, y - frameHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                xx = x + ((8) - frameWidth / 2 - frameWidth * index);
                g.drawImage(image, xx, y - frameHeight, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("add bad name a" + name);
            e.printStackTrace();
        }
    }

    public final void drawClipped(Graphics g, int x, int y, int middle, int tick, int cx, int cw) {
        int jx = x;
        int w = frameWidth;
        int fx = jx;
        if (x <= cx) {
            w = jx + frameWidth - cx;
            if (w < 0) {
                w = 0;
            }
            fx = cx;
        }
        if (x > cx + cw - frameWidth) {
            w = cx + cw - jx;
        }
        g.setClip(fx, y - frameHeight, w, 24);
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
        } else if (((index) & 255) < 255) {
            int xx = x + -frameWidth * index;
            g.drawImage(image, xx, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawWithState(Graphics g, Badge eptyobj, int x, int y, int clipSum) {
        if (eptyobj.cachedWidth == 0) {
            eptyobj.cachedWidth = frameWidth;
            eptyobj.cachedHeight = frameHeight;
        }
        drawFrame(g, x, y, eptyobj.frame, clipSum);
    }

    public final void drawEmojiAt(Graphics g, int x, int y, int index) {
        g.setClip(x, y - frameHeight / 2, frameWidth, frameHeight);
        if (index < columns << 1) {
            // odd indexes are the mirrored version of a column
            if (index % 2 == 1) {
                int dey = (index - 1) / 2;
                g.drawRegion(image, dey * frameWidth, 0,
                        frameWidth, frameHeight, Sprite.TRANS_MIRROR, x, y,
                        Graphics.VCENTER | Graphics.LEFT);
            } else {
                int xr = index / 2;
                g.drawImage(image,
                        x - xr * frameWidth, y, Graphics.VCENTER | Graphics.LEFT);
            }
        } else if ("53".equals(name) || "54".equals(name) || name.indexOf("53") == 0 || name.indexOf("54") == 0) {
            EmojiSprite bag = Badge.lookup("a" + name);
            if (bag != null) {
                if (bag.columns << 1 > index - (columns << 1)) {
                    bag.drawEmojiAt(g, x, y, index - (columns << 1));
                }
            }
        } else {
            System.out.println("index 超范围，显示'提'字");
            Badge.lookup("14").drawEmojiAt(g, x, y, 0);
            Engine.outbox.addElement("<msg>ch name " + name + " index " + index);
        }
    }
}
