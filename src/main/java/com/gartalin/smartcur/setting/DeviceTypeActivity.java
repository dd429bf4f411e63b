/*
 * Lets the user pick a device type from a three-column grid of icons and labels and returns that
 * choice to the calling activity. The grid reads two parallel arrays by position. Tapping a cell
 * sets result code 1 with the 1-based position in the extra "position" and then finishes. The back
 * icon finishes without setting a result.
 */
package com.gartalin.smartcur.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;

public class DeviceTypeActivity extends AppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.deviceTypeList)
    RecyclerView deviceTypeList;
    private TypeAdapter typeAdapter;
    /**
     * One icon per type; its length sets the item count, so imgTx needs at least as many entries.
     */
    int[] img = new int[]{R.drawable.btn_1, R.drawable.btn_2, R.drawable.btn_3, R.drawable.btn_4, R.drawable.btn_5,R.drawable.btn_6, R.drawable.btn_7, R.drawable.btn_8, R.drawable.btn_9, R.drawable.btn_10, R.drawable.btn_11, R.drawable.btn_12, R.drawable.btn_13, R.drawable.btn_14};
    /**
     * Label for each type, matched to img by index.
     */
    int[] imgTx = new int[]{R.string.devicetype1, R.string.devicetype1, R.string.devicetype1, R.string.devicetype4, R.string.devicetype5, R.string.devicetype6, R.string.devicetype7, R.string.devicetype8, R.string.devicetype9, R.string.devicetype10, R.string.devicetype11, R.string.devicetype12, R.string.devicetype13, R.string.devicetype14};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        initView();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, DeviceTypeActivity.class);
        context.startActivity(starter);
    }

    @OnClick(R.id.quite)
    public void onClick(View view) {
        switch (view.getId()) {
            // The back id and any other id both fall through to finish, with no result set.
            case R.id.quite:
            default:
                finish();
                break;
        }
    }

    private void initView() {
        typeAdapter = new TypeAdapter();
        deviceTypeList.setHasFixedSize(true);
        // With 3 columns, the 14 items fill 5 rows: four full rows and a last row of two cells.
        deviceTypeList.setLayoutManager(new GridLayoutManager(this, 3));
        deviceTypeList.setAdapter(typeAdapter);
    }

    class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_type, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.deviceTypeImg.setImageResource(img[position]);
            holder.devicetypetx.setText(imgTx[position]);
        }

        @Override
        public int getItemCount() {
            return img.length;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView deviceTypeImg;
            TextView devicetypetx;

            public MyViewHolder(View itemView) {
                super(itemView);
                // Views are found by id here rather than through annotations, so no binding object
                // is involved for this holder.
                deviceTypeImg = itemView.findViewById(R.id.devicetypeImg);
                devicetypetx = itemView.findViewById(R.id.devicetypetx);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = getAdapterPosition();
                        // The position is made 1-based, so the first cell returns 1 and the
                        // fourteenth returns 14. setResult reaches only a caller that launched
                        // this activity for a result.
                        setResult(1,new Intent().putExtra("position",adapterPosition+1));
                        finish();
                    }
                });
            }
        }
    }
}
