/*
 * Maps each settings option index to a fixed list of values and string labels. The user's pick for
 * each index is kept in the app preferences under the key option plus the index. createDialog
 * shows the labels as a pick list, and the tapped position is what saveOption stores.
 * getOptionValue and getOptionLabels read that position back to give its value or its label.
 * Indexes without a list give null from the dialog and label calls.
 */
package com.zensavan.maker_screen.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screentest.radiant_MainApplication;

/**
 * The choices of the settings rows by option index, and the stored choice of each. The values are
 * what the recorder uses: the video's short side in pixels, frames per second, bits per second and
 * seconds of countdown.
 */
public class OptionDialogs {
    public static final int RESOLUTION = 0;
    public static final int FPS = 1;
    public static final int BITRATE = 2;
    public static final int COUNTDOWN = 6;

    private static class Choices {
        final int[] values;
        final int[] labels;
        final int defaultChoice;

        Choices(int[] values, int[] labels, int defaultChoice) {
            this.values = values;
            this.labels = labels;
            this.defaultChoice = defaultChoice;
        }
    }

    /** null for an index that has no choices */
    private static Choices getChoices(int index) {
        // A fresh Choices is built on every call; values[i] and labels[i] describe the same pick.
        switch (index) {
            case RESOLUTION:
                // With nothing saved, default choice 1 gives 720 here, 30 fps, 4000000 bps and a 3
                // second countdown below.
                return new Choices(new int[]{1080, 720, 480},
                        new int[]{R.string.option_resolution_1080, R.string.option_resolution_720,
                                R.string.option_resolution_480}, 1);
            case FPS:
                return new Choices(new int[]{60, 30, 24, 15},
                        new int[]{R.string.option_fps_60, R.string.option_fps_30,
                                R.string.option_fps_24, R.string.option_fps_15}, 1);
            case BITRATE:
                return new Choices(new int[]{8000000, 4000000, 2000000, 1000000},
                        new int[]{R.string.option_bitrate_8, R.string.option_bitrate_4,
                                R.string.option_bitrate_2, R.string.option_bitrate_1}, 1);
            case COUNTDOWN:
                return new Choices(new int[]{0, 3, 5, 10},
                        new int[]{R.string.option_countdown_0, R.string.option_countdown_3,
                                R.string.option_countdown_5, R.string.option_countdown_10}, 1);
            default:
                return null;
        }
    }

    private static int getChoice(int index, Choices choices) {
        // Returns the position saved by saveOption, or the default when nothing was saved; for
        // example, with key option2 unset this gives 1.
        return radiant_MainApplication.getAppPreferences()
                .getInt("option" + index, choices.defaultChoice);
    }

    public static AlertDialog.Builder createDialog(Context context, int index,
                                                   DialogInterface.OnClickListener listener) {
        Choices choices = getChoices(index);
        if (choices == null) {
            return null;
        }
        String[] items = new String[choices.labels.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = context.getString(choices.labels[i]);
        }
        return new AlertDialog.Builder(context).setItems(items, listener);
    }

    public static void saveOption(int index, int which) {
        // which must be a position in that index's list, as the dialog's click listener receives
        // it.
        radiant_MainApplication.getAppPreferences().edit().putInt("option" + index, which).apply();
    }

    public static int[] getOptionLabels(int index) {
        Choices choices = getChoices(index);
        if (choices == null) {
            return null;
        }
        // A one-element array holding the label of the current pick.
        return new int[]{choices.labels[getChoice(index, choices)]};
    }

    /** the stored choice's value of an index that has choices */
    public static int getOptionValue(int index) {
        Choices choices = getChoices(index);
        // An index with no choices leaves choices null, so only indexes that have a list may be
        // passed.
        return choices.values[getChoice(index, choices)];
    }
}
