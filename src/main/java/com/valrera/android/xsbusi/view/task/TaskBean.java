/*
 * Holds the parsed task-list reply. Its DataBean carries the red-pack amount as text and a list of
 * tasks, each with an id, a status, a package name, a reward, a name and a download address. Only
 * getters are exposed, so callers can read these values but not change them.
 */
package com.valrera.android.xsbusi.view.task;

import com.valrera.android.xsbusi.module.BaseRespBean;

import java.util.List;

/**
 * Answer of "ptask/list": the user's red-pack coins and the download tasks. A task's status is 0
 * or 2 to receive, 1 to claim its reward, 3 running and 4 done.
 */
public class TaskBean extends BaseRespBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Kept as a string and shown as given; for example, "1200" in the test replies.
         */
        private String amount;
        private List<ProjectTaskList> projectTasks;

        public String getAmount() {
            return amount;
        }

        public List<ProjectTaskList> getProjectTasks() {
            return projectTasks;
        }

        public static class ProjectTaskList {
            private int id;
            private int status;
            private String packageName;
            /**
             * An int, so a reply that omits the reward reads as 0.
             */
            private int reward;
            private String name;
            /**
             * Only some tasks carry this field in the test replies, so getDownUrl can return null.
             */
            private String downUrl;

            public int getId() {
                return id;
            }

            public int getStatus() {
                return status;
            }

            public String getPackageName() {
                return packageName;
            }

            public int getReward() {
                return reward;
            }

            public String getName() {
                return name;
            }

            public String getDownUrl() {
                return downUrl;
            }
        }
    }
}
