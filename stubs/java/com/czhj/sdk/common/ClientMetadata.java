// Stand-in for the Sigmob SDK's device metadata (com.czhj.sdk.common): the OAID the SDK took at start.
package com.czhj.sdk.common;

public class ClientMetadata {
    private static final ClientMetadata INSTANCE = new ClientMetadata();
    private volatile String defOAID;

    public static ClientMetadata getInstance() { return INSTANCE; }

    public String getDefOAID() { return defOAID; }

    /** Set by the SDK at start from what the host's privacy controller allows. */
    public void setDefOAID(String oaid) { defOAID = oaid; }
}
