// Stand-in for the MSA OAID SDK: the callback with the identifier supplier.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier supplier);
}
