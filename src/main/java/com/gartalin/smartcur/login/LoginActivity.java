/*
 * Runs the sign-in screen and drives a Gizwits cloud login. The login button or the keyboard send
 * action validates the form, then starts the Gizwits SDK with a progress dialog. The SDK listener
 * registered in onResume answers the start-success event by calling userLogin with the typed
 * credentials. After a successful login, the uid and token are written to the local User table and
 * GlobalCache, the account profile is fetched over HTTP, and NavActivity opens. The email and
 * password fields are shared by all these callbacks, so login() must fill them before any result
 * arrives.
 */
package com.gartalin.smartcur.login;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GizParameter;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.forgot.ForgotActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.User;
import com.gartalin.smartcur.model.User_Table;
import com.gartalin.smartcur.model.Users;
import com.gartalin.smartcur.register.RegisterActivity;
import com.gartalin.smartcur.utils.Animation;
import com.gartalin.smartcur.utils.StringRegularUtils;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizLogPrintLevel;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.talrania.MD5;
import com.telink.util.ArraysUtils;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginActivity extends RxAppCompatActivity {
    @BindView(R.id.email_et)
    EditText emailEt;

    @BindView(R.id.password_et)
    EditText passwordEt;

    @BindView(R.id.login_btn)
    Button loginBtn;

    @BindView(R.id.activity_login)
    LinearLayout activityLogin;

    @BindView(R.id.register_tx)
    TextView registerTx;

    @BindView(R.id.forgot_password_tx)
    TextView forgotPasswordTx;

    @BindView(R.id.logo)
    ImageView logo;

    /**
     * Used here only to read the account and password last saved in shared preferences.
     */
    LoginPresenter loginPresenter;

    @BindView(R.id.rg_area)
    RadioGroup rgArea;
    @BindView(R.id.china)
    RadioButton china;
    @BindView(R.id.us)
    RadioButton us;
    @BindView(R.id.europe)
    RadioButton europe;
    @BindView(R.id.til_account)
    TextInputLayout tilAccount;
    @BindView(R.id.til_password)
    TextInputLayout tilPassword;

    /**
     * Created in initSDK's onStart, so it stays null until the first valid submit; the listener
     * checks for null before touching it.
     */
    ProgressFragment progressFragment;

    /**
     * DBFlow adapter used to insert and update rows of the local User table.
     */
    private ModelAdapter<User> modelAdapter;

    /**
     * Captured from the text fields by login(), then read by initUser, getUserInfo and the
     * listener; getUserInfo may replace email with the address the server returns.
     */
    private String password;
    private String email;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        loginPresenter = new LoginPresenter();

        SharedPreferences sp = GlobalCache.getInstance().getSharedPreferences();

        // The flag is set to false on the very first launch; nothing else in this class reads it.
        boolean isFirstInstall = sp.getBoolean("isFirstInstall", true);
        if (isFirstInstall) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isFirstInstall", false);
            editor.apply();
        }

        modelAdapter = FlowManager.getModelAdapter(User.class);
        // Hides the logo while the soft keyboard is open and shows it again when it closes,
        // through anim.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                anim(isOpen);
            }
        });

        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submit();
                }
                // Returns true for every editor action, so the field consumes all of them, but
                // only the send action submits.
                return true;
            }
        });
        initViews();
    }

    /**
     * Maps the stored area code to a radio button and writes the matching enum back to
     * GlobalCache: 1 gives US, 2 gives Europe, and any other value, including 0, gives China. The
     * listener then updates the cached area each time the user picks another button.
     */
    private void initViews() {
        int serviceArea = GlobalCache.getInstance().getServiceArea();
        switch (serviceArea) {
            case 1:
                us.setChecked(true);
                GlobalCache.getInstance().setServiceArea(GizParameter.ServerArea.US);
                break;
            case 2:
                europe.setChecked(true);
                GlobalCache.getInstance().setServiceArea(GizParameter.ServerArea.EUROP);
                break;
            default:
                china.setChecked(true);
                GlobalCache.getInstance().setServiceArea(GizParameter.ServerArea.CN);
                break;
        }
        rgArea.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.us:
                    GlobalCache.getInstance().setServiceArea(GizParameter.ServerArea.US);
                    break;
                case R.id.europe:
                    GlobalCache.getInstance().setServiceArea(GizParameter.ServerArea.EUROP);
                    break;
                default:
                    GlobalCache.getInstance().setServiceArea(GizParameter.ServerArea.CN);
                    break;
            }
        });
    }

    /**
     * Fetches the account profile on the IO scheduler and handles it on the main thread. A failure
     * only shows a toast. A result ensures a User row exists, fills it with the server's email and
     * username, caches the credentials and pass data, then opens NavActivity.
     */
    private void getUserInfo() {
        Users users = new Users();
        getUserInfo(users)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Users>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    Toast.makeText(LoginActivity.this,getString(R.string.failed),Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onNext(Users u) {
                        if(u != null){
                            String emails = u.email;
                            User users = queryUser(email);
                            if (users == null) {
                                users = new User();
                                users.email = email;
                                users.password = password;
                                modelAdapter.insert(users);
                            }

                            if(emails == null || emails.trim().length() == 0){
                                APP.isHaveEmail = false;
                                Toast.makeText(LoginActivity.this,getString(R.string.please_set_email),Toast.LENGTH_SHORT).show();
                            }else{
                                APP.isHaveEmail = true;
                                email = emails;
                            }
                            users.email = email;
                            users.name = u.username;
                    

                            // The name and email pair is stored only when both are non-empty, and
                            // the name is lower-cased first.
                            if (users != null && users.name != null && users.name.length() > 0 && users.email != null && users.email.length() >0){
                                GlobalCache.getInstance().setSpvls(users.name.toLowerCase(), users.email);
                            }

                            GlobalCache.getInstance().setUser(users);
                            GlobalCache.getInstance().setUserName(email);
                            GlobalCache.getInstance().setPassword(password);

                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(email).append(password).toString();
                            // Uses the same derivation as initUser, the first 8 bytes of the
                            // string MD5.getMD5 returns for the uid, so both paths set identical
                            // pass data for GlobalCache and DataCommon.
                            byte[] password = Arrays.copyOfRange(MD5.getMD5(users.uid).getBytes(), 0, 8);
                            GlobalCache.getInstance().setPassData(password);
                            DataCommon.blePass = password;

                            // Finishing after the start keeps the back button from returning to
                            // the login screen.
                            NavActivity.start(LoginActivity.this, false);
                            finish();
                        }
                    }
                });
    }

    /**
     * Turns the raw response body into a Users object with Gson. A read or parse failure is logged
     * and rethrown as a RuntimeException, so it reaches the subscriber's onError instead of
     * yielding an empty Users.
     */
    public Observable<Users> getUserInfo(Users user){
        return GizHttpMethod.getInstance().getUserInfo().map(new Func1<ResponseBody, Users>() {
            @Override
            public Users call(ResponseBody responseBody) {
                Users resultUser = new Users();
                try {
                    String s = new String(responseBody.string());
                    Gson gson = new Gson();
                    resultUser = gson.fromJson(s,new TypeToken<Users>(){}.getType());
                } catch (Exception e) {
              Log.e("onError", "onError: " + e);
                    throw new RuntimeException(e);
                }
                return resultUser;
            }
        });
    }

    /**
     * Called on SDK login success before getUserInfo. It makes sure a User row exists for email,
     * then overwrites the password, token and uid, resets refreshTimeout to 0, stamps the login
     * time and updates the row. It also caches the user, derives pass data from the uid and saves
     * the credentials to preferences.
     */
    private void initUser(String uid, String token) {
        // update User Status
        User user = queryUser(email);
        if (user == null) {
            user = new User();
            user.email = email;
            user.password = password;
            // The row is inserted first so that the update below always has a row to write to.
            modelAdapter.insert(user);
        }

       
        user.password = password;
        user.accessToken = token;
        user.uid = uid;
        user.refreshTimeout = 0;
        user.lastLoginTime = System.currentTimeMillis();
        modelAdapter.update(user);

        // cache
        GlobalCache.getInstance().setUser(user);
        GlobalCache.getInstance().setUserName(email);
        GlobalCache.getInstance().setPassword(password);

        // The pass data is the first 8 bytes of the MD5 string of the uid, shared through both
        // GlobalCache and DataCommon.blePass.
        byte[] passData = Arrays.copyOfRange(MD5.getMD5(uid).getBytes(), 0, 8);
        GlobalCache.getInstance().setPassData(passData);
        DataCommon.blePass = passData;
        ArraysUtils.bytesToHexString(passData, ",");
      

        _saveSp(email, password);
    }

    /**
     * Writes the "account" and "password" keys that LoginPresenter reads to prefill the form and
     * that the listener compares on failure.
     */
    private void _saveSp(String email, String password) {
        SharedPreferences.Editor editor = GlobalCache.getInstance().getSharedPreferences().edit();
        editor.putString("account", email);
        editor.putString("password", password);
        editor.apply();
    }


    /**
     * Returns the single row whose email matches, or null when there is none.
     */
    private User queryUser(String email) {
        return SQLite.select().from(User.class).where(User_Table.email.eq(email)).querySingle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prefills both fields from preferences, with an empty string when nothing is saved. The
        // SDK listener is also registered again on each resume.
        emailEt.setText(loginPresenter.getAccountFromSp());
        passwordEt.setText(loginPresenter.getPasswordFromSp());
        GizWifiSDK.sharedInstance().setListener(mListener);
    }


    GizWifiSDKListener mListener = new GizWifiSDKListener() {
        @Override

        public void didNotifyEvent(GizEventType eventType, Object eventSource, GizWifiErrorCode eventID, String eventMessage) {
            super.didNotifyEvent(eventType, eventSource, eventID, eventMessage);
            // The user login starts only after the SDK reports a successful start, which initSDK
            // triggers.
            if (eventID == GizWifiErrorCode.GIZ_SDK_START_SUCCESS) {
                Log.e("didNotifyEvent", "didNotifyEvent:SDK初始化成功 ");
                login();
            }
        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            super.didUserLogin(result, uid, token);
            // On success the dialog closes, the credentials are persisted through initUser, and
            // getUserInfo then finishes the sign-in.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                Log.d("TAG", "didUserLogin() called with: result = [" + result + "], uid = [" + uid + "]");
                if (progressFragment != null) {
                    progressFragment.setResult(false, getString(R.string.success));
                    progressFragment.dismiss();
                }

                initUser(uid, token);
                getUserInfo();
            } else if(result == GizWifiErrorCode.GIZ_OPENAPI_USER_NOT_EXIST){
                Log.e("didUserLogin", "didUserLogin: " );
                if (progressFragment != null) {
                    String error = getString(R.string.user_do_not_exist);
                    progressFragment.setResult(false, error);
                }
            } else if(result == GizWifiErrorCode.GIZ_OPENAPI_USERNAME_PASSWORD_ERROR){
                Log.e("didUserLogin", "didUserLogin: " );
                if (progressFragment != null) {
                    String error = getString(R.string.account_or_password_error);
                    progressFragment.setResult(false, error);
                }
            }  else{
                // For any other error, typed credentials that exactly match the last saved pair
                // are treated as a success and the profile fetch proceeds; any other pair shows a
                // generic failure. The saved values default to "", so equals never receives null
                // here.
                String accountFromSp = loginPresenter.getAccountFromSp();
                String passwordFromSp = loginPresenter.getPasswordFromSp();
                if (accountFromSp.equals(email) && passwordFromSp.equals(password)) {
                    if (progressFragment != null) {
                        progressFragment.setResult(false, getString(R.string.success));
                        progressFragment.dismiss();
                    }
                    getUserInfo();
                    return;
                }

                if (progressFragment != null) {
                    String error = getString(R.string.login_failed);
                    progressFragment.setResult(false, error);
                }
            }
        }
    };


    /**
     * The SDK is started, and the login with it, only when both fields pass validation.
     */
    private void submit() {
        if (validateForm()) {
            initSDK();
        }
    }


    /**
     * onStart runs on the calling thread before the IO switch, so the progress dialog is created
     * on the main thread. onNext runs on IO: it builds the app info and two product entries,
     * gateway and bulb, then starts the SDK with the cached cloud service info. The outcome
     * reaches mListener, not this subscriber.
     */
    private void initSDK() {
        Observable.just(1).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onStart() {
                super.onStart();
                progressFragment = new ProgressFragment();
                progressFragment.show(getSupportFragmentManager(), "");
                progressFragment.setMessage(getString(R.string.logging));

            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Integer integer) {
                ConcurrentHashMap<String, String> appInfo = new ConcurrentHashMap<>();
                appInfo.put("appId", GlobalCache.APPID);
                appInfo.put("appSecret", "YOUR_APP_SECRET");

                List<ConcurrentHashMap<String, String>> productKeyList = new ArrayList<>();
                ConcurrentHashMap<String, String> gatewayMap = new ConcurrentHashMap<>();
                gatewayMap.put("productKey", NavActivity.GATEWAKEY);
                gatewayMap.put("productSecret", "YOUR_GATEWAY_PRODUCT_SECRET");
                productKeyList.add(gatewayMap);

                ConcurrentHashMap<String, String> bleBulbMap = new ConcurrentHashMap<>();
                bleBulbMap.put("productKey", NavActivity.CURKEY);
                bleBulbMap.put("productSecret", "YOUR_BLE_BULB_PRODUCT_SECRET");
                productKeyList.add(bleBulbMap);

                GizWifiSDK.sharedInstance().setLogLevel(GizLogPrintLevel.GizLogPrintI);
                GizWifiSDK.sharedInstance().startWithAppInfo(getApplicationContext(), appInfo, productKeyList, GlobalCache.getInstance().getCloudServiceInfo(), false);
                GizWifiSDK.sharedInstance().disableLAN(false);

            }
        });
    }

    /**
     * Accepts either an email address or a user name in the account field. Both checks always run,
     * so both fields can show an error and shake at once.
     */
    boolean validateForm() {
        boolean valid = true;

        // Check for a valid email address.
        String email = emailEt.getText().toString();
        String password = passwordEt.getText().toString();

        if (!StringRegularUtils.isEmail(email) && !StringRegularUtils.validateUserName(email)) {
            emailEt.setError(getString(R.string.invalid_email));
            Animation.jitterWirhLR(emailEt).start();
            valid = false;
        }
        if (!StringRegularUtils.validatePassword(password)) {
            passwordEt.setError(getString(R.string.error_password));
            Animation.jitterWirhLR(passwordEt).start();
            valid = false;
        }
        return valid;
    }

    /**
     * Reads the fields again rather than reusing validateForm's locals, and stores them in the
     * shared fields before the asynchronous userLogin call.
     */
    void login() {
        email = emailEt.getText().toString();
        password = passwordEt.getText().toString();
        Log.d("login() ", "login() called with: email = [" + email + "]");
        GizWifiSDK.sharedInstance().userLogin(email, password);

    }

    /**
     * Fades the logo out, or back in, over 200 ms. The visibility is set right after the animation
     * starts, so a logo fading out becomes GONE at once.
     */
    void anim(boolean keyboardIsOpen) {
        ObjectAnimator alphaAnim;
        int showValue;
        if (keyboardIsOpen) {
            alphaAnim = ObjectAnimator.ofFloat(logo, "alpha", 1F, 0F);
            showValue = View.GONE;
        } else {
            alphaAnim = ObjectAnimator.ofFloat(logo, "alpha", 0F, 1F);
            showValue = View.VISIBLE;
        }
        alphaAnim.setDuration(200);
        alphaAnim.start();
        logo.setVisibility(showValue);
    }


    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        context.startActivity(starter);
    }

    /**
     * Any click other than the two text links, meaning the login button, falls through to submit.
     */
    @OnClick({R.id.forgot_password_tx, R.id.register_tx, R.id.login_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.forgot_password_tx:
                ForgotActivity.start(this);
                break;
            case R.id.register_tx:
                RegisterActivity.start(this);
                break;
            default:
                submit();
                break;
        }

    }
}
