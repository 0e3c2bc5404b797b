/*
 * Fills one leaderboard row per ActivesBean for the RecyclerView in RankPopup. The rank cell
 * depends on position: the first three rows show an image, and later rows show the 1-based rank as
 * text. Each row also loads the avatar with Glide and fills name, points and amount, with
 * fallbacks when a field is null.
 */
package com.valrera.android.xsbusi.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.BaseAdapter;
import com.valrera.android.sdk.BaseViewHolder;
import com.valrera.android.xsbusi.module.RankBean;

public class RankAdapter extends BaseAdapter<RankBean.DataBean.ActivesBean> {
    /**
     * Kept only so bindData can pass it to Glide.with.
     */
    private final Context context;

    public RankAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        this.context = context;
    }

    @Override
    protected void bindData(BaseViewHolder holder, RankBean.DataBean.ActivesBean bean, int position) {
        ImageView imvRankNum = holder.getImageView(R.id.imv_rank_num);
        TextView tvRankNum = holder.getTextView(R.id.tv_rank_num);
        ImageView imvUser = holder.getImageView(R.id.imv_user);
        TextView tvName = holder.getTextView(R.id.tv_name);
        TextView tvActive = holder.getTextView(R.id.tv_active);
        TextView tvMoney = holder.getTextView(R.id.tv_money);

        // Every branch sets both rank views because holders are reused: a holder that showed the
        // image at position 0 and is rebound at position 5 must hide the image again.
        if (position == 0) {
            imvRankNum.setVisibility(View.VISIBLE);
            tvRankNum.setVisibility(View.GONE);
            imvRankNum.setImageResource(R.mipmap.ic_rank_num_1);
        } else if (position==1){
            imvRankNum.setVisibility(View.VISIBLE);
            tvRankNum.setVisibility(View.GONE);
            imvRankNum.setImageResource(R.mipmap.ic_rank_num_2);
        } else if (position==2){
            imvRankNum.setVisibility(View.VISIBLE);
            tvRankNum.setVisibility(View.GONE);
            imvRankNum.setImageResource(R.mipmap.ic_rank_num_3);
        } else {
            imvRankNum.setVisibility(View.GONE);
            tvRankNum.setVisibility(View.VISIBLE);
            // Evaluated left to right, so position 3 becomes 4 and then "4", not "31".
            tvRankNum.setText(position + 1+"");
        }

        Glide.with(context).load(bean.getImg()!=null? bean.getImg():"").into(imvUser);
        tvName.setText(bean.getNickName()!=null? bean.getNickName():"");
        // The point string is parsed as a float and cut to an int, so "57.8" shows "57" and null
        // shows "0"; a non-numeric string throws NumberFormatException here.
        tvActive.setText(bean.getPoint()!=null? ((int)(Float.parseFloat(bean.getPoint())))+"":"0");
        tvMoney.setText(bean.getMamont()!=null? bean.getMamont()+"元":"0元");
    }
}
