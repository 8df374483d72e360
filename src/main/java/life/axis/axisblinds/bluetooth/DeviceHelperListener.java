/*
 * Callbacks for service discovery, initialization failure and connection changes.
 */
package life.axis.axisblinds.bluetooth;

public interface DeviceHelperListener {
    void onServicesDiscovered();
    void onInitializationError();

    void onConnectionStateChanged(boolean isConnected);
}
