/*
 * Immutable record that pairs a feature name and a priority with the class implementing one
 * variant; create is the only way to build one.
 */
package com.uc.vadda.feature;

/**
 * <p> 特性类型定义 </p>
 *
 */
public class FeatureEntry {
    private String name = "";
    /**
     * The -1 default is always replaced by the constructor.
     */
    private int priority = -1;
    private Class targetClass;

    private FeatureEntry(String name, int priority, Class targetClass) {
        this.name = name;
        this.priority = priority;
        this.targetClass = targetClass;
    }

    public int getPriority() {
        return priority;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public String getName() {
        return name;
    }

    public static FeatureEntry create(String name, int priority, Class targetClass) {
        return new FeatureEntry(name, priority, targetClass);
    }
}
