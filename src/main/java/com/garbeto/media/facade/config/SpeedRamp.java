/*
 * Describes a speed ramp over a fixed 300000-long window that starts at start. hit counts samples,
 * and isReady turns true after need of them. mapTime shifts timestamps depending on how many hits
 * have been recorded: none leave the window unchanged, one applies ratios[0], and two or more
 * apply ratios[1]. Time after the window is shifted by a constant.
 */
package com.garbeto.media.facade.config;

/**
 * 播放速度渐变效果参数
 */
public class SpeedRamp {

    /**
     * mapTime reads ratios[0] and ratios[1], so ratios must hold at least two entries.
     */
    private static final float[] defaultRatios = {1.5F, 2};

    private float[] ratios = defaultRatios;

    private int need = 2;
    private int hits;
    private int startPercent;

    private long start;
    private long end;
    /**
     * Equals the window length set by setStart.
     */
    private long span = 300000L;

    @Override
    public Object clone() {
        return copy();
    }

    public SpeedRamp copy() {
        SpeedRamp ramp = new SpeedRamp();
        // The ratios array is shared with the copy, not duplicated.
        ramp.ratios = this.ratios;
        ramp.need = this.need;
        ramp.startPercent = this.startPercent;
        ramp.hits = this.hits;
        ramp.start = this.start;
        ramp.end = this.end;
        ramp.span = this.span;
        return ramp;
    }

    public int getStartPercent() {
        return startPercent;
    }

    public void setStartPercent(int startPercent) {
        this.startPercent = startPercent;
    }

    /**
     * 获取渐变开始时间
     */
    public long getStart() {
        return start;
    }

    /**
     * 设置渐变的起始时间，
     * 渐变的时长为常量
     */
    public void setStart(long start) {
        this.start = start;
        // end is always 300000 after start, whatever span holds.
        this.end = start + 300000L;
    }

    /**
     * 获取渐变结束时间
     */
    public long getEnd() {
        return end;
    }

    /**
     * 计算速度渐变效果后的时长
     */
    public long computeDuration() {
        // With the default ratios this is 300000 × (1 + 1.5 + 2) = 1350000, the mapped length of
        // the window when two or more hits are recorded.
        float r = 1;
        for (float ratio : ratios) r += ratio;
        return (long) (span * r);
    }

    /**
     * 是否满足渐变条件
     */
    public boolean isReady() {
        return hits >= need;
    }

    /**
     * 记录一次采样命中
     */
    public void hit() {
        hits += 1;
    }

    /**
     * 重置条件
     */
    public void reset() {
        hits = 0;
    }

    /**
     * 将原视频帧时间映射为最终编码后的时间，
     * 要注意未开始渐变的波动和渐变结束后的时间平移
     */
    public long mapTime(long time) {
        if (time < start) {
            return time;
        }
        // With the defaults and start 1000000, time 2000000 maps to 1000000 + 300000 + 450000 +
        // 600000 + 700000 = 3050000, a shift of 1050000.
        if (time < start || time >= end) {
            // 渐变结束后的时间平移
            return start + span + (long) (span * ratios[0]) + (long) (span * ratios[1]) + (time - end);
        }
        // With no hits, times inside the window are left unchanged.
        if (hits == 0) {
            return time;
        }
        if (hits == 1) {
            // 命中一次，按第一个比例映射
            return start + span + (long) ((time - start) * ratios[0]);
        }
        // 命中两次及以上，按第二个比例映射
        return start + span + (long) (span * ratios[0]) + (long) ((time - start) * ratios[1]);
    }

}
