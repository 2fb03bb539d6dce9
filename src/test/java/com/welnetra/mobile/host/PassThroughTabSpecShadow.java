package com.welnetra.mobile.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Test support: replaces Robolectric's ShadowTabHost.ShadowTabSpec with nothing, so TabSpec keeps
 * its real indicator and content (Intent or TabContentFactory).
 */
@Implements(TabHost.TabSpec.class)
public class PassThroughTabSpecShadow {
}
