import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A view the Engine drives: the base view or one of the hub's views drawn over it. */
public interface GameView {
    /** Takes a key code; returns -1000 when the key was handled. */
    int handleKey(int key);

    /** Takes a pointer press {x, y}, or null between events; returns what it left unhandled. */
    int[] handlePointer(int[] point);

    /** Takes the messages it understands out of the queue. */
    byte handleMessages(Vector messages);

    void paint(Graphics g);
}
