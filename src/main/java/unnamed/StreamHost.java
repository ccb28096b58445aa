/*
 * Implemented by the main-frame screen that FragmentActivity notifies when the stream starts or
 * stops.
 */
package unnamed;

/**
 * A screen holding the camera portal, sized again once the stream knows its mode.
 */
public interface StreamHost {
    void resizePortal();
}
