/*
 * Builds a fixed settings list in the constructor, one header item followed by four setting rows,
 * and shows it in a RecyclerView with two layouts chosen by each item's type value. OptionHolder
 * keeps the bound item and, when a row is tapped, asks OptionDialogs for a dialog for that item's
 * index. Choosing an entry saves it through OptionDialogs.saveOption and rewrites the row's info
 * text in place, without notifying the adapter. When no dialog builder comes back, indexes 3 and 5
 * send local broadcasts instead.
 */
package com.zensavan.maker_screen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.model.OptionDialogs;
import com.zensavan.maker_screen.model.OptionItem;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter {

    /**
     * Resolves the item strings in the constructor and is handed to OptionDialogs when a row's
     * dialog is built.
     */
    private Context context;
    /**
     * Filled only in the constructor and never changed afterwards, so positions stay the same for
     * the adapter's lifetime.
     */
    private List<OptionItem> options = new ArrayList<>();

    public OptionAdapter(Context context) {
        this.context = context;

        // The header item has no description and an icon resource of 0; bind only sets an icon
        // when the holder found an icon view, which title holders never look up.
        OptionItem videoTitle = new OptionItem(101, 0,
                context.getString(R.string.label_video_setting),
                null, false, 0);
        options.add(videoTitle);

        OptionItem resolution = new OptionItem(102, OptionDialogs.RESOLUTION,
                context.getString(R.string.label_resolution),
                context.getString(R.string.label_resolution_desc), true,
                R.mipmap.ic_resolution);
        options.add(resolution);

        OptionItem fps = new OptionItem(102, OptionDialogs.FPS,
                context.getString(R.string.label_fps),
                context.getString(R.string.label_fps_desc), true, R.mipmap.ic_fps);
        options.add(fps);

        OptionItem bitrate = new OptionItem(102, OptionDialogs.BITRATE,
                context.getString(R.string.label_bitrate),
                context.getString(R.string.label_bitrate_desc), true,
                R.mipmap.ic_bitrate);
        options.add(bitrate);

        OptionItem countdown = new OptionItem(102, OptionDialogs.COUNTDOWN,
                context.getString(R.string.label_countdown),
                context.getString(R.string.label_countdown_desc),
                true,
                R.mipmap.ic_time);
        options.add(countdown);

    }

    @Override
    public int getItemCount() {
        // Always 5, since the constructor adds five items and nothing else touches the list.
        return options.size();
    }

    @Override
    public int getItemViewType(int position) {
        OptionItem optionItem = options.get(position);
        // The item's type doubles as the view type, so createHolder and OptionHolder branch on the
        // same 101 and 102 values.
        return optionItem.type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OptionHolder)holder, position);
    }

    public void bindHolder(OptionHolder holder, int position) {
        OptionItem optionitem = options.get(position);
        holder.bind(optionitem);
    }

    public OptionHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        // Only type 102 inflates the info layout; every other type gets the title layout.
        if (viewType == 102) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.radiant_item_option_info, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.radiant_tools_item_option_title, parent, false);
        }
        return new OptionHolder(v, viewType);

    }


    class OptionHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView descView;
        private TextView infoView;
        private ImageView iconView;
        private ImageView arrowView;
        private OptionItem item;

        public OptionHolder(View itemView, int viewType) {
            super(itemView);
            // Title rows only need their text view and get no click listener, so tapping a header
            // does nothing.
            if (viewType == 101) {
                titleView = itemView.findViewById(R.id.iot_txt_title);
                return;
            }
            titleView = itemView.findViewById(R.id.ioi_txt_title);
            descView = itemView.findViewById(R.id.ioi_txt_desc);
            infoView = itemView.findViewById(R.id.ioi_txt_info);
            iconView = itemView.findViewById(R.id.ioi_img_icon);
            arrowView = itemView.findViewById(R.id.ioi_img_arrow);
            // The listener reads the holder's item field at click time, so after recycling it acts
            // on whichever item was bound last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = OptionDialogs.createDialog(
                            context,
                            item.index,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // i is the position of the chosen dialog entry; it is saved
                                    // for the item's index, and refreshInfo then rereads the
                                    // labels for that index.
                                    OptionDialogs.saveOption(item.index, i);
                                    refreshInfo();
                                }
                            }
                    );
                    // createDialog may return null; then only indexes 3 and 5 have a fallback
                    // broadcast, and any other index ignores the tap.
                    if (builder != null) {
                        builder.show();
                    } else {
                        if (item.index == 3) {
                            radiant_MainApplication.getBroadcastManager()
                                    .sendBroadcast(new Intent("com.eaglemobi.gamerecorder.showrate"));
                        } else if (item.index == 5) {
                            radiant_MainApplication.getBroadcastManager()
                                    .sendBroadcast(new Intent("com.eaglemobi.gamerecorder.showfacebook"));
                        }
                    }
                }
            });
        }

        private void refreshInfo() {
            // labels[0] goes to setText(int), which treats it as a string resource id; a null
            // array clears the info text instead.
            int[] labels = OptionDialogs.getOptionLabels(item.index);
            if (labels != null) {
                infoView.setText(labels[0]);
            } else {
                infoView.setText("");
            }
        }

        public void bind(OptionItem item) {
            this.item = item;
            // Null for title holders, which never look up an icon view.
            if (iconView != null) {
                iconView.setImageResource(item.iconRes);
            }
            titleView.setText(item.title);
            // Description and info text exist only in the info layout; a null description hides
            // the view with GONE so it takes no space, and the VISIBLE branch restores it on a
            // recycled holder that had hidden it.
            if (item.type == 102) {
                if (item.description != null) {
                    descView.setText(item.description);
                    descView.setVisibility(View.VISIBLE);
                } else {
                    descView.setVisibility(View.GONE);
                }
                refreshInfo();
            }
        }

    }

}
