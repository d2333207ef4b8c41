package com.bun.miitmdid.interfaces;

/** Test double: the identifiers that the device reports. */
public class IdSupplier {

    private final String oaid;

    public IdSupplier(String oaid) {
        this.oaid = oaid;
    }

    public String getOAID() {
        return oaid;
    }
}
