/*
 * Supplies scene data to the scene screen: the cloud scene list from GizHttpMethod, mapped into
 * Scene models, plus DBFlow reads and writes limited to the current user's email. getSceneList
 * emits the cached list first, then the server list, and falls back to the cache after any error.
 * Sub-scenes are kept as JSON in Scene.json, which loadSceneBeans parses. addScene and updateScene
 * wrap server calls and emit the same scene instance they were given.
 */
package com.gartalin.smartcur.scene;

import android.content.Context;
import android.util.Log;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.model.Scene_Table;
import com.gartalin.smartcur.model.giz.GizScene;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class ScenePresenter {
    /**
     * Default names for scene ids 1 to 6; id n uses sceneTx[n - 1].
     */
    private int[] sceneTx = {R.string.work, R.string.sleep, R.string.rain, R.string.eat, R.string.tv, R.string.read};

    /**
     * Prefers the stored name. With no row, id 3 gives R.string.rain, and an id outside 1 to 6
     * goes past the array's bounds.
     */
    public String getSceneName(Context context, int scene_id) {
        Scene sceneFromSQL = getSceneFromSQL(scene_id);
        if (sceneFromSQL == null) {
            return context.getString(sceneTx[scene_id - 1]);
        } else {
            return sceneFromSQL.name;
        }
    }

    /**
     * startWith's argument is evaluated when this method is called, so the cached list is queried
     * on the calling thread, before subscription.
     */
    public Observable<List<Scene>> getSceneList() {
        return GizHttpMethod.getInstance().getSceneList().map(new Func1<ResponseBody, List<Scene>>() {

            @Override
            public List<Scene> call(ResponseBody responseBody) {
                try {
                    // The body can be read only once, so it is copied to a String before parsing.
                    String data = new String(responseBody.string());
                    Log.e("call", "getSceneListList: " + data);
                    Gson gson = new Gson();
                    List<Scene> sceneList = new ArrayList<>();
                    List<GizScene> gizScenes = gson.fromJson(data, new TypeToken<List<GizScene>>() {
                    }.getType());

                    for (int i = 0; i < gizScenes.size(); i++) {
                        GizScene gizScene = gizScenes.get(i);
                        Scene scene = new Scene();
                        scene.user = GlobalCache.getInstance().getUser();
                        // The server's task list is serialised into scene.json, where
                        // loadSceneBeans later reads it as Cur_SubScene items.
                        scene.json = gson.toJson(gizScene.getTasks());
                        Log.e("callscene", "scene.json: " + scene.json);
                        scene.name = gizScene.getScene_name();
                        // remark must hold the numeric scene slot. A non-numeric value throws
                        // NumberFormatException, and onErrorResumeNext turns that into the cached
                        // list.
                        scene.scene_id = Integer.parseInt(gizScene.getRemark());
                        // The server's id is kept as set_id.
                        scene.set_id = gizScene.getId();
                        sceneList.add(scene);
                    }
                    return sceneList;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A body that cannot be read yields the cached DB list.
                return getSceneListFromSQL();
            }

        }).startWith(getSceneListFromSQL())
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends List<Scene>>>() {
                    @Override
                    public Observable<? extends List<Scene>> call(Throwable throwable) {
                        // Any error, from the network or from parsing, becomes one emission of the
                        // user's cached scenes.
                        return Observable.just(getSceneListFromSQL());
                    }
                });

    }

    /**
     * Returns only rows whose user_email matches the logged-in user.
     */
    public List<Scene> getSceneListFromSQL() {
        return SQLite.select().from(Scene.class)
                .where(Scene_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .queryList();
    }

    public void removeSQLScene(Scene scene)
    {
        ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
        modelAdapter.delete(scene);
    }

    /**
     * Deletes the given rows in one call; an empty list deletes nothing.
     */
    public void removeSQLScene(List<Scene>scenes)
    {
        ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
        modelAdapter.deleteAll(scenes);
        Log.e("removeSQLGroup", "removeSQLGroup: ");
    }
    /**
     * Sorted by room_did in ascending order, so devices of the same room sit together.
     */
    public List<Device> getDeviceListFromSQL() {
        return SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .orderBy(Device_Table.room_did, true)
                .queryList();
    }

    public List<Room> getRoomListFromSQL() {
        return SQLite.select().from(Room.class)
                .where(Room_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .queryList();
    }

    /**
     * Returns null when the user has no row with that scene_id.
     */
    public Scene getSceneFromSQL(int scene_id) {
        return SQLite.select().from(Scene.class)
                .where(Scene_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Scene_Table.scene_id.eq(scene_id))
                .querySingle();
    }


    /**
     * The caller must know whether the row already exists: isNew inserts, otherwise the existing
     * row is updated.
     */
    public void saveSceneToDB(boolean isNew, Scene scene) {
        ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
        if (isNew) {
            modelAdapter.insert(scene);
        } else {
            modelAdapter.update(scene);
        }
    }

    /**
     * A null scene.json makes Gson return null instead of an empty list.
     */
    public List<Cur_SubScene> loadSceneBeans(Scene scene) {
        Gson gson = new Gson();
        return gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());
    }

    /**
     * The passed scene is changed in place: set_id takes the id from the server's JSON reply.
     */
    public Observable<Scene> addScene(final Scene scene) {
        return GizHttpMethod.getInstance().addScene(scene).map(new Func1<ResponseBody, Scene>() {
            @Override
            public Scene call(ResponseBody responseBody) {
                try {
                    String response = new String(responseBody.string());
                    Log.e("addroom", "addroom: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // The server's id becomes set_id. If the response cannot be parsed, an error
                    // is emitted instead of the scene.
                    String id = jsonObject.getString("id");
                    scene.set_id = id;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return scene;
            }
        });
    }

    public Observable<Scene> updateScene(final Scene scene) {
        return GizHttpMethod.getInstance().updateScene(scene).map(new Func1<Response<Void>, Scene>() {
            @Override
            public Scene call(Response<Void> voidResponse) {
                // A non-success response becomes an error. Otherwise the same scene instance is
                // emitted so callers can refresh and persist it.
                if (!voidResponse.isSuccessful()) {
                    throw new RuntimeException("updateScene failed: " + voidResponse.code());
                }
                return scene;
            }
        });
    }

    /**
     * Sends the removal request and ignores every result, including errors.
     */
    private void removeSet(int set_id) {
        HttpMethod.newInstance().removeSet(set_id)
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {

                    }
                });
    }
}
