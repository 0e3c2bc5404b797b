/*
 * Holds the leaderboard answer: the inherited code and msg, plus a data block with the user's own
 * standing, withdraw flags and a list of ranked entries. Amounts and points stay the strings the
 * server sends. Utils' getIntValue and getFloatValue can turn them into numbers, reading malformed
 * text as 0.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * Answer of "user/active/v2": the leaderboard of a day and the user's place on it.
 */
public class RankBean extends BaseRespBean {
    /**
     * Filled from the answer's "data" key when Gson reads it; it stays null when that key is
     * absent.
     */
    private DataBean data;

    /**
     * Getter for the inherited public field; "0" means success, as in every BaseRespBean.
     */
    public String getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Only vxed and lastYdReqTime have setters, so these two are the fields callers can change
     * after parsing; the rest keep the values Gson read by field name.
     */
    public static class DataBean {
        private boolean withdrawed;
        private boolean canWithdraw;
        private String tdAmount;
        private String myPoint;
        private boolean vxed;
        private int myNum;
        private String myAmount;
        /**
         * Left null by Gson when the answer omits the list, so callers check it before iterating.
         */
        private List<ActivesBean> actives;
        private long lastYdReqTime;

        public boolean isWithdrawed() {
            return withdrawed;
        }

        public boolean isCanWithdraw() {
            return canWithdraw;
        }

        public String getTdAmount() {
            return tdAmount;
        }

        public String getMyPoint() {
            return myPoint;
        }

        public boolean isVxed() {
            return vxed;
        }

        public void setVxed(boolean vxed) {
            this.vxed = vxed;
        }

        public int getMyNum() {
            return myNum;
        }

        public String getMyAmount() {
            return myAmount;
        }

        public List<ActivesBean> getActives() {
            return actives;
        }

        public long getLastYdReqTime() {
            return lastYdReqTime;
        }

        public void setLastYdReqTime(long lastYdReqTime) {
            this.lastYdReqTime = lastYdReqTime;
        }

        /**
         * One row of the leaderboard, read with the same field-name matching as its parent.
         */
        public static class ActivesBean {
            private String img;
            private String nickName;
            private String point;
            private String mamont;

            public String getImg() {
                return img;
            }

            public String getNickName() {
                return nickName;
            }

            public String getPoint() {
                return point;
            }

            public String getMamont() {
                return mamont;
            }
        }
    }
}
