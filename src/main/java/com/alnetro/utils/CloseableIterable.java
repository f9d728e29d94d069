package com.alnetro.utils;

import java.io.Closeable;

/** An iterable that holds resources until it is closed. */
public interface CloseableIterable<T> extends Iterable<T>, Closeable {
    @Override
    void close();
}
