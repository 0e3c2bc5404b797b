/*
 * Plain data holder for the ad monitoring limits, report period and tip texts.
 */
package com.valrera.android.xsbusi.module;

public class AdMonsterConfigBean {

	public String message;
	public int reportPeriod;
	public float percentage;
	public int tvTimes;
	public int initCpm;
	public float warnPercent;
	public int warnTvTimes;
	public String warnTip;
	
}
