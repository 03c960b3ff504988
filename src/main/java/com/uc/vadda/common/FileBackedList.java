/*
 * A list of string records stamped with a time in seconds, which it writes to a file and reads
 * back through Java serialization. Adding or merging refreshes the timestamp. needsRefresh reports
 * when that time is more than 60 seconds away or the list holds over 10 records. The file name is
 * the millisecond clock at construction unless load replaces it, and save, load and deleteFile all
 * resolve that name against the directory passed in.
 */
package com.uc.vadda.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

class FileBackedList extends ArrayList implements Serializable {
	private static final long serialVersionUID = -6944937163722293767L;
	long timestamp;
    String fileName;
    public String label;
    FileBackedList() {
        this.timestamp = System.currentTimeMillis() / 1000L;
        this.fileName = String.valueOf(System.currentTimeMillis());
    }
    /**
     * Every added object is cast to ArrayList, so adding anything else throws ClassCastException.
     */
    @Override
    public boolean add(Object list)
    {
    	return this.addRecord((ArrayList)list);
    }
    /**
     * The difference is taken as an absolute value, so a clock that moved backwards still gives a
     * positive age.
     */
    long getAgeSeconds() {
        long age = this.timestamp - System.currentTimeMillis() / 1000L;
        if (age < 0L) {
            age = -age;
        }
        return age;
    }
    
    /**
     * For example, a list stamped 61 seconds ago, or holding 11 records, returns true.
     */
    boolean needsRefresh() {
        return this.getAgeSeconds() > 60L || this.size() > 10;
    }
    
    public boolean addRecord(ArrayList<String> record) {
    	this.timestamp = System.currentTimeMillis() / 1000L;
        super.add(record);
        return true;
    }
    
    public boolean merge(FileBackedList list) {
        this.timestamp = System.currentTimeMillis() / 1000L;
        super.addAll(list);
        return true;
    }
    
    /**
     * Errors are only printed, so the caller cannot tell that a save failed.
     */
    void save(final File dir) {
        final File file = new File(dir, this.fileName);
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(this);
            objectOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * fileName is adopted before reading, so a later save or deleteFile targets the same file. The
     * records read are appended to this list and the label is copied, but the timestamp becomes
     * the current time through merge.
     */
    void load(final File dir, final String fileName) {
        this.fileName = fileName;
        final File file = new File(dir, this.fileName);
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            final ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            final FileBackedList list = (FileBackedList)objectInputStream.readObject();
            this.merge(list);
            this.label = list.label;
            objectInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    void deleteFile(final File dir) {
        new File(dir, this.fileName).delete();
    }
}
