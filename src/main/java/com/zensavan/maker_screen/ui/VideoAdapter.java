/*
 * Groups recorded videos by groupName into VideoGroup objects and shows them as a RecyclerView of
 * group headers in which at most one group, the one at selectedIndex, is expanded with its videos
 * right after its header. getItem, getItemCount and getItemViewType derive every position from
 * groups and selectedIndex, so toggleGroup, addVideo, updateVideo and removeVideo each change
 * those two and then report it through notify calls. Video rows check the file on disk before
 * acting and send play, share, edit or delete requests as broadcasts through the application's
 * broadcast manager; a missing file removes its row instead.
 */
package com.zensavan.maker_screen.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screen.model.VideoThumbnail;
import com.zensavan.maker_screen.data.AppNames;
import com.zensavan.maker_screen.data.FileNameUtil;
import com.zensavan.maker_screen.data.GroupMatcher;
import com.zensavan.maker_screen.data.RecordManager;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Ordered by VideoGroup.compareTo; when nothing is expanded, an index into this list is also
     * the header's adapter position.
     */
    private List<VideoGroup> groups;
    /**
     * Index into groups of the expanded group, or -1 when none is open; only one group can be open
     * at a time.
     */
    private int selectedIndex = -1;

    public VideoAdapter(Context context, List<RecordInfo> videoList, boolean showFirstItem) {
        this.context = context;

        // The HashMap collects videos per groupName, a null name included, but iterates in no
        // fixed order, which is why both the videos and the groups are sorted afterwards.
        Map<String, VideoGroup> map = new HashMap<>();
        VideoGroup videoGroup;
        String groupName;
        RecordInfo video;
        int size = videoList.size();
        for (int i = 0; i < size; i++) {
            video = videoList.get(i);
            groupName = video.groupName;
            videoGroup = map.get(groupName);
            if (videoGroup == null) {
                videoGroup = new VideoGroup(groupName, new ArrayList<>());
                map.put(groupName, videoGroup);
            }
            videoGroup.videos.add(video);
        }
        groups = new ArrayList<>();
        for(Map.Entry<String, VideoGroup> entry : map.entrySet()) {
            videoGroup = entry.getValue();
            // Each group's videos use RecordInfo's own ordering; compareByDate then reads
            // videos.get(0), so the first video after this sort decides the group's place.
            Collections.sort(videoGroup.videos);
            groups.add(videoGroup);
        }
        Collections.sort(groups);

        // With showFirstItem the first group after sorting starts expanded; an empty list keeps
        // selectedIndex at -1.
        if (showFirstItem && groups.size() > 0) {
            this.selectedIndex = 0;
        }
    }

    private VideoGroup getGroup(int position) {
        return (VideoGroup)getItem(position);
    }

    private RecordInfo getVideo(int position) {
        return (RecordInfo)getItem(position);
    }

    // group headers in order, with the selected group's videos right after its header
    private Object getItem(int position) {
        // Worked example: groups A, B, C with B selected (index 1) holding two videos. Positions 0
        // and 1 are headers A and B, 2 and 3 are B's videos 0 and 1, and position 4 maps to
        // groups.get(4 - 2), header C.
        if (selectedIndex == -1) {
            return groups.get(position);
        }
        VideoGroup group = groups.get(selectedIndex);
        if (position <= selectedIndex) {
            return groups.get(position);
        } else if (position <= selectedIndex + group.getVideoCount()) {
            return group.videos.get(position - selectedIndex - 1);
        } else {
            return groups.get(position - group.getVideoCount());
        }
    }

    @Override
    public int getItemCount() {
        if (selectedIndex == -1) {
            return groups.size();
        }
        // Every header plus the open group's videos; in the example above 3 + 2 = 5.
        return groups.get(selectedIndex).getVideoCount() + groups.size();
    }

    // 1 group header, 2 video detail
    @Override
    public int getItemViewType(int position) {
        if (selectedIndex == -1) {
            return 1;
        }
        // Same ranges as getItem: rows after the selected header, up to selectedIndex plus its
        // video count, are videos.
        if (position > selectedIndex && position <= selectedIndex + groups.get(selectedIndex).getVideoCount()) {
            return 2;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoHolder)holder, position);
    }

    protected void toggleGroup(VideoHolder holder) {
        // indexOf looks for the holder's bound group; -1 means that group is no longer in the
        // list, and the tap is dropped with a log.
        int pos = this.groups.indexOf(holder.group);
        if (pos == -1) {
            Log.e("Recorder", "VideoHolder tabData is null");
            return;
        }
        boolean opened = true;
        // Opening with nothing open rebinds the header to flip its icon and inserts the group's
        // videos right after it.
        if (this.selectedIndex == -1) {
            this.selectedIndex = pos;
            notifyItemChanged(pos);
            notifyItemRangeInserted(pos + 1, this.groups.get(pos).getVideoCount());
        } else if (this.selectedIndex == pos) {
            // Tapping the open group closes it and removes its video rows.
            this.selectedIndex = -1;
            opened = false;
            notifyItemChanged(pos);
            notifyItemRangeRemoved(pos + 1, this.groups.get(pos).getVideoCount());
        } else {
            // Switching groups reports the old group's removal first, then the new insertion.
            // After the removal every row before the new group is a header, so pos is again its
            // header position and pos + 1 is where its videos go; reporting the insert first would
            // use positions that do not match the list.
            int oldIndex = this.selectedIndex;
            this.selectedIndex = pos;
            notifyItemChanged(oldIndex);
            notifyItemRangeRemoved(oldIndex + 1, this.groups.get(oldIndex).getVideoCount());
            notifyItemChanged(pos);
            notifyItemRangeInserted(pos + 1, this.groups.get(pos).getVideoCount());
        }
        // Sets the tapped header's icon at once; the notifyItemChanged calls above also rebind it.
        holder.updateState(opened);
    }

    public void bindHolder(VideoHolder holder, int position) {
        if (holder.viewType == 1) {
            VideoGroup group = getGroup(position);
            holder.bindGroup(group);
            // The open or closed icon is recomputed from selectedIndex on every bind, so a
            // recycled header never keeps another group's state.
            holder.updateState(groups.indexOf(group) == selectedIndex);
        } else if (holder.viewType == 2) {
            RecordInfo video = getVideo(position);
            holder.bindVideo(video);
        }
    }

    public void updateVideo(RecordInfo newVideo) {
        // The whole list is reported removed with the old count and re-inserted with the new count
        // at the end, since re-sorting can reorder every group.
        notifyItemRangeRemoved(0, getItemCount());
        for (int i = 0; i < groups.size(); i++) {
            VideoGroup group = groups.get(i);
            // Every matching group is searched and re-sorted; a record with the same id gets
            // copyFrom called on it, so the object already in the list is kept and updated.
            if (GroupMatcher.matches(group.key, newVideo.groupName)) {
                for (int j = 0; j < group.videos.size(); j++) {
                    RecordInfo video = group.videos.get(j);
                    if (video.id == newVideo.id) {
                        video.copyFrom(newVideo);
                        break;
                    }
                }
                Collections.sort(group.videos);
            }
        }
        Collections.sort(groups);
        if (groups.size() > 0) {
            // After any update the first group after sorting is expanded, even if a different
            // group was open before.
            this.selectedIndex = 0;
        }
        notifyItemRangeInserted(0, getItemCount());
    }

    public void addVideo(RecordInfo newVideo) {
        // Same remove-all then insert-all reporting as updateVideo.
        notifyItemRangeRemoved(0, getItemCount());
        VideoGroup target = null;
        for (int i = 0; i < groups.size(); i++) {
            VideoGroup group = groups.get(i);
            if (GroupMatcher.matches(group.key, newVideo.groupName)) {
                // The new video goes to the front of the first matching group without re-sorting,
                // and that group moves to index 0 of groups.
                group.videos.add(0, newVideo);
                if (i != 0) {
                    groups.remove(i);
                    groups.add(0, group);
                }
                target = group;
                break;
            }
        }
        // a video from an app without a group yet starts a new group
        if (target == null) {
            target = new VideoGroup(newVideo.groupName, new ArrayList<>());
            target.videos.add(newVideo);
            groups.add(0, target);
        }
        // The group holding the new video is now first and is opened, so the new video shows at
        // position 1, right under its header.
        this.selectedIndex = 0;
        notifyItemRangeInserted(0, getItemCount());
    }

    public VideoHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        // Type 1 gets the header layout and every other type the detail layout, matching the two
        // branches of VideoHolder.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.radiant_item_video_title, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.radiant_item_video_detail, parent, false);
        }
        return new VideoHolder(v, viewType);
    }

    public void removeVideo(RecordInfo video) {
        String groupName = video.groupName;
        for (int i = 0; i < groups.size(); i++) {
            VideoGroup group = groups.get(i);
            // Only the first matching group is examined; indexOf relies on RecordInfo equality,
            // and a video not found there ends the search with no change.
            if (GroupMatcher.matches(group.key, groupName)) {
                int index = group.videos.indexOf(video);
                if (index == -1) {
                    break;
                }
                group.videos.remove(index);
                if (this.selectedIndex == i) {
                    // A visible video row sits after the open header; for selectedIndex 1 and
                    // index 0 that is position 2. Videos of a closed group have no rows, so only
                    // the header needs updating.
                    notifyItemRemoved(this.selectedIndex + index +1);
                }
                // When the last video goes, the header row is removed too and, if this was the
                // open group, nothing stays expanded.
                if (group.videos.size() == 0) {
                    groups.remove(i);
                    notifyItemRemoved(i);
                    if (this.selectedIndex == i) {
                        this.selectedIndex = -1;
                    }
                    break;
                }
                // Otherwise the header is rebound so its count text shows the new size.
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * key is the shared groupName of its videos; bindGroup shows a null key as the desktop group.
     */
    class VideoGroup implements Comparable<VideoGroup> {
        String key;
        List<RecordInfo> videos;

        public VideoGroup(String key, List<RecordInfo> videos) {
            super();
            this.key = key;
            this.videos = videos;
        }

        public int getVideoCount() {
            return this.videos.size();
        }

        /**
         * Newer first video comes first: if this group's first date is 200 and the other's 100,
         * Long.compare(100, 200) is -1, so this group sorts ahead. If either group is empty, the
         * one with more videos comes first, so empty groups sink to the end.
         */
        public int compareByDate(VideoGroup other) {
            if (this.getVideoCount() > 0 && other.getVideoCount() > 0) {
                return Long.compare(other.videos.get(0).date, this.videos.get(0).date);
            }
            return other.getVideoCount() - getVideoCount();
        }

        @Override
        public int compareTo(VideoGroup other) {
            return compareByDate(other);
        }
    }

    public class VideoHolder extends RecyclerView.ViewHolder {

        /**
         * 1 for a group header, 2 for a video row; only that layout's views are looked up, so the
         * other type's fields stay null.
         */
        private int viewType;
        /**
         * Set by bindGroup and read by toggleGroup to find this header's position in groups.
         */
        private VideoGroup group;
        private ImageView thumbnailView;
        private TextView nameView;
        private TextView countView;
        private ImageView stateIcon;
        private ImageView previewView;
        private ImageView playButton;
        private TextView durationView;
        private TextView shareView;
        private TextView bgmView;
        private TextView deleteView;
        private ImageButton renameButton;
        private TextView sizeView;
        private TextView fileNameView;

        /**
         * Set by bindVideo; every click handler reads it at click time, so a recycled row acts on
         * its current video.
         */
        private RecordInfo video;

        public VideoHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == 1) {
                this.thumbnailView = itemView.findViewById(R.id.ivt_img_app);
                this.nameView = itemView.findViewById(R.id.ivt_txt_name);
                this.countView = itemView.findViewById(R.id.ivt_txt_count);
                this.stateIcon = itemView.findViewById(R.id.ivt_img_state);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleGroup(VideoHolder.this);
                    }
                });
            } else {
                this.previewView = itemView.findViewById(R.id.ivd_img_preview);
                this.playButton = itemView.findViewById(R.id.ivd_img_play);
                this.durationView = itemView.findViewById(R.id.ivd_txt_duration);
                this.shareView = itemView.findViewById(R.id.ivd_lay_share);
                this.bgmView = itemView.findViewById(R.id.ivd_lay_bgm);
                this.deleteView = itemView.findViewById(R.id.ivd_lay_del);
                this.renameButton = itemView.findViewById(R.id.ivd_btn_rename);
                this.sizeView = itemView.findViewById(R.id.ivd_txt_size);
                this.fileNameView = itemView.findViewById(R.id.ivd_txtName);

                this.previewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The play request carries only the path; a missing file removes the row
                        // instead of sending it.
                        if (fileExists()) {
                            Intent intent = new Intent("com.eaglemobi.gamerecorder.playvideo");
                            intent.putExtra("path", video.path);
                            radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
                        } else {
                            removeVideo(video);
                        }
                    }
                });

                this.shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fileExists()) {
                            Intent intent = new Intent("com.eaglemobi.gamerecorder.sharevideo");
                            intent.putExtra("path", video.path);
                            radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
                        } else {
                            removeVideo(video);
                        }
                    }
                });

                this.bgmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fileExists()) {
                            Intent intent = new Intent("com.eaglemobi.gamerecorder.editvideo");
                            // Unlike play and share, the edit request carries whatever
                            // RecordInfo.writeToIntent puts in, not only the path.
                            video.writeToIntent(intent);
                            radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
                        } else {
                            removeVideo(video);
                        }
                    }
                });

                this.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fileExists()) {
                            confirmDelete();
                        } else {
                            removeVideo(video);
                        }
                    }
                });

                this.renameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
        }

        private boolean fileExists() {
            // Checks the disk on each call; on a miss it also shows a long toast before returning
            // false.
            if (new File(this.video.path).exists()) {
                return true;
            }
            Toast.makeText(context, R.string.tips_video_has_removed, Toast.LENGTH_LONG).show();
            return false;
        }

        private void confirmDelete() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.tips_confirm_remove_record);
            builder.setTitle(R.string.tips);

            builder.setNegativeButton(R.string.tips_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            builder.setPositiveButton(R.string.tips_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cleanup order on confirm: the file if still present, the stored record, the
                    // adapter row, the thumbnail for the video's id, then the broadcast carrying
                    // the deleted path.
                    dialogInterface.dismiss();
                    Intent intent = new Intent("com.eaglemobi.gamerecorder.deletevideo");
                    intent.putExtra("path", video.path);
                    File file = new File(video.path);
                    if (file.exists()) {
                        file.delete();
                    }
                    RecordStore.getInstance().deleteRecord(video);
                    removeVideo(video);
                    RecordManager.getInstance().removeThumbnail(video.id);
                    radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        public RecordInfo getVideo() {
            return this.video;
        }

        public void bindGroup(VideoGroup group) {
            this.group = group;
            // A null key means no app group, so the desktop icon and label replace the app's icon
            // and name.
            if (group.key != null) {
                this.thumbnailView.setImageDrawable(RecordManager.getInstance().getAppIcon(group.key));
                this.nameView.setText(AppNames.getAppName(group.key));
            } else {
                this.thumbnailView.setImageResource(R.mipmap.ic_desktop);
                this.nameView.setText(R.string.label_desktop);
            }
            // Built from the list size, e.g. "3 Videos", and refreshed when removeVideo rebinds
            // the header.
            this.countView.setText(group.getVideoCount() + " Videos");
        }

        public void bindVideo(RecordInfo video) {
            // The video is stored before the early return, so click handlers still have a path
            // when the file is gone. A recycled row's thumbnail, duration and size are cleared
            // first, so a missing file shows none of another video's.
            this.video = video;
            this.fileNameView.setText(FileNameUtil.getFileName(video.path));
            this.previewView.setImageDrawable(null);
            this.durationView.setText("");
            this.sizeView.setText("");
            File file = new File(video.path);
            if (!file.exists()) {
                return;
            }
            // loadThumbnail is given this holder and may return null; a non-null result is shown
            // at once.
            VideoThumbnail thumbnail = RecordManager.getInstance().loadThumbnail(video, this);
            if (thumbnail != null) {
                bindThumbnail(thumbnail);
            }
        }

        public void bindThumbnail(VideoThumbnail thumbnail) {
            // A thumbnail is applied only when its videoId matches the video now bound, so one
            // meant for a video this row no longer shows is ignored.
            if (thumbnail.videoId == this.video.id) {
                this.previewView.setImageBitmap(thumbnail.bitmap);
                this.durationView.setText(thumbnail.duration);
                this.sizeView.setText(thumbnail.size);
            }
        }

        public void updateState(Boolean opened) {
            // Only header rows have stateIcon; ic_hide marks an open group and ic_show a closed
            // one.
            this.stateIcon.setImageResource(opened ? R.mipmap.ic_hide : R.mipmap.ic_show);
        }
    }
}
