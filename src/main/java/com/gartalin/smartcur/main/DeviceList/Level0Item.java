package com.gartalin.smartcur.main.DeviceList;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.gartalin.smartcur.model.Device;

/**
 * A group header in the drawer's device list (gateways or curtains); its devices are the rows
 * that expand under it.
 */
public class Level0Item extends AbstractExpandableItem<Device> implements MultiItemEntity {

    private static final int TYPE_LEVEL_0 = 0;

    public String subTitle;

    public Level0Item(String subTitle) {
        this.subTitle = subTitle;
    }

    @Override
    public int getItemType() {
        return TYPE_LEVEL_0;
    }
}
