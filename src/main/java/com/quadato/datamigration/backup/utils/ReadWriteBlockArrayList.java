/*
 * ArrayList whose clear, element removal, range removal and toString run under one private lock,
 * so these calls exclude each other. Other inherited methods, such as add, get and iteration, do
 * not take that lock.
 */
package com.quadato.datamigration.backup.utils;

import java.util.ArrayList;

/**
 * 清空、删除及toString操作加锁的列表
 */
public class ReadWriteBlockArrayList<E> extends ArrayList<E> {
    /**
     * A private monitor separate from the list object itself, so code that synchronizes on the
     * list does not contend with these methods.
     */
    private final Object readWriteBlock = new Object();

    @Override
    public void clear() {
        synchronized (readWriteBlock) {
            super.clear();
        }
    }

    @Override
    public boolean remove(Object object) {
        synchronized (this.readWriteBlock) {
            boolean removed = super.remove(object);
            return removed;
        }
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        synchronized (this.readWriteBlock) {
            super.removeRange(fromIndex, toIndex);
        }
    }

    @Override
    public String toString() {
        synchronized (this.readWriteBlock) {
            String text = super.toString();
            return text;
        }
    }

    @Override
    public E remove(int index) {
        synchronized (this.readWriteBlock) {
            E removed = super.remove(index);
            return removed;
        }
    }
}
