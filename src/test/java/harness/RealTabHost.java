package harness;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric. The built-in shadow keeps tab specs in a list of
 * its own and never puts the indicators into the TabWidget, which the app reads back.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Its tab specs run their own code too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
