package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its items weakly, so being in it keeps no item alive. Iteration runs over a
 * snapshot of the items still alive and drops the collected ones.
 */
public class WeakArrayList<T> implements Iterable<T> {

    private final List<WeakReference<T>> mItems = new ArrayList<>();

    /**
     * Adds the item unless it is already in the list.
     */
    public boolean addUnique(T item) {
        // Items are compared by identity, not equals. Iterating also drops collected entries.
        for (T alive : this) {
            if (alive == item)
                return false;
        }
        return mItems.add(new WeakReference<>(item));
    }

    public boolean remove(T item) {
        Iterator<WeakReference<T>> iter = mItems.iterator();
        while (iter.hasNext()) {
            // Items are compared by identity. remove(null) removes the first collected entry it
            // meets.
            if (iter.next().get() == item) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    public void clear() {
        mItems.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // Collecting into a strong list keeps the items alive during iteration. Callers can then
        // add or remove without a ConcurrentModificationException.
        List<T> alive = new ArrayList<>();
        Iterator<WeakReference<T>> iter = mItems.iterator();
        while (iter.hasNext()) {
            T item = iter.next().get();
            if (item == null)
                iter.remove();
            else
                alive.add(item);
        }
        return alive.iterator();
    }
}
