// Stand-in for the MSA device-id SDK's IIdentifierListener (vendor SDK, not available here): receives the ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
