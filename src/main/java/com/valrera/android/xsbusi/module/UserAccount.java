package com.valrera.android.xsbusi.module;

/**
 * The user's coin balance, in 1/10000 yuan.
 */
public class UserAccount {
    /**
     * For example, 12500 is 1.25 yuan. An int tops out near 214748 yuan.
     */
    public int amount;
}
