package com.dorvanor.conference.pic.socialmediamodels;

/**
 * The LinkedIn v1 "people/~" profile, read with Gson:
 * {"id", "firstName", "lastName", "headline", "siteStandardProfileRequest": {"url"}}.
 */
public class LinkedInUserProfile {

    private String id;
    private String firstName;
    private String lastName;
    private String headline;
    private SiteStandardProfileRequest siteStandardProfileRequest;

    public SiteStandardProfileRequest getSiteStandardProfileRequest() {
        return siteStandardProfileRequest;
    }

    @Override
    public String toString() {
        return "LinkedInUserProfile{" +
                "id='" + id + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", headline='" + headline + '\'' +
                ", siteStandardProfileRequest=" + siteStandardProfileRequest +
                '}';
    }

    /**
     * Holds the URL of the member's public profile page.
     */
    public static class SiteStandardProfileRequest {
        private String url;

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return url;
        }
    }
}
