package com.dorvanor.conference.pic.models;

/**
 * The Graph API "me" fields id, name and link, read with Gson's lower-case-with-underscores naming.
 */
public class FacebookUser {

    private String id;
    private String name;
    private String link;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "FacebookUser{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", link='" + link + '\'' +
                '}';
    }
}
