/*
 * Holds no member list of its own: the count, the names and removal all go back through the
 * Members callbacks of the screen that created it. Tapping a row opens a PromptDialog that names
 * the member, and only its submit button calls Members.remove. The adapter never notifies itself,
 * so the screen's remove must change its list and then notify this adapter.
 */
package com.gartalin.smartcur.base;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.base.OnDialogButtonListener;
import com.gartalin.smartcur.R;
import com.valroLio.PromptDialog;

/**
 * The curtains of a room, group or scene on its settings screen: one row per member showing its
 * name; tapping a row asks whether to remove it, and a yes hands its position to the screen.
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MyViewHolder> {

    /** What the screen knows of its members. */
    public interface Members {
        /**
         * Must equal the size of the list that nameAt indexes, because getItemCount returns this
         * value directly.
         */
        int count();

        String nameAt(int position);

        void remove(int position);
    }

    private final AppCompatActivity activity;
    private final Members members;

    public MemberAdapter(AppCompatActivity activity, Members members) {
        this.activity = activity;
        this.members = members;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the platform's one-line list item, whose only TextView has the id text1 and is
        // found in the holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.nameTx.setText(members.nameAt(position));
    }

    @Override
    public int getItemCount() {
        return members.count();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nameTx;

        MyViewHolder(View itemView) {
            super(itemView);
            nameTx = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 (NO_POSITION) while layout is changing or the
                    // row is being removed. Such taps are ignored so that nameAt never receives a
                    // bad index.
                    final int position = getAdapterPosition();
                    if (position < 0) return;
                    PromptDialog promptDialog = PromptDialog.newInstance(activity.getString(R.string.screens_remove_confirm, members.nameAt(position)));
                    promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onSubmit() {
                            // The position is the one read at tap time. The screen's remove
                            // resolves it against its own list when the dialog is confirmed.
                            members.remove(position);
                        }
                    });
                    promptDialog.show(activity.getSupportFragmentManager(), "");
                }
            });
        }
    }
}
