/*
 * Feeds a ListView with one row per map, showing a channel-number label built from "channelName"
 * and the raw "macName" text. Row views are recycled through a ViewHolder stored in each view's
 * tag. refreshData swaps in a new list and triggers a redraw.
 */
package com.gartalin.smartcur.remote.widght;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartalin.smartcur.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemRemoteAdapter extends BaseAdapter {

    private Context mcontext;
    private List<Map<String, String>> fileTypeList = new ArrayList<Map<String, String>>();

    public ItemRemoteAdapter(Context mcontext, List<Map<String, String>> myFileTypeList) {
        this.mcontext = mcontext;
        this.fileTypeList = myFileTypeList;
    }

    public void refreshData(List<Map<String, String>> myFileTypeList) {
        // The caller's list is held by reference, so later changes to it appear on the next
        // redraw.
        this.fileTypeList = myFileTypeList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fileTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever rows before them change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A view is inflated only when none is recycled; a reused view brings its holder through
        // the tag, which avoids repeating findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_remote, null);
            holder = new ViewHolder();
            holder.channel_text = convertView.findViewById(R.id.channel_text);
            holder.mac_name_tx = convertView.findViewById(R.id.mac_name_tx);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, String> map = fileTypeList.get(position);
        String macName = map.get("macName");
        String channelName = map.get("channelName");
        holder.channel_text.setText(mcontext.getString(R.string.channelnum) + ":" + channelName);
        // Concatenating with "" turns a missing macName into the text "null" rather than throwing.
        holder.mac_name_tx.setText("" + macName);
        return convertView;
    }

    public final class ViewHolder {
        public TextView channel_text;
        public TextView mac_name_tx;
    }

}
