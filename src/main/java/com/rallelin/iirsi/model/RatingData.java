package com.rallelin.iirsi.model;

/**
 * Class to hold the details of a Rating/POLL.
 */
public class RatingData
{
    /**
     * All fields start null or 0 and are filled only through setters. Nothing is validated
     * here, and rating is not range-checked.
     */
    String id;
    String groupId;
    String speakerId;
    String paramId;
    int rating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSpeakerId() {
        return speakerId;
    }

    public void setSpeakerId(String speakerId) {
        this.speakerId = speakerId;
    }

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
