// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): whether the SDK may use the network.
package com.huawei.agconnect.common.network;

public class AccessNetworkManager {
    private static final AccessNetworkManager INSTANCE = new AccessNetworkManager();
    private volatile boolean accessNetwork;

    public static AccessNetworkManager getInstance() {
        return INSTANCE;
    }

    public void setAccessNetwork(boolean accessNetwork) {
        this.accessNetwork = accessNetwork;
    }

    public boolean canAccessNetwork() {
        return accessNetwork;
    }
}
