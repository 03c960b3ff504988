/*
 * Turns an effect's JSON text into an Effect made of scenes and filter configs. setEffectPath
 * loads the text through FalconManager.resourceStorage and marks a reload; parseEffect then reads
 * the head for version checks and the body for scenes and their elements, caching the result until
 * the path changes. Each failure is reported to FalconManager.eventListener with code 8193 and the
 * effect path. Resource names inside elements are resolved against the directory that holds the
 * JSON file.
 */
package com.uc.falcon.effect;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.filter.config.DistortionConfig;
import com.uc.falcon.filter.config.Effect;
import com.uc.falcon.filter.config.FaceMagicItem;
import com.uc.falcon.filter.config.FaceMaskConfig;
import com.uc.falcon.filter.config.FaceObjConfig;
import com.uc.falcon.filter.config.FilterConfig;
import com.uc.falcon.filter.config.LookupConfig;
import com.uc.falcon.filter.config.SceneConfig;
import com.uc.falcon.filter.config.ScreenStickerConfig;
import com.uc.falcon.loader.InputChecker;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectParser {
    /**
     * Set only when a new path was loaded; parseEffect clears it before parsing, so a failed parse
     * is not retried for the same path.
     */
    private boolean needsReload = false;
    private String effectJson;
    private String baseDir;
    private String effectPath;
    private Effect effect;

    /**
     * Reloads only when the path differs from the last one. The path needs a '/', since baseDir is
     * the text before the last one: 'fx/cat/falcon.json' gives 'fx/cat'.
     */
    public void setEffectPath(String path) {
        if (path != null && !path.equals(effectPath)) {
            effectJson = FalconManager.resourceStorage.load(path, String.class);
            baseDir = path.substring(0, path.lastIndexOf("/"));
            needsReload = true;
        }
        this.effectPath = path;
    }

    public Effect parseEffect() {
        try {
            // Without a pending reload the cached effect is returned, which is null after an
            // earlier failure.
            if (!needsReload) {
                return effect;
            }
            // needsReload stays set here, so every later call reports the missing effect again.
            if (effectJson == null) {
                FalconManager.eventListener.dispatch(8193, -268435455, "effect not exist", effectPath);
                return null;
            }
            needsReload = false;
            JSONObject root = new JSONObject(effectJson);
            effect = parseHead(root);
            if (!parseBody(effect, root)) {
                effect = null;
                return null;
            }
            return effect;
        } catch (JSONException e) {
            effect = null;
            FalconManager.eventListener.dispatch(8193, -268435455, "effect not a json", effectPath);
            e.printStackTrace();
            return null;
        }
    }

    private Effect parseHead(JSONObject root) {
        JSONObject head = root.optJSONObject("head");
        if (head == null) {
            FalconManager.eventListener.dispatch(8193, -251658236, "json missing tag : head", effectPath);
            return null;
        }
        String title = head.optString("title", "default");
        String author = head.optString("author", "someone");
        String formatVersion = head.optString("formatVersion", "0.0.1");
        // A missing versionCode counts as 1; with FalconManager's 104, a value of 105 is too high
        // and 0 too low.
        int version = head.optInt("versionCode", 1);
        if (FalconManager.getVersionCode() < version) {
            FalconManager.eventListener.dispatch(8193, -251658239, "effect version too high", effectPath);
            return null;
        } else if (version < 1) {
            FalconManager.eventListener.dispatch(8193, -251658238, "effect version too low", effectPath);
            return null;
        } else {
            return new Effect(effectPath, version, formatVersion, title, author);
        }
    }

    /**
     * A null effect means parseHead already failed and reported it. Success needs at least one
     * scene with a usable element.
     */
    private boolean parseBody(Effect effect, JSONObject root) {
        if (effect == null) {
            return false;
        }
        JSONObject body = root.optJSONObject("body");
        if (body == null) {
            FalconManager.eventListener.dispatch(8193, -251658236, "json missing tag : body", effectPath);
            return false;
        }
        JSONArray scenes = body.optJSONArray("scenes");
        if (scenes == null) {
            FalconManager.eventListener.dispatch(8193, -251658236, "json missing tag : scenes", effectPath);
            return false;
        }
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject sceneObj = scenes.optJSONObject(i);
            if (sceneObj != null) {
                // Scenes are named by array index, so a skipped entry leaves a gap in the names.
                SceneConfig scene = new SceneConfig("scene" + i);
                scene.startTime = sceneObj.optLong("start", 0);
                // A missing end gives -1, while a missing start gives 0.
                scene.endTime = sceneObj.optLong("end", -1);
                if (parseElements(scene, sceneObj)) {
                    effect.addScene(scene);
                }
            }
        }
        return effect.sceneCount() > 0;
    }

    /**
     * Unknown or missing types are skipped silently; the scene is kept only if at least one
     * element produced a config.
     */
    private boolean parseElements(SceneConfig scene, JSONObject sceneObj) {
        JSONArray elements = sceneObj.optJSONArray("elements");
        if (elements == null || elements.length() <= 0) {
            return false;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject eleObj = elements.optJSONObject(i);
            if (eleObj == null) {
                continue;
            }
            FilterConfig config = null;
            String type = eleObj.optString("type", "");
            switch (type) {
                case "faceObj":
                    config = parseFaceObj("element" + i, eleObj);
                    break;
                case "screenSticker":
                    config = parseSticker("element" + i, eleObj);
                    break;
                case "lookup":
                    config = parseLookup("element" + i, eleObj);
                    break;
                case "distortion":
                    // distortion and faceMask get fixed names, so several in one scene share a
                    // name, unlike the indexed names of the other types.
                    config = parseDistortion("distortion", eleObj);
                    break;
                case "faceMask":
                    config = parseFaceMask("faceMask", eleObj);
                    break;
                default:
                    break;
            }
            if (config != null) {
                scene.addChild(config);
            }
        }
        return scene.childCount() > 0;
    }

    private FilterConfig parseFaceObj(String name, JSONObject eleObj) {
        String src = resolvePath("src", eleObj);
        if (src == null) {
            return null;
        }
        float scale = (float) eleObj.optDouble("scale", 1.0);
        return new FaceObjConfig(name)
                .setPath(src)
                .setScale(scale);
    }

    private FilterConfig parseSticker(String name, JSONObject eleObj) {
        String src = resolvePath("src", eleObj);
        if (src == null) {
            return null;
        }
        // A missing scaleType means centerCrop, but an unrecognized name falls back to START_CROP
        // and is logged at level 4.
        String scaleTypeName = eleObj.optString("scaleType", "centerCrop");
        int scaleType = MatrixUtils.START_CROP;
        switch (scaleTypeName) {
            case "centerCrop":
                scaleType = MatrixUtils.CENTER_CROP;
                break;
            case "centerInside":
                scaleType = MatrixUtils.CENTER_INSIDE;
                break;
            case "fitStart":
                scaleType = MatrixUtils.FIT_START;
                break;
            case "fitEnd":
                scaleType = MatrixUtils.FIT_END;
                break;
            case "startCrop":
                scaleType = MatrixUtils.START_CROP;
                break;
            case "endCrop":
                scaleType = MatrixUtils.END_CROP;
                break;
            default:
                FalconManager.logger.report(4, "parser", "invalidate scaleType in " + src);
                break;
        }
        return new ScreenStickerConfig(name)
                .setPath(src)
                .setScaleType(scaleType);
    }

    private FilterConfig parseLookup(String name, JSONObject eleObj) {
        String src = resolvePath("src", eleObj);
        if (src == null) {
            return null;
        }
        // A missing weight gives a strength of 0.3.
        float weight = (float) eleObj.optDouble("weight", 0.3);
        return new LookupConfig(name).setPath(src).setStrength(weight);
    }

    private FilterConfig parseFaceMask(String name, JSONObject eleObj) {
        String src = resolvePath("src", eleObj);
        if (src == null) {
            return null;
        }
        return new FaceMaskConfig(name)
                .setPath(src);
    }

    private FilterConfig parseDistortion(String name, JSONObject eleObj) {
        JSONArray params = eleObj.optJSONArray("params");
        if (params == null || params.length() <= 0) {
            return null;
        }
        ArrayList<FaceMagicItem> items = new ArrayList<>(params.length());
        // Null entries are skipped; for a missing key optInt yields 0 and optDouble yields NaN,
        // which stays NaN as a float.
        for (int i = 0; i < params.length(); i++) {
            FaceMagicItem item = new FaceMagicItem();
            JSONObject paramObj = params.optJSONObject(i);
            if (paramObj != null) {
                item.type = paramObj.optString("type", "");
                item.targetIndex = paramObj.optInt("target");
                item.startIndex = paramObj.optInt("start");
                item.endIndex = paramObj.optInt("end");
                item.radius = (float) paramObj.optDouble("radius");
                item.intensity = (float) paramObj.optDouble("intensity");
                items.add(item);
            }
        }
        // Distortion has no resource file, so the effect's JSON path is stored instead.
        return new DistortionConfig(name)
                .setPath(effectPath)
                .setItems(items);
    }

    /**
     * Returns baseDir joined with the value by File.separator, or null after reporting when the
     * value is empty or unavailable, which drops the element.
     */
    private String resolvePath(String key, JSONObject eleObj) {
        String path = eleObj.optString(key, "");
        if (path.length() == 0 || !InputChecker.isAvailable(baseDir + File.separator + path)) {
            FalconManager.eventListener.dispatch(8193,
                    -268435454, "missing resource " + path, effectPath);
            return null;
        }
        return baseDir + File.separator + path;
    }
}
