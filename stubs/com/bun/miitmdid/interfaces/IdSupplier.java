// Stand-in for the MSA OAID SDK: what the device says of its OAID.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
