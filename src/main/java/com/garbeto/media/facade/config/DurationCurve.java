/*
 * Remaps video timestamps so that one chunk starting at offset is stretched by factor, while the
 * time before and after it is scaled down by a common ratio k so that the total length is kept.
 * setOffset must be called before setTotal, because chunk is derived only in setTotal from the
 * offset at that moment.
 */
package com.garbeto.media.facade.config;

/**
 * 播放曲线效果参数，起点之后的一段按 factor 拉伸，
 * 其余部分按比例压缩，总时长不变
 */
public class DurationCurve {

    private long offset;
    private long chunk = 1_000_000;
    private long total;
    private int startPercent;
    private float factor = 3.0F;

    /**
     * 设置需要计算的总时长
     *
     * @param total 总时长
     */
    public void setTotal(long total) {
        this.total = total;
        // 段落长度取 total / 15 与 1000000 中的较小值
        long span = total / 15;
        this.chunk = span > 1_000_000 ? 1_000_000 : span;
        // With total 15000000 and offset 13000000, chunk starts at 1000000, but 13000000 + 3000000
        // exceeds total, so chunk becomes 2000000 / 3 = 666666.
        if (offset + (chunk * factor) > total) {
            // 末尾的时候进一步修正 chunk
            chunk = (long) ((total - offset) / factor);
        }
    }

    public int getStartPercent() {
        return startPercent;
    }

    public void setStartPercent(int startPercent) {
        this.startPercent = startPercent;
    }

    /**
     * 获取拉伸段的起点
     */
    public long getOffset() {
        return offset;
    }

    /**
     * 设置拉伸段的起点
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * 获取拉伸段的原时长
     */
    public long getChunk() {
        return chunk;
    }

    /**
     * 获取映射后的拉伸段时长
     */
    public long getSpan() {
        return (long) (chunk * factor);
    }

    /**
     * 将时间按曲线转换为最终编码后的视频时间戳，
     * 拉伸段按 factor 放大，其余部分按比例压缩
     */
    public long mapTime(long time) {
        long span = (long) (chunk * factor);
        // k makes the whole length map back to total: with total 15000000, offset 0 and chunk
        // 1000000, span is 3000000 and k is 12/14, so time 15000000 maps to 3000000 + 14000000 ×
        // 12/14 = 15000000.
        float k = 1.F * (total - span) / (total - chunk);
        if (time <= offset) {
            return (long) (time * k);
        }
        if (time > offset && time <= offset + chunk) {
            return (long) (offset * k) + (long) ((time - offset) * factor);
        }
        return (long) (offset * k) + (long) (chunk * factor) + (long)((time - offset - chunk) * k);
    }

}
