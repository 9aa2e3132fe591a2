/*
 * Keeps the latest ten speed samples and turns them into a weighted average, never reporting less
 * than the current speed.
 */
package com.pp.sdk.downloader.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 速度采样
 */
public class SpeedSampler {

    /**
     * 窗口值 
     */
    private int windowSize = 10;
    private List<Long> samples = new ArrayList<Long>(windowSize);

    public SpeedSampler() {
    }

    /**
     * 加入一个采样值
     * @param value 采样值
     */
    public void addSample(long value) {
        if (this.samples.size() >= windowSize) {
            // Drops the oldest sample so that at most windowSize values are kept.
            this.samples.remove(0);
        }
        samples.add(value);
    }

    /**
     * 预测速度
     * @param currentSpeed 当前速度
     * @return 估算速度
     */
    public long estimate(long currentSpeed) {
        long result;
        float ratio = 1.0f / samples.size();
        long estimateSpeed = 0;
        float weightSum = 0;
        for (int i = samples.size() - 1; i >= 0; --i) {
            // Sample i gets weight (i+1)/n, so newer samples count more. With samples 100 and 200
            // the sum is 100*0.5 + 200*1.0 = 250 and the weights sum to 1.5, giving 166, so a
            // current speed of 150 returns 166 and 300 returns 300.
            estimateSpeed += samples.get(i) * (ratio * (i + 1));
            weightSum += ratio * (i + 1);
        }

        estimateSpeed = (long) (estimateSpeed / weightSum);

        // 如果估算值比当前值小，则估算失败。直接返回当前速度值
        result = (currentSpeed <= estimateSpeed) ? estimateSpeed : currentSpeed;
        return result;
    }
}
