package com.dorvanor.conference.pic.models;

import com.google.firebase.database.Exclude;

/**
 * A sponsor category, read from sponsor-categories/{key} {name, order}. Partners name it by key in
 * their "category" child; categories are listed by ascending order.
 */
public class SponsorType {

    @Exclude
    private String key;
    private String name;
    private Long order;

    public SponsorType() {
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }
}
