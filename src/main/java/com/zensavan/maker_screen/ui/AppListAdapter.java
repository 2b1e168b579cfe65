/*
 * Shows apps as a recycler list of icon-and-name cells and turns a tap into a local broadcast.
 * Each holder remembers the AppInfo last bound to it. Its click listener reads that app's package
 * when tapped and adds the type NORMAL and the adapter's tag, so receivers can tell which list the
 * tap came from.
 */
package com.zensavan.maker_screen.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.model.AppEventType;
import com.zensavan.maker_screen.model.AppInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of apps; a tap broadcasts selectapp with the app's package and this list's tag.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppHolder> {

    /**
     * Set once by the constructor and sent with every tap.
     */
    private int tag;
    private List<AppInfo> apps = new ArrayList<>();

    public AppListAdapter(int tag) {
        this.tag = tag;
    }

    public void setApps(List<AppInfo> apps) {
        // The given list is kept, not copied, so addApp and removeApp change the caller's list
        // too.
        this.apps = apps;
        notifyDataSetChanged();
    }

    public void addApp(AppInfo app) {
        apps.add(app);
        // The new app is appended, so it sits at position size minus one.
        notifyItemInserted(apps.size() - 1);
    }

    public void removeApp(AppInfo app) {
        // AppInfo has no equals of its own, so the very object held in the list must be passed.
        int index = apps.indexOf(app);
        apps.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.radiant_item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        holder.bind(apps.get(position));
    }

    class AppHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        /**
         * Replaced on each bind, since a recycled holder shows different apps over time.
         */
        private AppInfo app;

        public AppHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.ia_img_icon);
            nameView = itemView.findViewById(R.id.ia_txt_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("com.eaglemobi.gamerecorder.selectapp");
                    intent.putExtra("type", AppEventType.NORMAL.toString());
                    intent.putExtra("packageName", app.packageName);
                    intent.putExtra("tag", tag);
                    radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
                }
            });
        }

        public void bind(AppInfo app) {
            this.app = app;
            iconView.setImageDrawable(app.icon);
            nameView.setText(app.name);
        }
    }
}
