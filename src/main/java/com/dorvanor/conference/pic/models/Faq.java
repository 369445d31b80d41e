package com.dorvanor.conference.pic.models;

import com.google.firebase.database.Exclude;

/**
 * A question and its answer, read from event-faqs/{eventId}/{faqKey} {title, details}.
 * isExpanded is the open state of the list row.
 */
public class Faq {

    private String title;
    private String details;
    @Exclude
    public boolean isExpanded;

    public Faq() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Exclude
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
