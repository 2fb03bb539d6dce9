package com.welnetra.mobile.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test support: replaces Robolectric's ShadowTabHost with nothing, so the real TabHost runs (its
 * Intent content starts the tab activities through the LocalActivityManager).
 */
@Implements(TabHost.class)
public class PassThroughTabHostShadow extends ShadowViewGroup {
}
