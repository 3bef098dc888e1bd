// Stand-in for the MSA device-id SDK's IdSupplier (vendor SDK, not available here): the ids a device gave.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
