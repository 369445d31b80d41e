/*
 * Holds on/off switches for sixteen event features, such as polls, speakers and tickets, as
 * nullable Boolean flags. The no-argument constructor leaves every flag false. The Context
 * constructor fills each flag from a matching ConstantsHelper getter, so the object holds the
 * values those getters returned when it was built and does not follow later changes. Each flag has
 * a plain getter and setter with no checks, so callers can overwrite any flag after either
 * constructor.
 */
package com.dorvanor.conference.pic.models;

import android.content.Context;

import com.dorvanor.conference.pic.helpers.ConstantsHelper;

public class EventFeatures {

    /**
     * Every flag starts false, and the no-argument constructor keeps that default; the fields are
     * Boolean objects rather than primitives, so a setter can store null.
     */
    private Boolean isCameraEnabled = false;
    private Boolean isPollEnabled = false;
    private Boolean isDocumentsEnabled = false;
    private Boolean isFeedBackFormEnabled = false;
    private Boolean isNewsFeedEnabled = false;
    private Boolean isScheduleEnabled = false;
    private Boolean isSocialFeedEnabled = false;
    private Boolean isSpeakersEnabled = false;
    private Boolean isExhibitorsEnabled = false;
    private Boolean isFAQsEnabled = false;
    private Boolean isLeaderboardEnabled = false;
    private Boolean isMyAgendaEnabled = false;
    private Boolean isNetworkingEnabled = false;
    private Boolean isSponsorsEnabled = false;
    private Boolean isTicketEnabled = false;
    private Boolean isTradeXEnabled = false;

    /**
     * Leaves all sixteen flags at false; callers switch features on afterwards through the
     * setters.
     */
    public EventFeatures(){

    }

    /**
     * Reads each flag once from ConstantsHelper using the given Context; the calls are
     * independent, so their order does not matter, and a later change in what those getters return
     * is not reflected in this instance until a new one is built.
     */
    public EventFeatures(Context context){
        this.isFAQsEnabled = ConstantsHelper.getPrefsFAQsEnabled(context);
        this.isLeaderboardEnabled = ConstantsHelper.getPrefsLeaderboardEnabled(context);
        this.isMyAgendaEnabled = ConstantsHelper.getPrefsMyAgendaEnabled(context);
        this.isNetworkingEnabled = ConstantsHelper.getPrefsNetworkingEnabled(context);
        this.isSponsorsEnabled = ConstantsHelper.getPrefsSponsorsEnabled(context);
        this.isTicketEnabled = ConstantsHelper.getPrefsTicketEnabled(context);
        this.isTradeXEnabled = ConstantsHelper.getPrefsTradeXEnabled(context);
        this.isExhibitorsEnabled = ConstantsHelper.getPrefsExhibitorsEnabled(context);
        // Getter and field names do not always line up word for word: getPrefsDocumentEnabled
        // feeds isDocumentsEnabled and getPrefsFeedbackformEnabled feeds isFeedBackFormEnabled, so
        // match them carefully when adding a feature.
        this.isDocumentsEnabled = ConstantsHelper.getPrefsDocumentEnabled(context);
        this.isFeedBackFormEnabled = ConstantsHelper.getPrefsFeedbackformEnabled(context);
        this.isNewsFeedEnabled = ConstantsHelper.getPrefsNewsfeedEnabled(context);
        this.isScheduleEnabled = ConstantsHelper.getPrefsScheduleEnabled(context);
        this.isSocialFeedEnabled = ConstantsHelper.getPrefsSocialFeedEnabled(context);
        this.isSpeakersEnabled = ConstantsHelper.getPrefsSpeakersEnabled(context);
        this.isPollEnabled = ConstantsHelper.getPrefsPollEnabled(context);
        this.isCameraEnabled = ConstantsHelper.getPrefsCameraEnabled(context);
    }

