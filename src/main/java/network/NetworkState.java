package network;

/**
 * The device's network as the network constraint controllers see it.
 */
public final class NetworkState {
    private final boolean connected;
    private final boolean validated;
    private final boolean metered;

    public NetworkState(boolean connected, boolean validated, boolean metered) {
        this.connected = connected;
        this.validated = validated;
        this.metered = metered;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isValidated() {
        return validated;
    }

    public boolean isMetered() {
        return metered;
    }
}
