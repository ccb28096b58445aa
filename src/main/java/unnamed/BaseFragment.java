/*
 * Base for main-frame screens; FragmentActivity asks canHandleBack on Back, which declines by
 * default.
 */
package unnamed;

import android.app.Fragment;

/**
 * A screen of the activity's main frame.
 */
public class BaseFragment extends Fragment {

    /**
     * True when Back should leave this screen for the previous one.
     */
    public boolean canHandleBack() {
        return false;
    }

    public void setTitle(String title) {
        // Valid only while attached to an activity.
        getActivity().setTitle(title);
    }
}
