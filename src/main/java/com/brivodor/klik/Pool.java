/*
 * Keeps up to mMaxCount reusable objects and leaves it to subclasses to create, match, reconfigure
 * and destroy them. get, put and onDestroy each hold the list's lock for their whole run.
 */
package com.brivodor.klik;

import java.util.LinkedList;
import java.util.ListIterator;

public abstract class Pool<T> {
    private final LinkedList<T> mPool = new LinkedList<>();
    private int mMaxCount;

    public Pool(int count) {
        mMaxCount = count;
    }

    public T get(Object... args) {
        synchronized (mPool) {
            ListIterator<T> iterator = mPool.listIterator(0);
            T p = null;
            while (iterator.hasNext()) {
                T candidate = iterator.next();
                // The first match in insertion order is removed and reconfigured with the same
                // arguments. If nothing matches, a new object is created, and it joins the pool
                // only when it is put back.
                if (matches(candidate, args)) {
                    iterator.remove();
                    configure(candidate, args);
                    p = candidate;
                    break;
                }
            }

            if (p != null) {
                return p;
            } else {
                return create(args);
            }
        }
    }

    protected abstract T create(Object... args);

    protected abstract void configure(T object, Object... moreArgs);

    protected abstract boolean matches(T object, Object... args);

    public void put(T p) {
        synchronized (mPool) {
            // With a limit of 2 and two objects already pooled, a third put destroys its object
            // instead of keeping it; a limit of 0 or less destroys every returned object.
            if (mPool.size() >= mMaxCount) {
                destroy(p);
            } else {
                mPool.add(p);
            }
        }
    }

    public void onDestroy() {
        synchronized (mPool) {
            for (T p : mPool) {
                destroy(p);
            }
            mPool.clear();
        }
    }

    protected abstract void destroy(T p);
}
