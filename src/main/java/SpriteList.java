import java.util.Vector;

/**
 * A list of objects walked with a cursor: rewind(), then next() while hasNext(); removeCurrent()
 * drops the object next() returned last, and the walk goes on with the one after it. GameScene
 * keeps its clouds in one.
 */
final class SpriteList {
    Vector items = new Vector();
    int cursor;

    final void add(Object item) {
        this.items.addElement(item);
    }

    final void rewind() {
        this.cursor = 0;
    }

    final boolean hasNext() {
        return this.cursor < this.items.size();
    }

    final Object next() {
        // Call only while hasNext() is true; past the end elementAt throws.
        return this.items.elementAt(this.cursor++);
    }

    final void removeCurrent() {
        // Steps back first, so the element that shifts down into the removed slot is the one the
        // next call to next() returns.
        this.cursor--;
        this.items.removeElementAt(this.cursor);
    }
}
