/*
 * Reads the credentials saved in shared preferences and builds an RxJava login chain over
 * HttpMethod, with the local User table as a fallback. login() posts the credentials, fetches the
 * profile, copies its meshname into the cached user and saves the credentials. On an
 * UnknownHostException it falls back to a local User row matching both email and password. Any
 * other failure clears the saved password.
 */
package com.gartalin.smartcur.login;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.model.User;
import com.gartalin.smartcur.model.User_Table;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.net.UnknownHostException;

import rx.Observable;
import rx.functions.Func1;

public class LoginPresenter {
    private ModelAdapter<User> modelAdapter;

    public LoginPresenter() {
        modelAdapter = FlowManager.getModelAdapter(User.class);
    }

    /**
     * Both getters return an empty string when nothing has been saved.
     */
    public String getAccountFromSp() {
        SharedPreferences sharedPreferences = GlobalCache.getInstance().getSharedPreferences();
        return sharedPreferences.getString("account", "");
    }

    public String getPasswordFromSp() {
        SharedPreferences sharedPreferences = GlobalCache.getInstance().getSharedPreferences();
        return sharedPreferences.getString("password", "");
    }

  
    /**
     * The cached user in GlobalCache must already be set, because the profile step changes its
     * name in place and updates that row. The credentials are saved only after both requests
     * succeed.
     */
    public Observable<User> login(String email, String password) {
        return HttpMethod.newInstance().login(email, password).flatMap(new Func1<JsonObject, Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call(JsonObject jsonObject) {
                return HttpMethod.newInstance().getUserInfo();
            }
        }).flatMap(new Func1<JsonObject, Observable<User>>() {
            @Override
            public Observable<User> call(JsonObject jsonObject) {
                JsonObject info = jsonObject.getAsJsonObject("info");
                User user = GlobalCache.getInstance().getUser();
                user.name = (info.get("meshname").getAsString());
                modelAdapter.update(user);
                _saveSp(email, password);
                return Observable.just(user);
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<? extends User>>() {
            @Override
            public Observable<? extends User> call(Throwable e) {
                Observable<User> observable;
                // With no network host, a stored row matching both email and password becomes the
                // cached user and is emitted. Without such a row, the original error passes
                // through.
                if (e instanceof UnknownHostException) {
                    User user = queryUser(email, password);
                    if (user != null) {
                        Log.d("LoginPresenter", "[offline mode]");
                        GlobalCache.getInstance().setUser(user);
                        _saveSp(email, password);
                        observable = Observable.just(user);
                    } else {
                        observable = Observable.error(e);
                    }
                } else {
                    observable = Observable.error(e);
                    // clear the saved password
                    _saveSp(email, "");
                }
                return observable;
            }
        });
    }

    /**
     * Returns null without querying when either argument is null or empty. Otherwise it returns
     * the row that matches both email and password.
     */
    public User queryUser(String email, String password) {
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            return SQLite.select().from(User.class).where(User_Table.email.eq(email)).
                    and(User_Table.password.eq(password)).querySingle();
        }

        return null;
    }

    /**
     * Looks up a row by uid and password together, returning null when none matches.
     */
    public User queryUsers(String uid, String password) {
        return SQLite.select().from(User.class).where(User_Table.uid.eq(uid)).
                and(User_Table.password.eq(password)).querySingle();
    }

    /**
     * Writes the same "account" and "password" keys that LoginActivity writes and that the getters
     * above read.
     */
    private void _saveSp(String email, String password) {
        SharedPreferences.Editor editor = GlobalCache.getInstance().getSharedPreferences().edit();
        editor.putString("account", email);
        editor.putString("password", password);
        editor.apply();
    }
}
