/*
 * Holds one process-wide set of video metadata: a JSON object that is written out as Base64, and a
 * separate string map whose entries never reach the JSON. Only putJson and putNested write to the
 * JSON, and both ignore writes while locked is set. reset installs fresh containers. snapshot and
 * restore move the containers in and out by reference, so a snapshot and the builder share the
 * same objects until the next reset or restore. MediaProcessor reads the result through
 * getInstance().toBase64() when it finishes a file.
 */
package com.garbeto.media.facade;

import android.util.Base64;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频元数据信息构建类，单例。
 *
 * <ul>
 * <li>本类中暂存的值不会加入 Json,只有通过 {@link #putJson(String, Object)} 或 {@link #putNested(String,
 * String, Object)} 写入才会添加到 Json 中
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public class MetaDataBuilder {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a reference to a half-built instance.
     */
    private static volatile MetaDataBuilder instance = null;

    private JSONObject json;
    private Map<String, String> values;
    /**
     * While true, putJson and putNested drop every write; in this class only reset (to false) and
     * restore change it.
     */
    private boolean locked;

    private MetaDataBuilder() {
        reset();
    }

    /**
     * 获取实例
     */
    public static MetaDataBuilder getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two racing threads from each building their own instance.
        if (instance == null) {
            synchronized (MetaDataBuilder.class) {
                if (instance == null) {
                    instance = new MetaDataBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * 重置元数据信息
     */
    public void reset() {
        json = new JSONObject();
        values = new HashMap<>();
        locked = false;
    }

    /**
     * 从之前存储的片段中恢复
     * JSON对象以及值信息
     *
     * @param snapshot 之前存储的片段
     */
    public void restore(MetaDataSnapshot snapshot) {
        // The snapshot's objects are adopted directly, not copied. Null fields are replaced by
        // empty containers so later puts and gets never hit null, while the lock state is taken as
        // it is.
        json = snapshot.json;
        values = snapshot.values;
        locked = snapshot.locked;
        if (json == null) {
            json = new JSONObject();
        }
        if (values == null) {
            values = new HashMap<>();
        }
    }

    /**
     * 保存当前元数据信息快照
     */
    public MetaDataSnapshot snapshot() {
        MetaDataSnapshot snapshot = new MetaDataSnapshot();
        // The snapshot holds the live objects, so writes made after snapshot() still show up in it
        // unless reset or restore has swapped the containers first.
        snapshot.json = json;
        snapshot.values = values;
        snapshot.locked = locked;
        return snapshot;
    }

    /**
     * 快照类
     */
    public static class MetaDataSnapshot implements Serializable {
        public JSONObject json;
        public Map<String, String> values;
        public boolean locked;
    }

    /**
     * 加入一个键值对
     *
     * @param key   键
     * @param value 值
     */
    public void putValue(String key, String value) {
        // Entries here are never part of the JSON or of toBase64's output.
        values.put(key, value);
    }

    /**
     * 获取指定键关联的值
     *
     * @param key 键
     * @return 值，不存在时返回 {@code null}
     */
    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * 转化成 BASE64 字符串
     *
     * @return BASE64 字符串
     */
    public String toBase64() {
        // Encodes the JSON text as it is at call time; Base64.DEFAULT wraps the output with line
        // breaks.
        return Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
    }

    /**
     * 设置 json 中的的键值对
     *
     * @param key   键
     * @param value 值
     */
    public void putJson(String key, Object value) {
        // A locked builder, a null key or a null value is ignored silently, and a JSONException is
        // only logged, so callers never see a failure.
        if (!locked && key != null && value != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                Log.e("MetaDataBuilder", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * 设置 json 中嵌套的键值对
     *
     * @param name  对象键 若为 {@code null} 将会设置在根目录
     * @param key   嵌套的键
     * @param value 值
     */
    public void putNested(String name, String key, Object value) {
        if (!locked && key != null && value != null) {
            if (name == null) {
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    Log.e("MetaDataBuilder", Log.getStackTraceString(e));
                }
                return;
            }
            // optJSONObject yields null both when name is missing and when it maps to a
            // non-object, so in either case a new object takes its place: with {"a":"x"},
            // putNested("a","b",1) gives {"a":{"b":1}}.
            JSONObject jsonObject = json.optJSONObject(name);
            if (jsonObject == null) {
                jsonObject = new JSONObject();
                try {
                    // The child is attached before it is filled; because the root holds the same
                    // reference, the put below still appears in json.
                    json.put(name, jsonObject);
                } catch (JSONException e) {
                    Log.e("MetaDataBuilder", Log.getStackTraceString(e));
                }
            }
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                Log.e("MetaDataBuilder", Log.getStackTraceString(e));
            }
        }
    }

}
