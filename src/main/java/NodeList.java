/**
 * Keeps actors in a doubly linked list threaded through their own prev and next fields, with a
 * cursor that callers walk and remove at. add appends at the tail. remove unlinks and releases the
 * cursor node and then advances the cursor. The move methods stop at the ends instead of running
 * off. size is changed only by add and remove.
 */
final class NodeList
{
    Actor head;
    Actor tail;
    Actor cursor;
    int size;

    public NodeList()
    {
        this.size = 0;
        this.head = null;
        this.tail = null;
        this.cursor = null;
    }

    private void addFirst(Actor node)
    {
        this.head = node;
        this.tail = this.head;
        this.cursor = this.head;
        this.size++;
    }

    public final void add(Actor node)
    {
        if (null == this.head)
        {
            this.addFirst(node);
            return;
        }
        // The links live in the actor itself, so a node can belong to only one list at a time.
        node.prev = this.tail;
        this.tail.next = node;
        this.tail = node;
        this.size++;
    }

    /**
     * Unlinks the cursor node and releases it. The cursor then moves to the next node, and is null
     * when the tail was removed, so a walk that removes as it goes visits no node twice.
     */
    public final void remove()
    {
        Actor next;

        if (null == this.cursor)
        {
            return;
        }
        if (null != this.cursor.prev)
        {
            this.cursor.prev.next = this.cursor.next;
        }
        else
        {
            this.head = this.cursor.next;
        }
        if (null != this.cursor.next)
        {
            this.cursor.next.prev = this.cursor.prev;
        }
        else
        {
            this.tail = this.cursor.prev;
        }
        next = this.cursor.next;
        this.cursor.release();
        this.cursor = null;
        this.size--;
        this.cursor = next;
    }

    /**
     * The node must belong to this list, because remove relinks its prev and next neighbours and
     * compares against head and tail through it.
     */
    public final void setCursorNode(Actor node)
    {
        this.cursor = node;
    }

    public final void movePrev()
    {
        if (this.cursor == this.head)
        {
            return;
        }
        this.cursor = this.cursor.prev;
    }

    public final void rewindToStart()
    {
        this.cursor = this.head;
    }

    public final void toEnd()
    {
        this.cursor = this.tail;
    }

    public final int count()
    {
        return this.size;
    }

    public final void moveNext()
    {
        // At the tail the cursor stays put, so a forward walk must compare with tail to know when
        // to stop.
        if (this.cursor == this.tail)
        {
            return;
        }
        this.cursor = this.cursor.next;
    }

    public final void reset()
    {
        this.cursor = this.head;
        // Each remove releases the cursor node and moves the cursor to the next one, which is the
        // new head, so the list empties front to back.
        while (0 < this.size)
        {
            this.remove();
        }
    }
}
