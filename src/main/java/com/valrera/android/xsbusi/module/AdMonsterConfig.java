/*
 * Server answer whose data part is an AdMonsterConfigBean, on top of the shared code and msg.
 */
package com.valrera.android.xsbusi.module;

public class AdMonsterConfig extends BaseRespBean {
    public AdMonsterConfigBean data;
}