    /**
     * Returns the stored Boolean as is; after setCameraEnabled(null) this is null, and unboxing it
     * into a boolean throws NullPointerException, which holds for every getter in this class.
     */
    public Boolean getCameraEnabled() {
        return isCameraEnabled;
    }
    /**
     * Stores the value as given with no null check; each setter below behaves the same way.
     */
    public void setCameraEnabled(Boolean isCameraEnabled) {
        this.isCameraEnabled = isCameraEnabled;
    }

    public Boolean getPollEnabled() {
        return isPollEnabled;
    }
    public void setPollEnabled(Boolean pollEnabled) {
        isPollEnabled = pollEnabled;
    }

    public Boolean getDocumentsEnabled() {
        return isDocumentsEnabled;
    }
    public void setDocumentsEnabled(Boolean documentsEnabled) {
        isDocumentsEnabled = documentsEnabled;
    }

    public Boolean getFeedBackFormEnabled() {
        return isFeedBackFormEnabled;
    }
    public void setFeedBackFormEnabled(Boolean feedBackFormEnabled) {
        isFeedBackFormEnabled = feedBackFormEnabled;
    }

    public Boolean getNewsFeedEnabled() {
        return isNewsFeedEnabled;
    }
    public void setNewsFeedEnabled(Boolean newsFeedEnabled) {
        isNewsFeedEnabled = newsFeedEnabled;
    }

    public Boolean getScheduleEnabled() {
        return isScheduleEnabled;
    }
    public void setScheduleEnabled(Boolean scheduleEnabled) {
        isScheduleEnabled = scheduleEnabled;
    }

    public Boolean getSocialFeedEnabled() {
        return isSocialFeedEnabled;
    }
    public void setSocialFeedEnabled(Boolean socialFeedEnabled) {
        isSocialFeedEnabled = socialFeedEnabled;
    }

    public Boolean getSpeakersEnabled() {
        return isSpeakersEnabled;
    }
    public void setSpeakersEnabled(Boolean speakersEnabled) {
        isSpeakersEnabled = speakersEnabled;
    }

    public Boolean getExhibitorsEnabled() {
        return isExhibitorsEnabled;
    }
    public void setExhibitorsEnabled(Boolean exhibitorsEnabled) {
        isExhibitorsEnabled = exhibitorsEnabled;
    }

    public Boolean getFAQsEnabled() {
        return isFAQsEnabled;
    }
    public void setFAQsEnabled(Boolean FAQsEnabled) {
        isFAQsEnabled = FAQsEnabled;
    }

    public Boolean getLeaderboardEnabled() {
        return isLeaderboardEnabled;
    }
    public void setLeaderboardEnabled(Boolean leaderboardEnabled) {
        isLeaderboardEnabled = leaderboardEnabled;
    }

    public Boolean getMyAgendaEnabled() {
        return isMyAgendaEnabled;
    }
    public void setMyAgendaEnabled(Boolean myAgendaEnabled) {
        isMyAgendaEnabled = myAgendaEnabled;
    }

    public Boolean getNetworkingEnabled() {
        return isNetworkingEnabled;
    }
    public void setNetworkingEnabled(Boolean networkingEnabled) {
        isNetworkingEnabled = networkingEnabled;
    }

    public Boolean getSponsorsEnabled() {
        return isSponsorsEnabled;
    }
    public void setSponsorsEnabled(Boolean sponsorsEnabled) {
        isSponsorsEnabled = sponsorsEnabled;
    }

    public Boolean getTicketEnabled() {
        return isTicketEnabled;
    }
    public void setTicketEnabled(Boolean ticketEnabled) {
        isTicketEnabled = ticketEnabled;
    }

    /**
     * Nothing in this class links flags to one another, so setting one feature never changes
     * another.
     */
    public Boolean getTradeXEnabled() {
        return isTradeXEnabled;
    }
    public void setTradeXEnabled(Boolean tradeXEnabled) {
        isTradeXEnabled = tradeXEnabled;
    }
}
