/*
 * Declares the three events StackSwitcher reports back to the app that created it.
 */
package com.brirorex.kvasmax.switcher;

/**
 * What StackSwitcher reports to the app that creates it.
 */
public interface SwitcherCallback {
    void onBarShown();

    void onItemSelected(int index);

    void onPositionChanged();
}
