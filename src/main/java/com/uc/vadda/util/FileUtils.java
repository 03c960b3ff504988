/*
 * Static file helpers: zip extraction that keeps entries under the target directory, bitmap
 * saving, recursive delete and size, stream and channel copies, quiet closing, free-space queries,
 * and small string files in the app's files directory. Many methods catch their own errors and log
 * or print them rather than throwing. unzip and the File-based copyFile throw IOException instead.
 * The File-based copy validates its arguments through checkCopyArgs before copyFileChannel moves
 * the bytes, and closeQuietly releases the streams and channels that copyFileChannel opened.
 */
package com.uc.vadda.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils
{

    public FileUtils()
    {
    }

    /**
     * Extracts every entry of the archive at filePath under desPath, creating directories as
     * needed and overwriting existing files. Each entry's canonical path plus a separator must
     * start with the canonical target plus a separator. Otherwise the stream is closed and an
     * IOException names the entry. Example: with desPath /data/x, the entry ../y.txt resolves to
     * /data/y.txt/ and is rejected.
     */
    public static void unzip(String filePath, String desPath) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(filePath));
        // entries must not leave the target directory
        String canonicalDesPath = new File(desPath + File.separator).getCanonicalPath() + File.separator;
        // getNextEntry positions the stream at that entry's data, so the reads below return only
        // its bytes and end with -1.
        for (ZipEntry entry ; (entry = zipInputStream.getNextEntry()) != null;) {
            String filename = entry.getName();
            if (entry.isDirectory()) {
                // Drops the trailing slash of a directory entry name, so img/ becomes img.
                String durDir = filename.substring(0, filename.length() - 1);
                File dir = new File(desPath + File.separator + durDir);
                // Appending a separator here as well lets an entry that resolves to the target
                // directory itself pass the check.
                if (!(dir.getCanonicalPath() + File.separator).startsWith(canonicalDesPath)) {
                    zipInputStream.close();
                    throw new IOException("Zip entry is outside of the target directory: " + filename);
                }
                dir.mkdirs();
            } else {
                File file = new File(desPath + File.separator +filename);
                if (!(file.getCanonicalPath() + File.separator).startsWith(canonicalDesPath)) {
                    zipInputStream.close();
                    throw new IOException("Zip entry is outside of the target directory: " + filename);
                }
                if (!fileExists(file.getParentFile()))
                    file.getParentFile().mkdirs();
                // createNewFile does nothing when the file already exists; the FileOutputStream
                // below then truncates it.
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                int p = -1;
                byte[] buffer = new byte[1024];
                // Copies the current entry in chunks of up to 1024 bytes until the entry is
                // exhausted.
                while((p = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, p);
                    fileOutputStream.flush();
                }

                fileOutputStream.close();
            }
        }

        zipInputStream.close();

    }

    /**
     * Compresses bitmap into path at the given quality, defaulting to PNG when format is null. A
     * null bitmap or empty path does nothing. On any throwable the partial file is deleted. Errors
     * from flush and close are ignored.
     */
    public static void saveBitmap(Bitmap.CompressFormat format, int quality, Bitmap bitmap, String path)
    {
        if(bitmap != null && !StringUtils.isEmpty(path))
        {
            if(format == null)
                format = Bitmap.CompressFormat.PNG;
            OutputStream stream = null;
            File file = new File(path);
            try
            {
                stream = new FileOutputStream(file);
                bitmap.compress(format, quality, stream);
            }
            catch(Throwable e)
            {
                Logger.logTaggedWithThrowable("FileUtil", "error", e, new Object[0]);
                deleteFile(path);
            }
            finally
            {
                if(stream != null)
                    try
                    {
                        stream.flush();
                        stream.close();
                    }
                    catch(IOException e)
                    {
                    }
            }
        }
    }

    /**
     * Ignores a null or empty path; otherwise removes the file or the whole directory tree.
     */
    public static void deleteFile(String path)
    {
        if(!TextUtils.isEmpty(path))
            deleteFile(new File(path));
    }

    /**
     * Deletes a file, or a directory tree depth first. With deleteDirectory false a non-empty
     * directory is emptied but kept; an empty one is removed either way. Errors are logged, and
     * individual failed deletes pass silently.
     */
    public static void deleteFile(File file, boolean deleteDirectory)
    {
        try {
            if(file != null && file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    // Anything that exists but is neither a file nor a directory is left alone.
                    if (!file.isDirectory())
                        return;
                    File files[] = file.listFiles();
                    // listFiles returns null when the directory cannot be read, which is treated
                    // like an empty directory.
                    if (files == null || files.length == 0) {
                        file.delete();
                        return;
                    }
                    for(int i = 0; i < files.length; i++) {
                        // Children always go with their own subdirectories, whatever deleteDirectory
                        // says. They must go first because a directory is only deleted once it is
                        // empty.
                        deleteFile(files[i]);
                    }

                    if(deleteDirectory)
                        file.delete();
                }
            }
        } catch (Exception e) {
            Logger.logTaggedWithThrowable("FileUtils", "deleteFiles error", e, new Object[0]);
        }
    }

    public static void deleteFile(File file)
    {
        deleteFile(file, true);
    }

    /**
     * Sums the lengths of regular files, recursing into directories. A missing path or unreadable
     * directory adds 0. Example: a directory holding a 10-byte file and a subdirectory with a
     * 5-byte file gives 15.
     */
    public static long getFileSize(String path)
    {
        long size = 0L;
        File f = new File(path);
        if (f.isFile())
            size = f.length();
        else if (f.isDirectory()) {
            File files[] = f.listFiles();
            if (files == null || files.length == 0) {
                return size;
            }
            for(int i = 0; i < files.length; i++) {
                size += getFileSize(files[i].getAbsolutePath());
            }

        }
        return size;
    }

    /**
     * True only when the path is non-empty, exists and reports a length above zero.
     */
    public static boolean hasContent(String Path)
    {
        boolean result = false;
        if (!StringUtils.isEmpty(Path)) {
            File file = new File(Path);
            if (file.exists() && file.length() > 0L) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Streams source into dest through an 8 KB buffer, creating or truncating dest. Returns true
     * only when every byte was written. On any exception dest is deleted and false is returned.
     * Both streams are closed in finally, and close errors are only printed.
     */
    public static boolean copyFile(String source, String dest)
    {
        boolean result;
        FileOutputStream fos;
        FileInputStream fis;
        int readNum;

        byte buf[];
        result = false;
        fis = null;
        fos = null;
        
        try {

            int buffSize = 8192;
            fis = new FileInputStream(source);
            File destFile = new File(dest);
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            fos = new FileOutputStream(dest);
            buf = new byte[buffSize];

            while ((readNum = fis.read(buf)) != -1) {
                fos.write(buf, 0, readNum);
            }
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            (new File(dest)).delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception1) {
                    exception1.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
        }
        return result;
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        copyFile(srcFile, destFile, true);
    }

    /**
     * Copies one regular file, with each check failing by an IOException: the source is not a
     * directory, source and destination are different canonical files, the destination's parent
     * exists or can be created, and an existing destination is writable. With preserveFileDate the
     * source's modification time is copied.
     */
    public static void copyFile(File srcFile, File destFile, boolean preserveFileDate)
            throws IOException {
        checkCopyArgs(srcFile, destFile);
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        // Comparing canonical paths catches one file reached by two paths, such as a/../b and b.
        // Opening it for output would truncate the source before reading.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }
        File parentFile = destFile.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory is checked before
        // failing.
        if (parentFile != null && !parentFile.mkdirs() && !parentFile.isDirectory()) {
            throw new IOException("Destination '" + parentFile + "' directory cannot be created");
        }
        if (destFile.exists() && !destFile.canWrite()) {
            throw new IOException("Destination '" + destFile + "' exists but is read-only");
        }
        copyFileChannel(srcFile, destFile, preserveFileDate);
    }

    /**
     * Moves the source into dest with transferFrom in chunks of at most 30 MB, so a 70 MB file
     * goes as 30, 30 and 10 MB. A transfer of 0 bytes ends the loop early, and the length
     * comparison below then reports any shortfall.
     */
    private static void copyFileChannel(File source, File dest, boolean preserveFileDate)
            throws IOException {
        // check destination
        if (dest.exists() && dest.isDirectory()) {
            throw new IOException("Destination '" + dest + "' exists but is a directory");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(dest);
            input = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                count = (size - pos) > 1024 * 1024 * 30 ? 1024 * 1024 * 30 : (size - pos);
                long transferred = output.transferFrom(input, pos, count);
                if (transferred == 0) {
                    break;
                }
                pos += transferred;
            }
        } finally { // close channel gracefully
            // Runs even when a transfer throws, so the streams and channels are released; their
            // close errors are ignored.
            closeQuietly(output, fos, input, fis);
        }

        // Compared after closing, so dest.length() reflects everything written.
        if (source.length() != dest.length()) {
            throw new IOException("Failed to copy full contents from '"
                    + source + "' to '" + dest + "' Expected length: " + source.length() + " Actual: " + dest
                    .length());
        }
        if (preserveFileDate) {
            dest.setLastModified(source.lastModified());
        }
    }


    /**
     * Closes each argument in order and skips nulls, so an IOException from one close does not
     * stop the rest.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables != null)
            for (Closeable closeable : closeables) {
                closeQuietly(closeable);
            }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                // ignore this input exception
            }
        }
    }

    /**
     * Null arguments throw NullPointerException and a missing source throws FileNotFoundException
     * before any file is touched.
     */
    private static void checkCopyArgs(File srcFile, File destFile) throws FileNotFoundException {
        if (srcFile == null)
            throw new NullPointerException("Source must not be null");
        if (destFile == null)
            throw new NullPointerException("Destination must not be null");
        if (!srcFile.exists())
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
    }

    /**
     * Free bytes on the filesystem holding the device data directory.
     */
    public static long getAvailableStorageSize() {
        File path = Environment.getDataDirectory();
        return getAvailableSpace(path.getPath());
    }

    /**
     * Returns the number of available bytes in the filesystem rooted at the
     * given path if it exists, 0 if it does not exist, or if any other error
     * occurs.
     *
     * @param path
     *         Path within the desired filesystem.
     */
    public static long getAvailableSpace(String path) {
        long space;
        try {
            StatFs stat = new StatFs(path);
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            // Both factors are longs, so large volumes do not overflow int. For example, 1000
            // available blocks of 4096 bytes give 4,096,000.
            space = (availableBlocks) * blockSize;
        } catch (Exception e) {
            space = 0;
        }
        return space;
    }

    /**
     * False for a null or empty path instead of building a File from it.
     */
    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Replaces the named file in the app's private files directory with str in the platform
     * default charset. Errors are printed, not thrown, and a null str ends in a printed
     * NullPointerException.
     */
    public static void writeStringToFile(String filename, String str) {
        File file = new File(BaseApplication.getAppContext().getFilesDir(), filename);
        if (!file.exists() ) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out = null;
        BufferedOutputStream buffOutStream = null;
        try {
            out = new FileOutputStream(file);
            buffOutStream = new BufferedOutputStream(out);
            buffOutStream.write(str.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the buffered stream flushes its pending bytes into out before out is
                // closed.
                if (buffOutStream != null) {
                    buffOutStream.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the named file from the app's files directory into an array sized by its length and
     * decodes it with the default charset. A missing file or a directory gives an empty string.
     */
    public static String readStringFromFile(String filename) {
        File file = new File(BaseApplication.getAppContext().getFilesDir(), filename);
        if (!file.exists() || file.isDirectory())
            return "";
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            // A single read that returns fewer bytes than the file length gives an empty string
            // without retrying; finally still closes both streams.
            if (bis.read(bytes, 0, size) < size) {
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new String(bytes);
    }
}
