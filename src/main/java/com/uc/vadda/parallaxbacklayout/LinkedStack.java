/*
 * Ordered key list paired with a key-to-value map. put appends a key and records its value, remove
 * drops both, and before returns the key added just ahead of a given one.
 */
package com.uc.vadda.parallaxbacklayout;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class LinkedStack<K, V> {

    private LinkedList<K> mLinkedList;
    private LinkedHashMap<K, V> mTraceInfoHashMap;

    public LinkedStack() {
        mLinkedList = new LinkedList<>();
        mTraceInfoHashMap = new LinkedHashMap<>();
    }

    /**
     * Putting an existing key appends a second copy to the list, while the map keeps only the
     * newest value.
     */
    public void put(K keyValue, V value) {
        mLinkedList.add(keyValue);
        mTraceInfoHashMap.put(keyValue, value);
    }

    public void remove(K keyValue) {
        mLinkedList.remove(keyValue);
        mTraceInfoHashMap.remove(keyValue);
    }

    /**
     * Returns null both for the first key (index 0) and for an absent key (indexOf gives -1).
     */
    public K before(K keyValue) {
        int index = mLinkedList.indexOf(keyValue);
        if (index < 1)
            return null;
        else
            return mLinkedList.get(index - 1);
    }

    public V get(K keyValue) {
        return mTraceInfoHashMap.get(keyValue);
    }

    public K getKey(int position) {
        return mLinkedList.get(position);
    }

    public int size() {
        return mLinkedList.size();
    }
}
