/*
 * Adapter that fills one task row with its name, reward and status. The status button's label
 * comes from the task's status code, and the button reports the row's position to the registered
 * callback unless the task is done.
 */
package com.valrera.android.xsbusi.view.task;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valrera.android.dgp.R;
import com.valrera.android.sdk.BaseAdapter;
import com.valrera.android.sdk.BaseViewHolder;

/**
 * Binds one download task; its button calls back for every task but a done one.
 */
public class DownloadAdapter extends BaseAdapter<TaskBean.DataBean.ProjectTaskList> {
    /**
     * Indexed by status code 0 to 4; any other status throws ArrayIndexOutOfBoundsException when
     * the row is bound.
     */
    private static final String[] STATUS_TEXT = {"领取任务", "领取奖励", "领取任务", "进行中", "已完成"};
    /**
     * The index of the last label; a task with this status shows a disabled button.
     */
    private static final int STATUS_DONE = 4;
    private OnClickTaskCallback onClickTaskCallback;

    public interface OnClickTaskCallback {
        void onClickTask(int position);
    }

    public DownloadAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    public void setOnClickTaskCallback(OnClickTaskCallback onClickTaskCallback) {
        this.onClickTaskCallback = onClickTaskCallback;
    }

    @Override
    protected void bindData(BaseViewHolder holder, TaskBean.DataBean.ProjectTaskList bean, final int position) {
        holder.getTextView(R.id.tv_task_name).setText(bean.getName());
        holder.getTextView(R.id.tv_task_reward).setText("+" + bean.getReward() + "红包币");
        TextView tvStatus = holder.getTextView(R.id.tv_task_status);
        tvStatus.setText(STATUS_TEXT[bean.getStatus()]);
        tvStatus.setEnabled(bean.getStatus() != STATUS_DONE);
        // The listener is cleared for a done task, so a recycled row that held a listener before
        // cannot report it.
        tvStatus.setOnClickListener(bean.getStatus() == STATUS_DONE ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at bind time. The callback is used without a
                // null check, so setOnClickTaskCallback must run before a button is tapped.
                onClickTaskCallback.onClickTask(position);
            }
        });
    }
}
