/*
 * Plain data holder for deep-mode settings with ARPU, CPM and LTV values.
 */
package com.valrera.android.xsbusi.module;

public class DeepConfigBean {

	public int arpu_ltv;
	public String arpu;
	public String cpm;
	public String deepmode;
	public int level;
	public int ltv0;
}
