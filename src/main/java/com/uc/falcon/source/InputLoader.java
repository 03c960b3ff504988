/*
 * Resolves an Input into an object of a requested class by picking a transformer from a
 * class-keyed registry. Before that, FILE and ASSET inputs wanted as anything other than a raw
 * stream are opened through the shared resource storage. The Input is then switched over to that
 * stream, so loaders that read only stream input can decode it.
 */
package com.uc.falcon.source;

import android.content.Context;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.Resolver;
import com.uc.falcon.base.Transformer;
import com.uc.falcon.base.InputTransformer;
import com.uc.falcon.base.model.Input;

import java.io.InputStream;

public class InputLoader implements Resolver<Input> {

    private Transformer<Class, InputTransformer> registry;

    public InputLoader(Transformer<Class, InputTransformer> registry) {
        this.registry = registry;
    }

    public InputLoader(Context context) {
        this(new LoaderRegistry(context));
    }

    @Override
    public <T> T load(Input input, Class<T> clazz) {
        // InputStream requests are left alone here because the stream transformer opens FILE and
        // ASSET inputs itself.
        if ((input.getType() == Input.Type.FILE || input.getType() == Input.Type.ASSET) && !clazz.equals(InputStream.class)) {
            InputStream inputStream = FalconManager.resourceStorage.load(input.toString(), InputStream.class);
            // The storage could not open the resource, so the load ends with null and no
            // transformer is asked.
            if (inputStream == null)
                return null;
            // This changes the caller's Input object in place, so after this call it describes the
            // opened stream rather than the path.
            input.updateToStream(inputStream);
        }
        InputTransformer transformer = registry.apply(clazz);
        return (T) transformer.load(input);
    }
}
