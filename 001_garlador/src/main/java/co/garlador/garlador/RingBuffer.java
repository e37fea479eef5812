/*
 * Fixed-capacity FIFO buffer over an array. head marks the oldest element, tail the next slot to
 * write and size the element count. add overwrites the oldest element once the buffer is full,
 * remove takes from head, and iteration goes through RingBufferIterator.
 */
package co.garlador.garlador;

import java.util.Iterator;

final class RingBuffer<T> implements Iterable<T> {

    int size = 0;
    final T[] buffer;
    int head = 0;
    private int tail = 0;

    /**
     * @param capacity The maximum number of elements the buffer holds.
     */
    @SuppressWarnings("unchecked")
    RingBuffer(int capacity) {
        // Capacity must be at least 1, because add indexes into the array and takes a modulo by
        // its length.
        this.buffer = (T[]) new Object[capacity];
    }

    boolean isEmpty() {
        return this.size == 0;
    }

    public int size() {
        return this.size;
    }

    /**
     * Adds an element; when the buffer is full the oldest element is overwritten.
     */
    public void add(T element) {
        this.buffer[this.tail] = element;
        // With capacity 3 holding a, b, c, head is 0, tail is 0 and size is 3. Adding d writes
        // slot 0, moves tail to 1 and head to 1, so the order becomes b, c, d.
        this.tail = (this.tail + 1) % this.buffer.length;
        if (this.size == this.buffer.length) {
            this.head = (this.head + 1) % this.buffer.length;
        }
        this.size = Math.min(this.size + 1, this.buffer.length);
    }

    T remove() {
        if (this.isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        }
        T el = this.buffer[this.head];
        // Clearing the slot drops the buffer's reference to the removed element.
        this.buffer[this.head] = null;
        this.size--;
        this.head = (this.head + 1) % this.buffer.length;
        return el;
    }

    @SuppressWarnings("unchecked")
    T[] toArray() {
        int i = 0;
        T[] result = (T[]) new Object[this.size];
        for (T el : this) {
            result[i] = el;
            i++;
        }
        return result;
    }

    @Override
    public Iterator<T> iterator() {
        return new RingBufferIterator<T>(this);
    }
}
