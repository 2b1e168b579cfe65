/*
 * Kinds of app event; selectapp broadcasts carry one of these names.
 */
package com.zensavan.maker_screen.model;

public enum AppEventType {
    NORMAL
}
