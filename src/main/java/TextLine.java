/** One laid-out line of a ReaderScreen page: text segments and fields side by side. */
final class TextLine {
    /** TextSegments and TextItems, left to right. */
    Object[] items = new Object[0];
    int width;
    int height;
    int selectableCount;

    /** A field takes its width and a pixel on each side. */
    void add(TextItem item) {
        append(item, item.width + 2, item.height);
        ++selectableCount;
    }

    void add(TextSegment segment) {
        append(segment, segment.width, segment.height);
    }

    private void append(Object item, int itemWidth, int itemHeight) {
        Object[] grown = new Object[items.length + 1];
        System.arraycopy(items, 0, grown, 0, items.length);
        grown[items.length] = item;
        items = grown;
        width += itemWidth;
        if (itemHeight > height) {
            height = itemHeight;
        }
    }

    /** What the page sends of this line: each field's text, ended by \u001e. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; ++i) {
            if (items[i] instanceof TextItem) {
                String text = ((TextItem)items[i]).text;
                sb.append(text == null ? "" : text).append('\u001e');
            }
        }
        return sb.toString();
    }
}
