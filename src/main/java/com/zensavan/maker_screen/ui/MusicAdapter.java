/*
 * Backs a list whose first row is a button that broadcasts a request to pick music, followed by
 * one row for each clip added through addMusic. Every adapter position p above 0 shows clip p
 * minus 1, which is why counts and inserts are shifted by one. The clip list is also handed out as
 * it is and as a list of paths.
 */
package com.zensavan.maker_screen.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.model.BgmInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Row 0 adds music, the rows after it are the added clips in order.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicHolder> {
    private List<BgmInfo> musicList = new ArrayList<>();

    public void addMusic(BgmInfo music) {
        musicList.add(music);
        // After the add, the new clip sits at list index size-1, which is adapter position size;
        // with two clips already present, the third goes to position 3.
        notifyItemInserted(musicList.size());
    }

    public List<BgmInfo> getMusicList() {
        // Returns the live list, not a copy.
        return musicList;
    }

    /**
     * The clips' paths, in order, for BgmPlayer.
     */
    public List<String> getPlayList() {
        List<String> paths = new ArrayList<>();
        for (BgmInfo music : musicList) {
            paths.add(music.path);
        }
        return paths;
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button, so an empty list still shows one row.
        return musicList.size() + 1;
    }

    // 0 the "add music" row, 1 a clip
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new MusicHolder(inflater.inflate(R.layout.radiant_item_music, parent, false));
        }
        View view = inflater.inflate(R.layout.radiant_item_music_add, parent, false);
        // Only the add row gets a listener; clip rows are not tappable here.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiant_MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.selectemusic"));
            }
        });
        return new MusicHolder(view);
    }

    @Override
    public void onBindViewHolder(MusicHolder holder, int position) {
        // Row 0 has no clip behind it and keeps its layout as inflated.
        if (position > 0) {
            BgmInfo music = musicList.get(position - 1);
            holder.nameView.setText(music.name);
            holder.artistView.setText(music.artist);
        }
    }

    public static class MusicHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView artistView;

        public MusicHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.imu_txt_name);
            artistView = itemView.findViewById(R.id.imu_txt_artist);
        }
    }
}
