/*
 * Maps a requested result class to the transformer that produces it. String, InputStream, Bitmap
 * and Model have built-in loaders. Any other class is looked up by reflection from a class name
 * built out of its simple name, and that instance is created fresh on every request.
 */
package com.uc.falcon.source;

import android.content.Context;
import android.graphics.Bitmap;

import com.uc.falcon.base.Transformer;
import com.uc.falcon.base.InputTransformer;
import com.uc.falcon.mesh.Model;
import com.uc.falcon.source.loader.BitmapLoader;
import com.uc.falcon.source.loader.ObjLoader;
import com.uc.falcon.source.loader.StreamLoader;
import com.uc.falcon.source.loader.StringLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class LoaderRegistry implements Transformer<Class, InputTransformer> {

    /**
     * %s is filled with the requested class's simple name; for example, a class named Foo maps to
     * com.uc.falcon.source.parser.FooOutput.
     */
    protected String classNamePattern = "com.uc.falcon.source.parser.%sOutput";

    protected HashMap<Class, InputTransformer> loaders = new HashMap<>();

    public LoaderRegistry(Context context) {
        loaders.put(String.class, new StringLoader());
        loaders.put(InputStream.class, new StreamLoader(context));
        loaders.put(Bitmap.class, new BitmapLoader());
        loaders.put(Model.class, new ObjLoader());
    }

    @Override
    public InputTransformer apply(Class clazz) {
        // Built-in entries win, so reflection is tried only for classes not registered in the
        // constructor.
        InputTransformer output = loaders.get(clazz);
        if (output == null) {
            String name = clazz.getSimpleName();
            // The pattern contains only %s, so the locale argument does not change the resulting
            // name.
            String className = String.format(Locale.CHINA, classNamePattern, name);
            try {
                Class<?> aClass = Class.forName(className);
                if (aClass != null) {
                    // newInstance needs an accessible no-argument constructor. The result is not
                    // put into loaders, so each lookup for this class builds a new instance.
                    output = (InputTransformer) aClass.newInstance();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        // Null when the class is unknown, or when its generated class is missing or cannot be
        // instantiated; those failures are only printed.
        return output;
    }

}
