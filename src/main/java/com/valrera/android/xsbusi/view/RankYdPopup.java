/*
 * Shows a full-screen popup with yesterday's ranking: the user's bonus, rank, a withdraw button
 * and a list of ranked entries. On creation it reuses ranking JSON cached through UnityNative when
 * that JSON was stamped today (UTC+8); otherwise it posts "user/active/v2" and caches the parsed
 * result. setView fills every widget from one RankBean.DataBean, using the static RankHelper flags
 * for the withdraw state. A withdraw tap posts "withdraw" and then always reloads the ranking.
 * While the user's bind state is pending, the popup observes RankHelper.WXBindObservable and
 * reloads once when notified.
 */
package com.valrera.android.xsbusi.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.tongdun.android.shell.FMAgent;

import com.google.gson.Gson;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.loading.AVLoadingIndicatorView;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.RankBean;
import com.valrera.android.xsbusi.network.HttpRequestHelper;
import com.valrera.android.xsbusi.service.TimeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RankYdPopup extends FrameLayout implements View.OnClickListener , Observer {

    private final RecyclerView rvRank;
    private final Context context;
    /**
     * Last data passed to setView; onClick reads its isVxed() flag, so it is set before any bind
     * tap can reach that check.
     */
    private RankBean.DataBean rankBean;
    /**
     * Parent handed to RankHelper.removePopup when the close icon is tapped.
     */
    private final FrameLayout container;
    private final AVLoadingIndicatorView avi;
    private final TextView tvMyRank;
    private final TextView tvExpectMoney;
    private final TextView tvBonus;
    private final ImageView imvBindWx;
    private final Button btWithdraw;
    private final TextView tvNoData;

    /**
     * Builds the view, schedules the interstitial ad, then renders from cache or fetches,
     * depending on the cached request day.
     */
    public RankYdPopup(Context context, FrameLayout container) {
        super(context);
        UnityNative.OnEvent("yesterday_reward_show");
        this.context = context;
        this.container = container;
        View view = LayoutInflater.from(context).inflate(R.layout.activity_ranking_yd, this);
        avi = view.findViewById(R.id.avi);
        // The spinner starts hidden and is shown only while a request is in flight.
        avi.smoothToHide();
        ImageView imvClose = view.findViewById(R.id.imv_close);
        imvClose.setOnClickListener(this);
        tvBonus = view.findViewById(R.id.tv_bonus);
        imvBindWx = view.findViewById(R.id.imv_bind_wx);
        tvMyRank = view.findViewById(R.id.tv_myRank);
        rvRank = view.findViewById(R.id.rv_rank);
        tvExpectMoney = view.findViewById(R.id.tv_expect_money);
        btWithdraw = view.findViewById(R.id.bt_withdraw);
        tvNoData = view.findViewById(R.id.tv_noData);
        // Posted on the main looper, so the interstitial starts one second after construction,
        // independent of the ranking load.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showAD();
            }
        },1000);
        // An empty cached string means nothing was stored yet, so a network fetch is forced.
        String data = UnityNative.getRankData();
        if (data.length() <=0){
            getRankData(2);
        }else {
            RankBean bean = new Gson().fromJson(data,RankBean.class);
            long timestamp = ServiceManager.getService(TimeService.class).getCurrentTime();
            // start of the current day in UTC+8
            long todayStart = timestamp - (timestamp + 28800000) % 86400000;
            // lastYdReqTime holds the day start stamped at the last fetch. Example: timestamp
            // 86400000 gives (86400000+28800000)%86400000 = 28800000, so todayStart = 57600000; a
            // cached value below that is from an earlier day and triggers a refetch.
            if (bean.getData().getLastYdReqTime()<todayStart){
                getRankData(2);
            }else {
                rankBean = bean.getData();
                setView(bean.getData());
            }
        }

    }

    /**
     * Shows the spinner, posts device identifiers plus the given type, and on success caches,
     * stores and renders the data. Every path that reaches the UI runnable hides the spinner
     * again.
     */
    public void getRankData(int type){
        avi.smoothToShow();
        Map<String, Object> params = new HashMap<>();
        params.put("mobileInfo",UnityNative.GetDeviceInfo());
        params.put("phoneId",UnityNative.getPhoneID());
        params.put("flag", UnityNative.GetRandomId());
        params.put("ab",UnityNative.GetUAParam());
        params.put("type",type);
        HttpRequestHelper.post("user/active/v2", new Gson().toJson(params), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(final String response) {
                // Results are applied on the UI thread of the activity in
                // AdVideoHelper.mainActivity; if that activity is gone, the result is dropped
                // without touching the views.
                if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
                    return;
                }
                AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            RankBean bean = new Gson().fromJson(response, RankBean.class);
                            // Only code "0" with non-null data counts as success; any other reply
                            // shows the no-data text.
                            if (bean != null && bean.getCode().equals("0") && bean.getData()!=null){
                                long timestamp = ServiceManager.getService(TimeService.class).getCurrentTime();
                                // start of the current day in UTC+8
                                long todayStart = timestamp - (timestamp + 28800000) % 86400000;
                                // Stamping today's start before caching is what lets the
                                // constructor reuse this response until the next UTC+8 midnight.
                                bean.getData().setLastYdReqTime(todayStart);
                                UnityNative.setRankData(new Gson().toJson(bean));
                                rankBean = bean.getData();
                                setView(bean.getData());
                                
                            }else {
                                tvNoData.setVisibility(VISIBLE);

                            }
                        }else {
                            tvNoData.setVisibility(VISIBLE);

                        }
                        avi.smoothToHide();
                    }
                });
            }

            @Override
            public void onRequestError() {
                if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
                    return;
                }
                AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvNoData.setVisibility(VISIBLE);
                        SafeToast.show(context,"未获取到数据,请重试",Toast.LENGTH_LONG);
                        avi.smoothToHide();
                    }
                });
            }
        });
    }

    /**
     * A null amount is treated as "0", and the bonus text is set only for a non-"0" amount, so the
     * layout's default text stays otherwise.
     */
    private void setView(RankBean.DataBean bean) {
        String bonus = "0";
        if (bean.getMyAmount() != null){
            bonus = bean.getMyAmount();
        }
        if (!(bonus.equals("0"))) {
            tvBonus.setText(RankHelper.changTvSize(bonus + "元"));

        }


        // For a bound user, a rank of 0 displays "--" instead of the number.
        if (bean.isVxed()) {//已绑定微信
            tvMyRank.setVisibility(VISIBLE);
            imvBindWx.setVisibility(GONE);
            if (bean.getMyNum() == 0) {
                tvMyRank.setText("--");
            } else {
                tvMyRank.setText(bean.getMyNum() + "");
            }
        } else {
            // An unbound user with a positive rank gets the bind icon, and this popup registers
            // for the bind notification that update() handles.
            if (bean.getMyNum()>0){
                RankHelper.WXBindObservable.getInstance().addObserver(this);
                tvMyRank.setVisibility(GONE);
                imvBindWx.setVisibility(VISIBLE);
                imvBindWx.setOnClickListener(this);
            }else {
                imvBindWx.setVisibility(GONE);
                tvMyRank.setText("--");
                tvExpectMoney.setText("未进入榜单，多看视频，明日可提现");
            }

        }
        // Already withdrawn shows the button without changing its background; withdrawable shows
        // an active button; otherwise the expected-money text is shown instead.
        if (!RankHelper.isWithdrawed) {
            if (RankHelper.isCanWithdraw) {
                btWithdraw.setVisibility(VISIBLE);
                tvExpectMoney.setVisibility(GONE);
                btWithdraw.setBackgroundResource(R.mipmap.ic_rank_withdraw);
                btWithdraw.setOnClickListener(this);
            } else {
                btWithdraw.setVisibility(GONE);
                tvExpectMoney.setVisibility(VISIBLE);
            }
        } else {
            btWithdraw.setVisibility(VISIBLE);
            tvExpectMoney.setVisibility(GONE);
        }
        if (bean.getActives() != null && bean.getActives().size() > 0) {
            tvNoData.setVisibility(GONE);
            // A new layout manager and adapter are installed on every call, so a reload replaces
            // the list.
            rvRank.setLayoutManager(new LinearLayoutManager(context));
            RankAdapter adapter = new RankAdapter(context, R.layout.item_rank);
            rvRank.setAdapter(adapter);
            adapter.setData(bean.getActives());
        } else {
            tvNoData.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches by view id: close, bind (only while unbound) or withdraw.
        if (id == R.id.imv_close) {
            RankHelper.removePopup(container);
        } else if (id == R.id.imv_bind_wx) {
            if (!rankBean.isVxed()) {//未绑定微信
                RankHelper.bindWX();
            }
        } else if (id == R.id.bt_withdraw) {
            // A user who is not registered goes to the WxHandler login-withdraw flow instead of
            // the withdraw request.
            if (!UnityNative.hasRegister()) {
                WxHandler.getInstance().wxLoginWithdraw();
            } else {
                withdrawal();
            }
        }
    }

    /**
     * Posts a withdraw request with a blackBox value from FMAgent.onEvent and fixed type, count
     * and amount fields, then updates the button and reloads.
     */
    private void withdrawal(){
        avi.smoothToShow();
        Map<String,Object> params = new HashMap<>();
        params.put("blackBox", FMAgent.onEvent(XSBusi.context));
        params.put("types",17);
        params.put("n",0);
        params.put("amount","0");
        params.put("phoneId",UnityNative.getPhoneID());
        params.put("mobileInfo",UnityNative.GetDeviceInfo());
        params.put("flag", UnityNative.GetRandomId());
        params.put("ab",UnityNative.GetUAParam());
        HttpRequestHelper.post("withdraw", new Gson().toJson(params), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(final String response) {
                if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
                    return;
                }
                AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avi.smoothToHide();
                        if (response != null){
                            BaseRespBean bean = new Gson().fromJson(response, BaseRespBean.class);
                            // Both "0" and "100025" mark the withdrawal as done: the static flags
                            // are flipped and the button is disabled with the already-withdrawn
                            // image.
                            if (bean.code.equals("0") || bean.code.equals("100025")){
                                RankHelper.isWithdrawed = true;
                                RankHelper.isCanWithdraw = false;
                                btWithdraw.setBackgroundResource(R.mipmap.ic_rank_already_withdraw);
                                btWithdraw.setEnabled(false);
                                UnityNative.OnEvent("withdrawal_yesterday_success");
                            }
                            // Runs for any parsed reply, so the ranking is refreshed and the
                            // server message (or a retry prompt) is shown whether or not the
                            // withdrawal succeeded.
                            getRankData(2);
                            SafeToast.show(context,bean.msg!=null?bean.msg:"请重试",Toast.LENGTH_LONG);

                        }
                    }
                });
            }

            @Override
            public void onRequestError() {
                if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
                    return;
                }
                AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SafeToast.show(context,"未获取到数据,请重试",Toast.LENGTH_LONG);
                        avi.smoothToHide();
                    }
                });
            }
        });
    }

    /**
     * Requests an interstitial with source "ranking"; every callback is empty, so the popup does
     * not react to how the ad ends.
     */
    private void showAD(){
        AdData adData = new AdData();
        adData.setSource("ranking");
        adData.setType("interstitial");
        XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdOver(String msg) {

            }

            @Override
            public void onAdError() {

            }

            @Override
            public void onAdPlay() {

            }

            @Override
            public void onAdCD() {

            }

            @Override
            public void onAdOver() {

            }
        });
    }

    /**
     * Called when the bind observable notifies: logs the event, reloads the ranking, and
     * unregisters so each registration produces one reload.
     */
    @Override
    public void update(Observable observable, Object o) {
        UnityNative.OnEvent("daily_reward_wechat");
        getRankData(2);
        RankHelper.WXBindObservable.getInstance().deleteObserver(this);
    }
}
