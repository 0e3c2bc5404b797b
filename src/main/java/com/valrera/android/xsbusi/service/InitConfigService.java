/*
 * Holds the config fetched from check/conf and answers ad, feature and deep-reporting settings
 * from it, using built-in defaults whenever no config has been loaded. isExpired stays true until
 * the first successful update, then false for the life of this instance.
 */
package com.valrera.android.xsbusi.service;

import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.module.InitConfig;

public class InitConfigService extends BaseService<InitConfig>{

    private boolean expired = true;

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
    }

    @Override
    protected String getRequestAction() {
        return "check/conf";
    }

    public int getRandomBefore(){
        // This getter and several others return the config's value as is, even 0;
        // getFakeFullInterval, getFullInterval and the deep-hour getters instead treat 0 as unset
        // and use their defaults.
        return config!=null?config.beforead:100;
    }

    public int getRandomAfter(){
        return config!=null?config.afterad:100;
    }

    public int getRandomRewardPage(){
        return config!=null?config.rewardpage:100;
    }

    public int getRewardAdInterval(){
        return config!=null?config.adInterval:7;
    }

    public int getInterAdInterval(){
        return config!=null?config.interInterval:7;
    }

    public int getFakeFullInterval(){
        // Missing or 0 gives 15; getFullInterval below uses 40 the same way.
        return (config==null||config.fakeFullInterval==0)?15:config.fakeFullInterval;
    }

    public boolean isBannerOpen(){
        return config!=null?config.bannerOpen:true;
    }

    public boolean isFloatOpen(){
        return config!=null?config.floatOpen:true;
    }

    public boolean isBiddingOpen(){
        return config!=null?config.biddingOpen:true;
    }

    public int getFullInterval(){
        return (config==null||config.fullInterval==0)?40:config.fullInterval;
    }

    public boolean isSplashOpen(){
        return config!=null?config.splashOpen:true;
    }

    public boolean isBonusOpen(){
        return config!=null?config.bonusOpen:true;
    }

    public int getDeepHours(){
        // The deep-hour window follows DeepService's mode: CPM uses deepCPMHour, ARPU uses
        // deepARPUHour, and level or none uses deepHours; each is 24 when missing or 0.
        String deepMode = ServiceManager.getService(DeepService.class).getDeepMode();
        if (deepMode.equals(DeepService.DEEP_MODE_CPM)){
            return getDeepCpmHour();
        }else if (deepMode.equals(DeepService.DEEP_MODE_ARPU)){
            return getDeepARPUHour();
        }
        return (config==null||config.deepHours==0)?24:config.deepHours;
    }

    public int getDeepCpmHour(){
        return (config==null||config.deepCPMHour==0)?24:config.deepCPMHour;
    }

    public int getDeepARPUHour(){
        return (config==null||config.deepARPUHour==0)?24:config.deepARPUHour;
    }


    public boolean getRankingOpen(){
        // Ranking, dayOnly and pv9 default to false when no config is loaded; the other switches
        // default to true.
        return config!=null?config.rankingOpen:false;
    }

    public boolean getTaskOpen(){
        // Channels starting with KM-FISSION-01 never get tasks, whatever the config says.
        if (ChannelTools.getChannel().startsWith("KM-FISSION-01")){
            return false;
        }
        return config!=null?config.taskOpen:true;
    }

    public boolean isDayOnly(){
        return config!=null?config.dayOnly:false;
    }

    public boolean isPaymentV9Open(){
        return config!=null?config.pv9:false;
    }

}
