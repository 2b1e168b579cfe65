package com.zensavan.maker_screen.model;

/**
 * One row of the settings list: type 101 is a title, 102 an option with the given index.
 */
public class OptionItem {
    /**
     * 101 for a title row, 102 for an option row.
     */
    public int type;
    /**
     * Used only by option rows, as an OptionDialogs index.
     */
    public int index;
    public String title;
    public String description;
    public boolean showArrow;
    public int iconRes;

    public OptionItem(int type, int index, String title, String description, boolean showArrow, int iconRes) {
        this.type = type;
        this.index = index;
        this.title = title;
        this.description = description;
        this.showArrow = showArrow;
        this.iconRes = iconRes;
    }
}
