package com.dorvador.rpc.mgr;

import java.util.ArrayDeque;

/**
 * 定长先进先出队列: adding past the capacity drops the oldest element and hands it to onPopup.
 */
public class CircularFifoQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> elements;

    public CircularFifoQueue(int capacity) {
        this.capacity = capacity;
        this.elements = new ArrayDeque<E>(capacity);
    }

    public void add(E e) {
        if (elements.size() >= capacity) {
            onPopup(elements.poll());
        }
        elements.offer(e);
    }

    /** 被挤出队列的元素 */
    protected void onPopup(E e) {
    }
}
