/*
 * Callbacks that WlanCommandThread uses to report its connect result, its disconnection and each
 * received command, mapping operation codes 0, 4, 5 and 10 to 17 onto the other methods.
 */
package app.wlan;

interface CommandListener {
    void onAvailableSize(HeaderSet headerSet);

    void onConnected(boolean connected);

    void onDisconnected();

    void onNetworkSync(HeaderSet headerSet);

    void onNetworkSyncAck(HeaderSet headerSet);

    void onProtocol(HeaderSet headerSet);

    void onSessionInfo(HeaderSet headerSet);

    void onStopTransfer(HeaderSet headerSet);

    void onTransferStart(HeaderSet headerSet);

    void onTransferStopAck(HeaderSet headerSet);

    void onTransferStopSynAck(HeaderSet headerSet);

    void onUpdateApp(HeaderSet headerSet);

    void onUpdateAction(HeaderSet headerSet);
}
