/*
 * Holds one parsed effect. The head fields are fixed at construction and scenes are added in
 * order. Two queries walk every element of every scene: one decides whether face detection is
 * needed, the other builds a single filter chain.
 */
package com.uc.falcon.filter.config;

import com.uc.falcon.graphics.FilterChain;
import com.uc.falcon.graphics.filter.IFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed falcon.json: its head and its scenes.
 */
public class Effect {
    public final String path;
    public final int versionCode;
    public final String formatVersion;
    public final String title;
    public final String author;
    /**
     * Filled through addScene; the order here becomes the drawing order in createFilter.
     */
    public final List<SceneConfig> scenes = new ArrayList<>();

    public Effect(String path, int versionCode, String formatVersion, String title, String author) {
        this.path = path;
        this.versionCode = versionCode;
        this.formatVersion = formatVersion;
        this.title = title;
        this.author = author;
    }

    public void addScene(SceneConfig scene) {
        scenes.add(scene);
    }

    public int sceneCount() {
        return scenes.size();
    }

    /**
     * Returns true as soon as any element in any scene needs faces, and false when there are no
     * scenes.
     */
    public boolean needsFaceDetect() {
        for (SceneConfig scene : scenes) {
            for (FilterConfig config : scene.children) {
                if (config.needsFaceDetect()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One chain of every element's filter, scene by scene; null when there is none.
     */
    public IFilter createFilter() {
        FilterChain chain = new FilterChain();
        int count = 0;
        for (SceneConfig scene : scenes) {
            for (FilterConfig config : scene.children) {
                IFilter filter = config.createFilter();
                // Elements whose createFilter gives null are skipped and not counted.
                if (filter != null) {
                    chain.addFilter(filter);
                    count++;
                }
            }
        }
        // An effect with no scenes, or with only null filters, gives null rather than an empty
        // chain.
        return count > 0 ? chain : null;
    }
}
