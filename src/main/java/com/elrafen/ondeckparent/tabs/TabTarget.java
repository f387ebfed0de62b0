package com.elrafen.ondeckparent.tabs;

/**
 * Defines the target of a menu item.
 * TabTarget.All targets all users in the app. TabTarget.ParentOnly targets
 * just the parent; TabTarget.CoachOnly, just the coach; TabTarget.SuperUserOnly,
 * just super users.
 *
 */
public enum TabTarget {
    /**
     * Changing the order of these constants changes their ordinal values, which matters to any
     * code that stores or compares ordinals.
     */
    All, ParentOnly, CoachOnly, SuperUserOnly;
}
