// Stand-in for the mediation core's (com.velrilio.sdk) bid price model.
package com.velrilio.sdk.models;

public class BidPrice {
    private final String price;
    private final String level;
    private final String currency;

    public BidPrice(String price) {
        this(price, null, null);
    }

    public BidPrice(String price, String level, String currency) {
        this.price = price;
        this.level = level;
        this.currency = currency;
    }

    public String getPrice() { return price; }

    public String getLevel() { return level; }

    public String getCurrency() { return currency; }
}
