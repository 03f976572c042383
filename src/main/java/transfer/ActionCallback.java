package transfer;

/**
 * Told by {@link TransferManager} when a batch is added or finished.
 */
public interface ActionCallback {
    void onEvent(ActionEvent event);
}
