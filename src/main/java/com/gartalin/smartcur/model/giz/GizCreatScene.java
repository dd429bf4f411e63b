/*
 * Plain data holder for a scene to be created: a name, a remark and a list of Tasksbean entries,
 * each with a task type, an int time, a did, a group_id and a raw string. There is no logic;
 * values pass only through getters and setters, and setTasks keeps the list reference it is given,
 * which getTasks returns as is (null until set).
 */
package com.gartalin.smartcur.model.giz;

import java.util.List;

public class GizCreatScene {
    private String remark;
    private String scene_name;
    private List<Tasksbean> tasks;

    public String getScene_name() {
        return scene_name;
    }

    public void setScene_name(String scene_name) {
        this.scene_name = scene_name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


    public List<Tasksbean> getTasks() {
        return tasks;
    }

    public void setTasks(List<Tasksbean> tasks) {
        this.tasks = tasks;
    }

    /**
     * Static nested class, so instances need no enclosing GizCreatScene. It holds fewer fields
     * than GizScene.TasksBean: no product key, names, alias, device remark or attrs.
     */
    public static class Tasksbean {
        private String remark;
        private String task_type;
        /**
         * A primitive int, so it reads 0 when never set, while the String fields read null.
         */
        private int time;
        private String did;
        private String group_id;
        private String raw;

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getTask_type() {
            return task_type;
        }

        public void setTask_type(String task_type) {
            this.task_type = task_type;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public String getRaw() {
            return raw;
        }

        public void setRaw(String raw) {
            this.raw = raw;
        }
    }
}
