/*
 * Control runs from the register button through validateForm, which checks both fields, to
 * register, which disables the button while the request is out. The request's stream is bound to
 * the activity until DESTROY, so a reply that arrives after the screen is destroyed is dropped.
 * Failure enables the button again and shows the error; success stores the credentials and
 * finishes.
 */
package com.gartalin.smartcur.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.utils.Animation;
import com.gartalin.smartcur.utils.StringRegularUtils;
import com.google.gson.JsonObject;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import rx.Subscriber;

/**
 * Signs up a new account with an email and a password through HttpMethod.register. On success the
 * account and password are saved under the keys LoginActivity fills its fields from on resume,
 * and the screen closes back to login.
 */
public class RegisterActivity extends RxAppCompatActivity {

    @BindView(R.id.back_btn)
    ImageButton backBtn;
    @BindView(R.id.email_et)
    EditText emailEt;
    @BindView(R.id.password_et)
    EditText passwordEt;
    @BindView(R.id.register_btn)
    Button registerBtn;

    public static void start(Context context) {
        Intent starter = new Intent(context, RegisterActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.back_btn, R.id.register_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_btn:
                // The email is trimmed but the password is taken exactly as typed, so leading or
                // trailing spaces are part of it.
                String email = emailEt.getText().toString().trim();
                String password = passwordEt.getText().toString();
                if (validateForm(email, password)) {
                    register(email, password);
                }
                break;
            default:
                // Any other bound click, here only back_btn, closes the screen without
                // registering.
                finish();
                break;
        }
    }

    /**
     * Both checks always run, so a form with a bad email and a bad password shows both errors and
     * shakes both fields at once; returns true only when both pass.
     */
    boolean validateForm(String email, String password) {
        boolean valid = true;
        if (!StringRegularUtils.isEmail(email)) {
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
     * The mesh name sent with the account is the part of the email before the '@'.
     */
    private void register(final String email, final String password) {
        // Disabled before the request so a second tap cannot send a second sign-up; only onError
        // enables it again, since success closes the screen.
        registerBtn.setEnabled(false);
        HttpMethod.newInstance().register(email, password, email.substring(0, email.indexOf('@')))
                .compose(this.<JsonObject>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Enabled again so the user can correct the form and retry.
                        registerBtn.setEnabled(true);
                        String msg = e.getMessage();
                        // An exception with no message falls back to the generic failed text.
                        Toast.makeText(RegisterActivity.this, msg != null ? msg : getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // The same keys that LoginPresenter.getAccountFromSp/getPasswordFromSp read.
                        SharedPreferences.Editor editor = GlobalCache.getInstance().getSharedPreferences().edit();
                        editor.putString("account", email);
                        editor.putString("password", password);
                        // apply() writes to disk in the background, but the new values are visible
                        // in memory at once, so the login screen can read them as soon as it
                        // resumes.
                        editor.apply();
                        Toast.makeText(RegisterActivity.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }
}
