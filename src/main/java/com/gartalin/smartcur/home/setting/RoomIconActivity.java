/*
 * Shows the room icons in a three-column grid. An icon's number is its adapter position plus one,
 * so position 0 is icon 1 and position 10 is icon 11. The adapter builds its image views in code
 * and holds no data: ICON_COUNT fixes the number of cells, and DeviceProductHelper maps each
 * number to a drawable. Leaving with quite or back sets no result, and RoomSettingActivity accepts
 * only RESULT_OK, so that counts as no choice.
 */
package com.gartalin.smartcur.home.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * A grid of the room icons 1 to 11 of DeviceProductHelper.getRoomIcon. Tapping one returns its
 * number as the "groupId" extra with RESULT_OK.
 */
public class RoomIconActivity extends RxAppCompatActivity {

    /**
     * Sets both the number of cells and the highest number that can be returned: 11 cells give the
     * numbers 1 to 11.
     */
    private static final int ICON_COUNT = 11;

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.edit)
    TextView edit;
    @BindView(R.id.room_icon_list)
    RecyclerView roomIconList;

    public static void start(Activity activity, int requestCode) {
        Intent starter = new Intent(activity, RoomIconActivity.class);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_icon);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        // The binding gives quite no click handler, so it is set here.
        quite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The grid's size does not depend on its contents, so RecyclerView may skip re-measuring
        // it when items change.
        roomIconList.setHasFixedSize(true);
        roomIconList.setLayoutManager(new GridLayoutManager(this, 3));
        roomIconList.setAdapter(new IconAdapter());
    }

    class IconAdapter extends RecyclerView.Adapter<IconAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // Converts 96 dp to pixels: on a screen with density 2.0, each cell is 192 px tall.
            int size = (int) (96 * parent.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return new MyViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Shifts by one so that position 0 shows icon 1.
            holder.icon.setImageResource(DeviceProductHelper.getRoomIcon(position + 1));
        }

        @Override
        public int getItemCount() {
            return ICON_COUNT;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;

            MyViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // Ignores NO_POSITION (-1) during layout changes, so the number 0 is never
                        // returned.
                        if (position < 0) return;
                        // RoomSettingActivity reads the groupId extra back as the room's icon
                        // number.
                        setResult(RESULT_OK, new Intent().putExtra("groupId", position + 1));
                        finish();
                    }
                });
            }
        }
    }
}
