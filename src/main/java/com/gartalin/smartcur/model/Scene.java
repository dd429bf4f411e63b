/*
 * Plain record for one scene, stored by Scene_Table under set_id as its primary key, with user
 * persisted only through its email.
 */
package com.gartalin.smartcur.model;

public class Scene {

    public String set_id;

    public String name;

    public String json;

    public int scene_id;

    public User user;

    @Override
    public String toString() {
        return "Scene{" +
                "user=" + user +
                ", room_did=" + set_id +
                ", name='" + name + '\'' +
                ", fav='" + json + '\'' +
                ", sceneId=" + scene_id +
                '}';
    }
}
