package com.garvavo;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow looks for the TabWidget in the activity only, so a TabHost set up
 * in a fragment's onCreateView (the message detail) finds none; this one looks in the TabHost, as
 * the framework does. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {
    @RealObject
    private TabHost tabHost;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return tabHost.findViewById(android.R.id.tabs);
    }
}
