package com.zensavan.maker_screen.data;

/**
 * Tells whether a recording's group name belongs to a group key; null (the desktop) matches null.
 */
public class GroupMatcher {
    public static boolean matches(String key, String groupName) {
        // equals(null) is false, so a named group never matches the desktop.
        return key == null ? groupName == null : key.equals(groupName);
    }
}
