package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.module.WithdrawConfig;

/**
 * Knows the withdraw items the server offers ("withdraw/v3/items"), fetched once per start.
 */
public class WithdrawServiceV3 extends BaseService<WithdrawConfig> {

    /**
     * True at every start, so the config is fetched once per process even when a stored one
     * exists. The stored one is used meanwhile.
     */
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
        return "withdraw/v3/items";
    }

    /**
     * True when the user's coins pay for at least one item.
     */
    public boolean hasWithdrawItem() {
        // Until a config is known, nothing counts as affordable.
        if (config == null || config.data == null) {
            return false;
        }
        int amount = ServiceManager.getService(GameDataService.class).getAmount();
        for (WithdrawConfig.Item item : config.data) {
            // For example, items of 3000 and 10000 against a balance of 5000 give true.
            if (item.amount <= amount) {
                return true;
            }
        }
        return false;
    }
}
