/*
 * Maps a device's product series to the fragment that controls it and to its list icon, and maps a
 * room id to its room icon, using static switch tables. Product lookups use only the low byte of
 * the series, while room lookups match the id exactly. Values outside each table fall back to a
 * default.
 */
package com.gartalin.smartcur.base;

import android.support.v4.app.Fragment;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.deviceFragment.DeviceType01Fragment;
import com.gartalin.smartcur.deviceFragment.DeviceType0Fragment;
import com.gartalin.smartcur.deviceFragment.DeviceType11OfXiangFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType12DayNightFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType13BaiYeFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType14TiaoBaiYeFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType8VerticalFragment;
import com.trello.rxlifecycle.components.support.RxFragment;

public class DeviceProductHelper {

    public static final int SMARTCUR = 0x4103;

    public static final int GATEWAY = 0x4104;

    /**
     * Every call builds a new fragment through the chosen class's newInstance and passes
     * isFromScene through. The RxFragment is returned as a plain Fragment.
     */
    public static Fragment getCurFragment(int productSeries, boolean isFromScene) {
        RxFragment fragment = null;
        // Only the low 8 bits choose the case, so bits above 0xFF never matter. For example,
        // 0x010C & 0xFF = 12 selects DeviceType12DayNightFragment.
        switch (productSeries & 0xFF) {
            case 0://开关
                // Cases 0, 2 to 7, 9 and 10 all share DeviceType0Fragment. Only 1, 8, 11, 12, 13
                // and 14 get their own classes.
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 1://开关
                fragment = DeviceType01Fragment.newInstance(isFromScene);
                break;
            case 2://119
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 3://121
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 4://灯
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 5://120
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 6://111
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 7://112
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 8://113
                fragment = DeviceType8VerticalFragment.newInstance(isFromScene);
                break;
            case 9://114
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 10://115
                fragment = DeviceType0Fragment.newInstance(isFromScene);
                break;
            case 11://10000
                fragment = DeviceType11OfXiangFragment.newInstance(isFromScene);
                break;
            case 12://10001
                fragment = DeviceType12DayNightFragment.newInstance(isFromScene);
                break;
            case 13://10002  13
                fragment = DeviceType13BaiYeFragment.newInstance(isFromScene);
                break;
            case 14://10003  13
                fragment = DeviceType14TiaoBaiYeFragment.newInstance(isFromScene);
                break;
            default:
                // Low bytes 15 to 255 land here and get DeviceType01Fragment, the same as case 1.
                fragment = DeviceType01Fragment.newInstance(isFromScene);
                break;
        }
        return fragment;
    }


    public static int getCurIcon(int productSeries) {
        // This initial value is always replaced, since every case and the default assign iconRes.
        int iconRes = R.drawable.btn_5;
        // Uses the same low-byte masking as getCurFragment, so 0x0209 & 0xFF = 9 gives btn_9. Each
        // value from 0 to 14 has its own case, with 0 and 5 both giving btn_5.
        switch (productSeries & 0xFF) {
            case 0:
                iconRes = R.drawable.btn_5;
                break;
            case 1://开关
                iconRes = R.drawable.btn_1;
                break;
            case 2://119
                iconRes = R.drawable.btn_2;
                break;
            case 3://121
                iconRes = R.drawable.btn_3;
                break;
            case 4://灯
                iconRes = R.drawable.btn_4;
                break;
            case 5://120
                iconRes = R.drawable.btn_5;
                break;
            case 6://111
                iconRes = R.drawable.btn_6;
                break;
            case 7://112
                iconRes = R.drawable.btn_7;
                break;
            case 8://113
                iconRes = R.drawable.btn_8;
                break;
            case 9://114
                iconRes = R.drawable.btn_9;
                break;
            case 10://115
                iconRes = R.drawable.btn_10;
                break;
            case 11://10000
                iconRes = R.drawable.btn_11;
                break;
            case 12://10001
                iconRes = R.drawable.btn_12;
                break;
            case 13://10002
                iconRes = R.drawable.btn_13;
                break;
            case 14://10003
                iconRes = R.drawable.btn_14;
                break;
            default:
                // Unmatched low bytes 15 to 255 reuse btn_11, the icon of case 11, while their
                // fragment comes from case 1's class.
                iconRes = R.drawable.btn_11;
                break;

        }
        return iconRes;

    }

    public static int getRoomIcon(int groupId) {
        int iconRes = R.drawable.room_group;
        // groupId is not masked, so only exactly 1 to 11 match. Zero, negatives and anything above
        // 11 fall to the default.
        switch (groupId) {
            case 1://书房
                iconRes = R.drawable.types_btn_schoolroom;
                break;
            case 2://客厅
                iconRes = R.drawable.types_btn_drawing_room;
                break;
            case 3://饭厅
                iconRes = R.drawable.types_btn_dining_room;
                break;
            case 4://厨房
                iconRes = R.drawable.types_btn_kitchen;
                break;
            case 5://主卧
                iconRes = R.drawable.types_btn_bedroom;
                break;
            case 6://影音
                iconRes = R.drawable.types_btn_screening_room;
                break;
            case 7://儿童房
                iconRes = R.drawable.types_btn_children_bedroom;
                break;
            case 8://洗衣房
                iconRes = R.drawable.types_btn_laundry;
                break;
            case 9://阳光房
                iconRes = R.drawable.types_btn_sunlight_room;
                break;
            case 10://淋浴房
                iconRes = R.drawable.types_btn_shower_room;
                break;
            case 11://走廊
                iconRes = R.drawable.types_btn_corridor;
                break;
            default:
                // Same as the initial value, so the default branch leaves the generic room_group
                // icon.
                iconRes = R.drawable.room_group;
                break;

        }
        return iconRes;

    }
}
