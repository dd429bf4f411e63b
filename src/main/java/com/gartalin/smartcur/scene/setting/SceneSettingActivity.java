/*
 * onCreate loads the scene row for the current user's email and the setId, then gives
 * MemberAdapter callbacks that read the members field each time, so the list always shows whatever
 * members currently refers to. Both a rename and a member removal go through saveScene, which
 * edits the scene object in place, puts back the old name and JSON on error, and on success
 * replaces members and the cache together before redrawing. Deleting asks for confirmation first,
 * then removes the local copy once the server agrees or answers 404.
 */
package com.gartalin.smartcur.scene.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MemberAdapter;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.model.Scene_Table;
import com.gartalin.smartcur.scene.ScenePresenter;
import com.base.OnDialogButtonListener;
import com.google.gson.Gson;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valbevan.EditDialogFragment;
import com.valroLio.PromptDialog;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Settings of one scene (the "setId" extra), whose members GlobalCache.getSubScene() holds: rename
 * it, remove a member, delete it. Renames and removals are sent with ScenePresenter.updateScene
 * and then stored with saveSceneToDB.
 */
public class SceneSettingActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.edit)
    TextView edit;
    @BindView(R.id.roomtx)
    TextView roomtx;
    @BindView(R.id.room_name)
    RelativeLayout roomName;
    @BindView(R.id.device_list)
    RecyclerView deviceList;
    @BindView(R.id.delroom)
    Button delroom;

    private String setId;
    private Scene scene;
    private List<Cur_SubScene> members;
    private ScenePresenter scenePresenter;
    private MemberAdapter adapter;

    public static void start(Context context, String setId) {
        Intent starter = new Intent(context, SceneSettingActivity.class);
        starter.putExtra("setId", setId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_setting);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        setId = getIntent().getStringExtra("setId");
        scenePresenter = new ScenePresenter();
        // querySingle gives null when no row matches; scene.name is read just below, so a matching
        // row is expected.
        scene = SQLite.select().from(Scene.class)
                .where(Scene_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Scene_Table.set_id.eq(setId))
                .querySingle();
        // The cached list is used as it is, not copied; a null cache gives an empty list, so
        // count() is 0.
        members = GlobalCache.getInstance().getSubScene();
        if (members == null) {
            members = new ArrayList<>();
        }
        // The callbacks go through the members field, so once saveScene swaps in a new list the
        // adapter sees it without being rebuilt.
        adapter = new MemberAdapter(this, new MemberAdapter.Members() {
            @Override
            public int count() {
                return members.size();
            }

            @Override
            public String nameAt(int position) {
                // This runs a database lookup each time a row is bound.
                return getMemberName(members.get(position));
            }

            @Override
            public void remove(int position) {
                // The removal works on a copy, so members and the cache stay as they were until
                // the server accepts; removing position 1 of [a, b, c] sends [a, c].
                List<Cur_SubScene> newMembers = new ArrayList<>(members);
                newMembers.remove(position);
                // The current name is sent unchanged with the shorter member list.
                saveScene(scene.name, newMembers);
            }
        });
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(adapter);
        nametx.setText(scene.name);
        roomtx.setText(scene.name);
    }

    @OnClick({R.id.quite, R.id.edit, R.id.room_name, R.id.delroom})
    public void onClick(View view) {
        switch (view.getId()) {
            // The edit label and the name row open the same rename dialog.
            case R.id.edit:
            case R.id.room_name:
                showEditNameDialog();
                break;
            case R.id.delroom:
                showDeleteDialog();
                break;
            case R.id.quite:
            default:
                finish();
                break;
        }
    }

    private void showEditNameDialog() {
        // The dialog opens filled with the current name.
        final EditDialogFragment dialogFragment = EditDialogFragment.newInstance(getString(R.string.screens_rename), scene.name);
        dialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                String name = dialogFragment.getEditString();
                // Only a null or zero-length name is refused before any request; a name of only
                // spaces passes.
                if (TextUtils.isEmpty(name)) {
                    Toasty.warning(SceneSettingActivity.this, getString(R.string.namenotnull)).show();
                } else {
                    // The members are sent unchanged with the new name.
                    saveScene(name, members);
                }
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Sends the scene with the given name and members; only on success are they kept and stored.
     */
    private void saveScene(final String name, final List<Cur_SubScene> newMembers) {
        // The old values are kept so the scene object, which the adapter and dialogs also read,
        // can be put back if the request fails.
        final String oldName = scene.name;
        final String oldJson = scene.json;
        scene.name = name;
        // The members go to the server as a Gson JSON array in the scene's json field.
        scene.json = new Gson().toJson(newMembers);
        // The request runs on the io scheduler and its result comes back on the main thread, where
        // the views are touched.
        scenePresenter.updateScene(scene)
                .compose(this.<Scene>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Scene>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Undoes the in-place edit, so the screen and later saves still use the
                        // last accepted name and members.
                        scene.name = oldName;
                        scene.json = oldJson;
                        Toasty.error(SceneSettingActivity.this, getString(R.string.failed)).show();
                    }

                    @Override
                    public void onNext(Scene s) {
                        // The scene the server returns is stored, not the locally edited object.
                        scenePresenter.saveSceneToDB(false, s);
                        members = newMembers;
                        // The cache gets the same list, so screens that read getSubScene later see
                        // the change.
                        GlobalCache.getInstance().setSubScene(members);
                        // The name texts and the member rows are redrawn only here, after the
                        // server has accepted.
                        adapter.notifyDataSetChanged();
                        nametx.setText(s.name);
                        roomtx.setText(s.name);
                        Toasty.success(SceneSettingActivity.this, getString(R.string.updatesuccess)).show();
                    }
                });
    }

    private void showDeleteDialog() {
        // The confirmation text is formatted with the scene's name.
        final PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.screens_delete_confirm, scene.name));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                deleteScene();
            }
        });
        promptDialog.show(getSupportFragmentManager(), "");
    }

    private void deleteScene() {
        // The scene is deleted on the server by its set_id.
        GizHttpMethod.getInstance().delScene(scene.set_id)
                .compose(this.<Response<Void>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or transport error keeps the local scene and leaves the screen
                        // open.
                        Toasty.error(SceneSettingActivity.this, getString(R.string.failed)).show();
                    }

                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        // 404: the server no longer holds the scene, so it is removed here too.
                        if (!voidResponse.isSuccessful() && voidResponse.code() != 404) {
                            Toasty.error(SceneSettingActivity.this, getString(R.string.failed)).show();
                            return;
                        }
                        // The local copy is removed only after a success or a 404; any other HTTP
                        // code returns early above and keeps it.
                        scenePresenter.removeSQLScene(scene);
                        Toasty.success(SceneSettingActivity.this, getString(R.string.success)).show();
                        finish();
                    }
                });
    }

    /**
     * Finds the member's device stored for the current user by did; with no stored device, the raw
     * did is shown instead of a name.
     */
    private String getMemberName(Cur_SubScene member) {
        Device device = SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Device_Table.did.eq(member.did))
                .querySingle();
        return device != null ? device.name : member.did;
    }
}
