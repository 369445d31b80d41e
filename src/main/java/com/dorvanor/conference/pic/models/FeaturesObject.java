/*
 * Describes one app feature loaded from the database through its name, icon, is_tab and order
 * properties. Its key is set separately, because that field is excluded from mapping.
 * setFeatureAvailability turns the key into a stored preference flag through ConstantsHelper, so
 * featureKey must be set before that call.
 */
package com.dorvanor.conference.pic.models;

import android.content.Context;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;

/**
 * Model file for features.
 */

public class FeaturesObject {
    @Exclude
    private String featureKey;
    private String featureTitle;
    private String featureIconName;
    private Boolean isTab;
    private Long order;

    public FeaturesObject() {
    }

    /**
     * Switches on the exact, case-sensitive key and sets the matching preference to true. It only
     * ever enables, so it never clears a flag set earlier, and an unrecognised key changes
     * nothing. A null featureKey makes the switch throw NullPointerException.
     */
    public void setFeatureAvailability(Context context) {
        switch (featureKey) {
            case "trade-x":
                ConstantsHelper.setPrefsTradeXEnabled(context, true);
                break;
            case "schedule":
                ConstantsHelper.setPrefsScheduleEnabled(context, true);
                break;
            case "sponsors":
                ConstantsHelper.setPrefsSponsorsEnabled(context, true);
                break;
            case "speakers":
                ConstantsHelper.setPrefsSpeakersEnabled(context, true);
                break;
            case "exhibitors":
                ConstantsHelper.setPrefsExhibitorsEnabled(context, true);
                break;
            case "faqs":
                ConstantsHelper.setPrefsFAQsEnabled(context, true);
                break;
            case "feedback-form":
                ConstantsHelper.setPrefsFeedbackformEnabled(context, true);
                break;
            case "documents":
                ConstantsHelper.setPrefsDocumentEnabled(context, true);
                break;
            case "my-agenda":
                ConstantsHelper.setPrefsMyAgendaEnabled(context, true);
                break;
            case "networking":
                ConstantsHelper.setPrefsNetworkingEnabled(context, true);
                break;
            case "ticket":
                ConstantsHelper.setPrefsTicketEnabled(context, true);
                break;
            case "news-feed":
                ConstantsHelper.setPrefsNewsfeedEnabled(context, true);
                break;
            case "social-feed":
                ConstantsHelper.setPrefsSocialFeedEnabled(context, true);
                break;
            case "leaderboard":
                ConstantsHelper.setPrefsLeaderboardEnabled(context, true);
                break;
            case "poll":
                ConstantsHelper.setPrefsPollEnabled(context, true);
                break;
            // "partners" sets the same sponsors preference as "sponsors", so either key turns on
            // that one flag.
            case "partners":
                ConstantsHelper.setPrefsSponsorsEnabled(context, true);
                break;
            case "camera-filters":
                ConstantsHelper.setPrefsCameraEnabled(context, true);
                break;
        }
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public void setFeatureKey(String featureKey) {
        this.featureKey = featureKey;
    }

    @PropertyName("name")
    public String getFeatureTitle() {
        return featureTitle;
    }

    @PropertyName("name")
    public void setFeatureTitle(String featureTitle) {
        this.featureTitle = featureTitle;
    }

    @PropertyName("icon")
    public String getFeatureIconName() {
        return featureIconName;
    }

    @PropertyName("icon")
    public void setFeatureIconName(String featureIconName) {
        this.featureIconName = featureIconName;
    }

    /**
     * Stored as is_tab. The Boolean is null when the property is absent, so unboxing it without a
     * check throws NullPointerException.
     */
    @PropertyName("is_tab")
    public Boolean getTab() {
        return isTab;
    }

    @PropertyName("is_tab")
    public void setTab(Boolean tab) {
        isTab = tab;
    }

    /**
     * Kept as a boxed Long, so a feature stored without an order reads back as null rather than 0.
     */
    @PropertyName("order")
    public Long getOrder() {
        return order;
    }

    @PropertyName("order")
    public void setOrder(Long order) {
        this.order = order;
    }
}
