/*
 * Response bean that extends BaseRespBean with feature on/off switches and integer interval
 * settings. Only the switch and interval fields carry comments saying which feature or wait each
 * one controls. The later fields, from pv9 through rewardpage, are bare flags and integers with no
 * comment.
 */
package com.valrera.android.xsbusi.module;

public class InitConfig extends BaseRespBean{


    /**
     * 左边悬浮开关
     */
    public boolean floatOpen;
    /**
     * 红包开关
     */
    public boolean bonusOpen;
    /**
     * 竞价广告开关
     */
    public boolean biddingOpen;
    /**
     * 排行榜开关
     */
    public boolean rankingOpen;
    /**
     * 开屏开关
     */
    public boolean splashOpen;
    /**
     * 任务开关
     */
    public boolean taskOpen;
    /**
     * 底部banner广告开关
     */
    public boolean bannerOpen;
    /**
     * TV入口弹窗使用间隔
     */
    public int adInterval;
    /**
     * 插屏广告关闭后允许再次展示间隔
     */
    public int interInterval;

    /**
     * 红包和任务全屏广告间隔
     */
    public int fullInterval;
    /**
     * 防诱导全屏广告间隔
     */
    public int fakeFullInterval;
    public boolean pv9;
    public boolean dayOnly;

    public int deepHours;
    public int deepARPUHour;
    public int deepCPMHour;
    public int beforead;
    public int afterad;
    public int rewardpage;
}
