import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** A sprite drawn by name at a frame; each sprite is loaded once. */
final class Badge {
    private static final Hashtable sprites = new Hashtable();
    private final String name;
    int frame;
    int cachedWidth;
    int cachedHeight;

    private Badge(String name) {
        this.name = name;
    }

    static Badge of(String name) {
        return new Badge(name);
    }

    /** The sprite of name, or null where it has no file. */
    static EmojiSprite lookup(String name) {
        EmojiSprite sprite = (EmojiSprite)sprites.get(name);
        if (sprite == null && (sprite = Engine.makeEntry(name)) != null) {
            sprites.put(name, sprite);
        }
        return sprite;
    }

    void draw(Graphics g, int x, int y, int frame, int tick) {
        this.frame = frame;
        EmojiSprite sprite = lookup(name);
        if (sprite != null) {
            sprite.drawWithState(g, this, x, y, tick);
        }
    }
}
