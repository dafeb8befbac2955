package com.rallelin.iirsi.model;

/**
 * Class to hold the details of a Rating/POLL.
 */
public class RatingData
{
    /**
     * All fields start null or 0 and are filled only through setters. ratingDate is kept as a
     * string, so no date parsing or validation happens here, and stars is not range-checked.
     */
    String ratingName;
    String ratingComment;
    String ratingDate;
    String ratingSource;
    int stars;

    public String getRatingName() {
        return ratingName;
    }

    public void setRatingName(String ratingName) {
        this.ratingName = ratingName;
    }

    public String getRatingComment() {
        return ratingComment;
    }

    public void setRatingComment(String ratingComment) {
        this.ratingComment = ratingComment;
    }

    public String getRatingDate() {
        return ratingDate;
    }

    public void setRatingDate(String ratingDate) {
        this.ratingDate = ratingDate;
    }

    public String getRatingSource() {
        return ratingSource;
    }

    public void setRatingSource(String ratingSource) {
        this.ratingSource = ratingSource;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }
}
