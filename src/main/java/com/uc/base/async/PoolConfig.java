/*
 * Sizes the task pool at one thread above the CPU count, with core and maximum sizes equal.
 */
package com.uc.base.async;

public class PoolConfig {
    static final int cpuCount = Runtime.getRuntime().availableProcessors();
    static final int corePoolSize = cpuCount + 1;
    static final int maxPoolSize = corePoolSize;
}
