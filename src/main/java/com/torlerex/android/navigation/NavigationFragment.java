package com.torlerex.android.navigation;

import com.torlerex.android.ContentFetchingFragment;
import com.torlerex.android.MainActivity;

/**
 * Base class for fragments shown from the navigation drawer
 */
public abstract class NavigationFragment extends ContentFetchingFragment {

    /**
     * Configures the activity where this fragment is instantiated
     * @param activity - the activity attached to the fragment
     */
    public abstract void configureInActivity(MainActivity activity);
}
