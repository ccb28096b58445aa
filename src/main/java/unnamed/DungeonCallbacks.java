/*
 * Called by FragmentActivity.onAttachFragment when an implementing fragment is attached.
 */
package unnamed;

/**
 * Screens that start their help and sounds once the activity has shown them.
 */
public interface DungeonCallbacks {
    void onDungeonShown();
}
