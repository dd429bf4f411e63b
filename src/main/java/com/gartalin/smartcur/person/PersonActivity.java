/*
 * Profile screen opened through start(), with its one image button closing it. The name and email
 * are read from GlobalCache's user in onResume rather than onCreate, so a changed cached user
 * shows each time the screen returns to the front. With no cached user, both text views keep
 * whatever the layout gives them.
 */
package com.gartalin.smartcur.person;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.User;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * Shows the logged-in account, its name and email, as GlobalCache holds it.
 */
public class PersonActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.user_name_tx)
    TextView userNameTx;
    @BindView(R.id.user_email_tx)
    TextView userEmailTx;

    public static void start(Context context) {
        Intent starter = new Intent(context, PersonActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        APP.getInstance().addActivity(this);
        // Binding must come after setContentView, since ButterKnife looks the views up in the
        // inflated layout.
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, not once, so the shown values follow the cache.
        User user = GlobalCache.getInstance().getUser();
        if (user != null) {
            userNameTx.setText(user.name);
            userEmailTx.setText(user.email);
        }
    }

    @OnClick(R.id.quite)
    public void onClick(View view) {
        // Closing returns to whichever screen started this one.
        finish();
    }
}
