/*
 * Data holder for a stored scene: besides the name, remark and task list that GizCreatScene
 * carries, it has an id and created_at/updated_at strings. Each task is a TasksBean, which adds
 * product key, verbose name, device alias, device remark, group name and an AttrsBean to the task
 * fields of the creation form. State changes only through setters, the task list is kept by the
 * reference passed to setTasks, and toString walks down into every task.
 */
package com.gartalin.smartcur.model.giz;

import java.util.List;

public class GizScene {
    private String remark;
    private String created_at;
    private String updated_at;
    private String scene_name;
    private String id;
    private List<TasksBean> tasks;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getScene_name() {
        return scene_name;
    }

    public void setScene_name(String scene_name) {
        this.scene_name = scene_name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<TasksBean> getTasks() {
        return tasks;
    }

    public void setTasks(List<TasksBean> tasks) {
        this.tasks = tasks;
    }

    @Override
    public String toString() {
        // Requires tasks to be set: it calls tasks.toString() directly, so a null list throws
        // NullPointerException, while the other null fields just print as null. The list in turn
        // prints each element through TasksBean.toString, giving one nested line for the whole
        // scene.
        return "GizScene{" +
                "remark='" + remark + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", scene_name='" + scene_name + "" +
                id + '\'' +
                ", tasks=" + tasks.toString() +
                '}';
    }

    /**
     * Twelve fields per task. Unlike GizCreatScene.Tasksbean it also carries naming and device
     * details alongside did and group_id.
     */
    public static class TasksBean {
        private String remark;
        private String task_type;
        /**
         * A primitive int, so an unset time reads 0 rather than null.
         */
        private int time;
        private String did;
        private String product_key;
        private String group_id;
        private String raw;
        private String verbose_name;
        private String dev_alias;
        private String group_name;
        private String dev_remark;
        /**
         * Typed as the empty AttrsBean, so the field can only tell null apart from present; it
         * holds no attribute values.
         */
        private AttrsBean attrs;

        public String getGroup_name() {
            return group_name;
        }

        public void setGroup_name(String group_name) {
            this.group_name = group_name;
        }

        public String getRaw() {
            return raw;
        }

        public void setRaw(String raw) {
            this.raw = raw;
        }

        public AttrsBean getAttrs() {
            return attrs;
        }

        public void setAttrs(AttrsBean attrs) {
            this.attrs = attrs;
        }

        public String getDev_remark() {
            return dev_remark;
        }

        public void setDev_remark(String dev_remark) {
            this.dev_remark = dev_remark;
        }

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

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getProduct_key() {
            return product_key;
        }

        public void setProduct_key(String product_key) {
            this.product_key = product_key;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public String getVerbose_name() {
            return verbose_name;
        }

        public void setVerbose_name(String verbose_name) {
            this.verbose_name = verbose_name;
        }

        public String getDev_alias() {
            return dev_alias;
        }

        public void setDev_alias(String dev_alias) {
            this.dev_alias = dev_alias;
        }

        @Override
        public String toString() {
            // Prints the fields in an order unlike their declaration, starting with group_name.
            // attrs uses Object.toString because AttrsBean defines none, so it shows a class name
            // and hash code, or null.
            return "TasksBean{" +
                    "group_name='" + group_name + '\'' +
                    ", raw='" + raw + '\'' +
                    ", attrs=" + attrs +
                    ", dev_remark='" + dev_remark + '\'' +
                    ", remark='" + remark + '\'' +
                    ", task_type='" + task_type + '\'' +
                    ", did='" + did + '\'' +
                    ", product_key='" + product_key + '\'' +
                    ", time=" + time +
                    ", group_id='" + group_id + '\'' +
                    ", verbose_name='" + verbose_name + '\'' +
                    ", dev_alias='" + dev_alias + '\'' +
                    '}';
        }

        /**
         * Has no fields or methods, so an instance carries no data of its own.
         */
        public static class AttrsBean {
        }
    }
}
