package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The withdraw items the server offers, each with the coins it takes.
 */
public class WithdrawConfig extends BaseRespBean {
    public List<Item> data;

    public static class Item {
        /**
         * hasWithdrawItem compares this with GameDataService.getAmount(). An item costing exactly
         * the balance counts.
         */
        public int amount;
    }
}
