/*
 * Keeps entries in a ConcurrentHashMap and writes each put to a file named by the MD5 of its key.
 * load() rebuilds the map from those files by reading the key stored inside each file. put and
 * load must write and read the fields in the same order: key, size, created, expire and updated
 * times, data length, data.
 */
package com.uc.vadda.util.cache;

import com.uc.vadda.util.MD5Utils;
import com.uc.vadda.util.cache.model.CacheEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached answers by key (a URL), one file per key under the root folder, named by the key's MD5.
 * load() reads what earlier runs left; put writes through to the file.
 */
public class DiskCache {

    private final File root;
    /**
     * Concurrent map, so get and put may run on any thread while load fills it.
     */
    private final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<String, CacheEntry>();

    public DiskCache(File root) {
        this.root = root;
    }

    /** Reads every stored entry into memory; entries put meanwhile are kept. */
    public void load() {
        // listFiles returns null when the root does not exist yet, e.g. before the first put.
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    // The key comes from inside the file, not from its MD5 name.
                    String key = in.readUTF();
                    CacheEntry entry = new CacheEntry();
                    entry.size = in.readInt();
                    entry.createdTime = in.readLong();
                    entry.expireTime = in.readLong();
                    entry.updatedTime = in.readLong();
                    entry.data = new byte[in.readInt()];
                    in.readFully(entry.data);
                    // putIfAbsent leaves in place an entry put during loading, which is newer than
                    // the one on disk.
                    entries.putIfAbsent(key, entry);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A truncated or unreadable file is deleted so it is not tried again on the next
                // load.
                file.delete();
            }
        }
    }

    public CacheEntry get(String key) {
        return entries.get(key);
    }

    public void put(String key, CacheEntry entry) {
        // Memory is updated first, so get returns the entry even if the disk write below fails.
        entries.put(key, entry);
        root.mkdirs();
        // The same key always maps to the same file, so a new put overwrites the old file.
        File file = new File(root, MD5Utils.md5(key));
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                out.writeUTF(key);
                out.writeInt(entry.size);
                out.writeLong(entry.createdTime);
                out.writeLong(entry.expireTime);
                out.writeLong(entry.updatedTime);
                // Null data is stored with length 0, so after a reload the entry holds an empty
                // array, not null.
                byte[] data = entry.data == null ? new byte[0] : entry.data;
                out.writeInt(data.length);
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partly written file is removed so load does not read a broken record.
            file.delete();
        }
    }
}
