/*
 * Declares a collection with queue-style insert, remove and inspect methods, matching
 * java.util.Queue's signatures.
 */
package cn.ixmera.czbs.net.core;

import java.util.Collection;

/**
 * Queue，队列
 */
public interface Queue<E> extends Collection<E> {

    boolean add(E o);

    boolean offer(E o);

    E remove();

    E poll();

    E element();

    E peek();
}
