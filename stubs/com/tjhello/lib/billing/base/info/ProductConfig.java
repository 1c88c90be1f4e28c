/*
 * Stand-in for BillingEasy's product configuration: a product code and its type.
 */
package com.tjhello.lib.billing.base.info;

public class ProductConfig {

    private final String code;
    private final String type;

    public ProductConfig(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
