/*
 * Walks a RingBuffer from its head by a private offset, reading its size, buffer and head fields
 * directly on each call, so it works on the live buffer rather than a copy.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a RingBuffer from its oldest element (head) to its newest.
 */
final class RingBufferIterator<T> implements Iterator<T> {
    private final RingBuffer<T> ringBuffer;
    private int index = 0;

    RingBufferIterator(RingBuffer<T> ringBuffer) {
        this.ringBuffer = ringBuffer;
    }

    @Override
    public boolean hasNext() {
        return index < ringBuffer.size;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Wraps past the array's end: with length 4, head 3 and index 2, the slot is (3 + 2) % 4 =
        // 1.
        T element = ringBuffer.buffer[(ringBuffer.head + index) % ringBuffer.buffer.length];
        index++;
        return element;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
