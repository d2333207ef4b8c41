/*
 * Read-only holder for the pay message. No setter or constructor assigns the fields, so a mapper
 * that writes fields by name must fill them, and a missing key leaves null, or 0 for money.
 */
package com.jallafen.jdh5.entity;

/**
 * The data of the page's pay message; the field names are its JSON keys.
 */
public class PayEntity {

    private String serverName;
    /** 金额，单位分 */
    private int money;
    private String gorder;
    private String roleName;
    private String productDesc;
    private String notifyUrl;
    private String extension;

    public String getServerName() {
        return serverName;
    }

    public int getMoney() {
        return money;
    }

    public String getGorder() {
        return gorder;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        // Lists every field for logging. With the tests' pay message it prints money=600, which
        // the field's note counts in fen.
        return "PayEntity{serverName='" + serverName + "', money=" + money + ", gorder='" + gorder
                + "', roleName='" + roleName + "', productDesc='" + productDesc + "', notifyUrl='" + notifyUrl
                + "', extension='" + extension + "'}";
    }
}
