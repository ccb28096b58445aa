/*
 * One-method callback; PendingSettingsResult hands its settings result to it.
 */
package unnamed;

public interface ResultHandler<T> {
    void onResult(T result);
}
