/*
 * Holds one custom parameter read through Jackson, mapping JSON "group" to name and "item" to
 * item.
 */
package com.altetra.cxensesdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class CustomParameter {

    @JsonProperty("group")
    String name;

    @JsonProperty("item")
    String item;

    private CustomParameter() {
    }

    public String getName() {
        return name;
    }

    public String getItem() {
        return item;
    }
}
