/*
 * Server answer whose data part is a DeepConfigBean, on top of the shared code and msg.
 */
package com.valrera.android.xsbusi.module;

public class DeepConfig extends BaseRespBean {
    public DeepConfigBean data;
}
