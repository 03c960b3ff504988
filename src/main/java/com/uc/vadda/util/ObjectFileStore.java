/*
 * Saves one object with Java serialization to a file in the app's private storage, replacing
 * earlier content, and reads it back. Both methods print and swallow every exception, so failure
 * shows only as a false return or a null object.
 */
package com.uc.vadda.util;

import android.content.Context;

import com.uc.vadda.common.BaseApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectFileStore
{
    public static final boolean saveObject(String fileName, Object obj)
    {
        boolean saved = false;
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try
        {
            fileOutputStream = BaseApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            // obj and everything it references must be Serializable, or writeObject throws and
            // false is returned after the file has already been opened and emptied.
            objectOutputStream.writeObject(obj);
            saved = true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if (fileOutputStream != null)
                    fileOutputStream.close();
                if (objectOutputStream != null)
                    objectOutputStream.close();
            }
            catch(Exception closeException)
            {
                closeException.printStackTrace();
            }
        }
        return saved;
    }

    public static final Object loadObject(String fileName)
    {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        Object obj = null;
        try
        {
            fileInputStream = BaseApplication.getInstance().openFileInput(fileName);
            objectInputStream = new ObjectInputStream(fileInputStream);
            // A null result can mean a missing or unreadable file, an unresolvable class or a
            // saved null, and callers cannot tell these apart. Callers cast the result themselves.
            obj = objectInputStream.readObject();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if (fileInputStream != null)
                    fileInputStream.close();
                if (objectInputStream != null)
                    objectInputStream.close();
            }
            catch(Exception closeException)
            {
                closeException.printStackTrace();
            }
        }
        return obj;
    }
}
