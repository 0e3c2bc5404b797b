/*
 * Builds the ranking panel and requests its data (type 1) as soon as it is constructed. The
 * response is parsed on the main activity's UI thread, and setView fills the bonus, the point bar,
 * the user's own rank and the list. setView also copies the withdraw flags into RankHelper statics
 * and may open the withdraw popup. A user who is not Wx-bound but has points is subscribed to
 * RankHelper.WXBindObservable; update then fetches again and unsubscribes. Closing goes through
 * RankHelper.removePopup with the container given to the constructor.
 */
package com.valrera.android.xsbusi.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.loading.AVLoadingIndicatorView;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.module.RankBean;
import com.valrera.android.xsbusi.network.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RankPopup extends FrameLayout implements View.OnClickListener, Observer {
    private final Context context;
    private final FrameLayout container;
    private final AVLoadingIndicatorView avi;
    private final TextView tvBonus;
    private final TextProgressBar pbActive;
    private final ImageView imvBindWx;
    private final TextView tvExpectMoney;
    private final TextView tvMyRank;
    private final RecyclerView rvRank;
    private final TextView tvNoData;
    /**
     * The last successful payload, assigned just before setView runs. The bind button only gets
     * its click listener inside setView, so onClick never reads this while it is null.
     */
    private RankBean.DataBean rankBean;

    public RankPopup(Context context, FrameLayout container) {
        super(context);
        UnityNative.OnEvent("daily_reward_show");
        this.context = context;
        this.container = container;
        View popView = LayoutInflater.from(context).inflate(R.layout.activity_ranking, this);
        avi = popView.findViewById(R.id.avi);
        ImageView imvClose = popView.findViewById(R.id.imv_close);
        imvClose.setOnClickListener(this);
        tvBonus = popView.findViewById(R.id.tv_bonus);
        ImageView imvTip = popView.findViewById(R.id.imv_rank_tip);
        imvTip.setOnClickListener(this);
        pbActive = popView.findViewById(R.id.pb_active);
        // Starts at 0 and "0/100" until a response replaces it.
        pbActive.startAnimation(0);
        pbActive.setText("0/100");
        imvBindWx = popView.findViewById(R.id.imv_bind_wx);
        tvExpectMoney = popView.findViewById(R.id.tv_expect_money);
        tvMyRank = popView.findViewById(R.id.tv_myRank);
        ImageView imvYesterday = popView.findViewById(R.id.imv_yesterday);
        imvYesterday.setOnClickListener(this);
        rvRank = popView.findViewById(R.id.rv_rank);
        tvNoData = popView.findViewById(R.id.tv_noData);

        // 获取数据
        getRankData(1);
    }

    /**
     * Shows the indicator and posts device identifiers plus the type. Every caller in this class
     * passes 1. Each UI-thread branch of both callbacks hides the indicator again.
     */
    private void getRankData(int type) {
        avi.smoothToShow();
        Map<String, Object> params = new HashMap<>();
        params.put("mobileInfo", UnityNative.GetDeviceInfo());
        params.put("phoneId", UnityNative.getPhoneID());
        params.put("flag", UnityNative.GetRandomId());
        params.put("ab", UnityNative.GetUAParam());
        params.put("type", type);
        HttpRequestHelper.post("user/active/v2", new Gson().toJson(params), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(String response) {
                // Views are changed only through runOnUiThread on the main activity. If that
                // reference is null or cleared, the response changes nothing.
                if (AdVideoHelper.mainActivity != null && AdVideoHelper.mainActivity.get() != null) {
                    AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (response != null) {
                                RankBean rankBean = new Gson().fromJson(response, RankBean.class);
                                // Success is the string code "0" with non-null data. A null
                                // response, any other code or null data shows the no-data text.
                                if (rankBean != null && rankBean.getCode().equals("0")) {
                                    if (rankBean.getData() != null) {
                                        RankPopup.this.rankBean = rankBean.getData();
                                        setView(rankBean.getData());
                                    } else {
                                        tvNoData.setVisibility(VISIBLE);
                                    }
                                } else {
                                    tvNoData.setVisibility(VISIBLE);
                                }
                            } else {
                                tvNoData.setVisibility(VISIBLE);
                            }
                            avi.smoothToHide();
                        }
                    });
                }
            }

            @Override
            public void onRequestError() {
                if (AdVideoHelper.mainActivity != null && AdVideoHelper.mainActivity.get() != null) {
                    AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvNoData.setVisibility(VISIBLE);
                            SafeToast.show(context,"未获取到数据,请重试",Toast.LENGTH_LONG);
                            avi.smoothToHide();
                        }
                    });
                }
            }
        });
    }

    private void setView(RankBean.DataBean data) {
        // Flags are stored in RankHelper so the other popups can read them. The withdraw popup
        // opens only when withdrawal is possible and has not been done yet.
        RankHelper.isWithdrawed = data.isWithdrawed();
        RankHelper.isCanWithdraw = data.isCanWithdraw();
        if (RankHelper.isWithdrawed==false &&
                RankHelper.isCanWithdraw==true) {
            RankHelper.showRankWithdrawPopup();
        }


        String tdAmount = data.getTdAmount()!=null? data.getTdAmount()+"元":"0元";
        tvBonus.setText(RankHelper.changTvSize(tdAmount));
        // 活跃度
        if (data.getMyPoint() != null) {
            // The bar is capped at 100 but the text shows the truncated value, so "135.5" gives a
            // full bar and "135/100".
            float fMyPoint = Float.parseFloat(data.getMyPoint());
            if (fMyPoint >= 100)
                pbActive.startAnimation(100);
            else
                pbActive.startAnimation((int) fMyPoint);
            pbActive.setText((int) fMyPoint + "/100");
        }

        // 是否绑定微信
        if (data.isVxed()) {
            tvMyRank.setVisibility(View.VISIBLE);
            imvBindWx.setVisibility(View.GONE);
            // 预估奖励
            if (data.getMyPoint() != null) {
                if (Float.parseFloat(data.getMyPoint()) < 100) {
                    tvExpectMoney.setText("活跃度未达100");
                    tvMyRank.setText("--");
                } else {
                    tvMyRank.setText(data.getMyNum() + "");
                    if (data.getMyNum() > 100) {
                        tvExpectMoney.setText("还差"+(data.getMyNum()-100)+"名即可获得大额奖励");
                    } else {
                        tvExpectMoney.setText("预估奖励" + (data.getMyAmount() != null ? data.getMyAmount() : "0") + "元 明日可提现");
                    }
                }
            } else {
                tvExpectMoney.setText("活跃度未达100");
                tvMyRank.setText("--");
            }
        } else {
            // Short-circuiting means the point string is parsed only when it is non-null. Unbound
            // users with positive points are subscribed to bind notifications and get the
            // clickable bind button; the rest see "--".
            if (data.getMyPoint() != null && Float.parseFloat(data.getMyPoint()) > 0) {
                RankHelper.WXBindObservable.getInstance().addObserver(RankPopup.this);
                tvMyRank.setVisibility(View.GONE);
                imvBindWx.setVisibility(View.VISIBLE);
                imvBindWx.setOnClickListener(RankPopup.this);
                tvExpectMoney.setText("未绑定微信，无法参与排名");
            } else {
                imvBindWx.setVisibility(View.GONE);
                tvMyRank.setText("--");
                tvExpectMoney.setText("未进入榜单，多看视频，明日可提现");
            }
        }

        // 设置排名列表
        if (data.getActives() != null && data.getActives().size() > 0) {
            // A new layout manager and adapter are created each time setView runs, including the
            // refresh after a bind.
            rvRank.setLayoutManager(new LinearLayoutManager(context));
            RankAdapter rankAdapter = new RankAdapter(context, R.layout.item_rank);
            rvRank.setAdapter(rankAdapter);
            rankAdapter.setData(data.getActives());
            tvNoData.setVisibility(GONE);
        } else {
            tvNoData.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imv_close) {
            RankHelper.removePopup(container);
        } else if (id == R.id.imv_bind_wx) { //微信绑定
            // Binding starts only while the stored payload still shows the user as not bound.
            if (!rankBean.isVxed()) {
                RankHelper.bindWX();
            }
        } else if (id == R.id.imv_rank_tip) {
            RankHelper.showRankTipPopup();
        } else if (id == R.id.imv_yesterday) {
            RankHelper.showRankYdPopup();
        }
    }


    @Override
    public void update(Observable o, Object arg) {
        // Called by WXBindObservable after binding. It reloads the panel and unsubscribes, so a
        // later notification does not trigger another fetch.
        UnityNative.OnEvent("daily_reward_wechat");
        getRankData(1);
        RankHelper.WXBindObservable.getInstance().deleteObserver(RankPopup.this);
        if (UnityNative.getRankData().length() > 0) {
            RankBean rankBean = new Gson().fromJson(UnityNative.getRankData(), RankBean.class);
            if (rankBean != null && rankBean.getData() != null) {
                rankBean.getData().setVxed(true);
            }
        }
    }
}
