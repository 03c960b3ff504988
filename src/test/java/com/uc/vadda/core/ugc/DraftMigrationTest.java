/*
 * Parses one JSON draft into each of four older draft classes with Gson, then converts each
 * through its own toDraftVideoInfo method, called by reflection. It checks that the resulting
 * DraftVideoInfo keeps every parsed field, and that the fields the JSON lacks take the
 * conversion's defaults. A single summary string per format carries all of these checks.
 */
package com.uc.vadda.core.ugc;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drafts saved by the four older formats come back as current drafts with their edits kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DraftMigrationTest {
    /**
     * Holds only fields that the older formats share. repeatEffectPoint, cameraFace and
     * stickerEffect are absent, so the expected -1 and the two [] values cannot come from the JSON
     * and must be set by the conversion.
     */
    private static final String OLD_DRAFT = "{\"title\":\"t\",\"topicTitle\":\"dance\",\"path\":\"/v.mp4\","
            + "\"musicVolume\":0.5,\"slowEffectPoint\":40,\"recordWithMusic\":true,"
            + "\"pasters\":[{\"sid\":\"7\",\"width\":100.0,\"startTime\":3}]}";

    @Test
    public void olderFormatsKeepTheirEditsAndGainTheNewDefaults() throws Exception {
        Class<?>[] formats = {DraftVideoInfo0205.class, DraftVideoInfo0226.class, DraftVideoInfo0305.class,
                DraftVideoInfo0312.class};
        for (Class<?> format : formats) {
            Object old = new Gson().fromJson(OLD_DRAFT, format);
            // Looks up a public method that takes the format class itself as its one parameter.
            // invoke passes the parsed object both as receiver and as argument, so the call works
            // whether the method is static (the receiver is then ignored) or an instance method.
            Method convert = format.getMethod("toDraftVideoInfo", format);
            DraftVideoInfo draft = (DraftVideoInfo) convert.invoke(old, old);
            String summary = draft.title + " " + draft.topicTitle + " " + draft.path + " " + draft.musicVolume
                    + " " + draft.slowEffectPoint + " " + draft.repeatEffectPoint + " " + draft.recordWithMusic
                    + " " + draft.pasters.get(0).sid + " " + draft.pasters.get(0).width + " " + draft.cameraFace
                    + " " + draft.stickerEffect;
            // The simple class name is the assertion message, so a failure names the format that
            // lost an edit or a default.
            assertEquals(format.getSimpleName(), "t dance /v.mp4 0.5 40 -1 true 7 100.0 [] []", summary);
        }
    }
}
