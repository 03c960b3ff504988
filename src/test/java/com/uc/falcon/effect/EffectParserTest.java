/*
 * Feeds EffectParser small falcon.json files and checks which ones it accepts. setUp assigns
 * FalconManager's static appContext, resourceStorage, logger and eventListener directly, without
 * init, so that the parser has a resource source and every rejection is recorded as a code and a
 * message. parse writes the JSON with the chosen versionCode, puts an empty a.png beside it, and
 * returns parseEffect's result, where null means the effect was rejected. The tests cover the
 * version window, a missing resource, parsing twice, and which element types survive.
 */
package com.uc.falcon.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.EventSink;
import com.uc.falcon.filter.config.Effect;
import com.uc.falcon.filter.config.ScreenStickerConfig;
import com.uc.falcon.logging.DefaultLogger;
import com.uc.falcon.source.StringInputSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** falcon.json rules: version window, missing resources, sticker scale types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EffectParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        FalconManager.appContext = RuntimeEnvironment.getApplication();
        FalconManager.resourceStorage = new StringInputSource(FalconManager.appContext);
        FalconManager.logger = new DefaultLogger();
        FalconManager.eventListener = new EventSink() {
            @Override
            public void dispatch(int level, int code, String msg, Object extra) {
                events.add(code + " " + msg);
            }
        };
    }

    private Effect parse(int version, String elements) throws IOException {
        File dir = folder.newFolder();
        new File(dir, "a.png").createNewFile();
        File json = new File(dir, "falcon.json");
        try (FileWriter w = new FileWriter(json)) {
            // Only a.png exists in the folder, so an element whose src names any other file points
            // at a missing resource.
            w.write("{\"head\":{\"versionCode\":" + version + "},\"body\":{\"scenes\":[{\"elements\":["
                    + elements + "]}]}}");
        }
        EffectParser parser = new EffectParser();
        parser.setEffectPath("file://" + json.getAbsolutePath());
        return parser.parseEffect();
    }

    @Test
    public void rejectsVersionsOutsideTheEngineAndMissingFiles() throws IOException {
        String sticker = "{\"type\":\"screenSticker\",\"src\":\"a.png\"}";
        // Version 105 and version 0 are each rejected on version alone. Version 104 passes that
        // check and fails only on gone.png. Each rejection adds one event, in the order asserted
        // below.
        assertNull(parse(105, sticker));
        assertNull(parse(0, sticker));
        assertNull(parse(104, "{\"type\":\"lookup\",\"src\":\"gone.png\"}"));
        // Exactly three events appear, so each rejected effect reports one reason.
        assertEquals("[-251658239 effect version too high, -251658238 effect version too low, "
                + "-268435454 missing resource gone.png]", events.toString());
    }

    @Test
    public void effectWithAMissingImageStaysRejectedWhenParsedAgain() throws IOException {
        File json = new File(folder.newFolder(), "falcon.json");
        try (FileWriter w = new FileWriter(json)) {
            w.write("{\"head\":{\"versionCode\":104},\"body\":{\"scenes\":[{\"elements\":[{\"type\":\"lookup\",\"src\":\"gone.png\"}]}]}}");
        }
        EffectParser parser = new EffectParser();
        parser.setEffectPath("file://" + json.getAbsolutePath());
        // Parsing the same path again on the same parser also gives null. A rejection does not
        // turn into a usable effect on a later call.
        assertNull(parser.parseEffect());
        assertNull(parser.parseEffect());
    }

    @Test
    public void keepsKnownElementsWithTheirScaleType() throws IOException {
        // Three elements go in: a screenSticker with scaleType fitEnd, an element of unknown type,
        // and a faceObj.
        Effect effect = parse(104, "{\"type\":\"screenSticker\",\"src\":\"a.png\",\"scaleType\":\"fitEnd\"},"
                + "{\"type\":\"unknown\",\"src\":\"a.png\"},{\"type\":\"faceObj\",\"src\":\"a.png\"}");
        assertEquals(1, effect.sceneCount());
        // The unknown type is dropped, which leaves two children with the sticker still first.
        assertEquals(2, effect.scenes.get(0).childCount());
        // The text fitEnd is stored as the int 4 in ScreenStickerConfig.scaleType.
        assertEquals(4, ((ScreenStickerConfig) effect.scenes.get(0).children.get(0)).scaleType);
    }
}
