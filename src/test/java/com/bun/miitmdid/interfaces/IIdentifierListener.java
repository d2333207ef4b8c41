package com.bun.miitmdid.interfaces;

/** Test double of the device-identifier SDK's listener, which the app looks up by reflection. */
public interface IIdentifierListener {

    void OnSupport(boolean supported, IdSupplier supplier);
}
