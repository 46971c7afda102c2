/*
 * Lists the kit fields an edit session can target, plus FINISHED.
 */
package me.andy.cratebundles.gui;

public enum KitProperty {
    DISPLAY_NAME,
    ICON_ITEM_ID,
    ICON_NBT,
    WEIGHT,
    DESCRIPTION,
    FINISHED
}
