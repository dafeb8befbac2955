package com.rallelin.iirsi.model;

/**
 * Mutable bean for one schedule entry. Each constructor leaves the fields it does not set at Java
 * defaults: null for strings, 0 for numbers and false for active.
 */
public class EventDataItems
{
    private int				itemId;
	private String			itemTitle;
	private int				itemLevel;
    private String			sessionTitle;
    private String			speakerName;
    private String			speakerRole;
    /**
     * Times are held twice: as milliseconds here and as the startTime and endTime strings below.
     * No setter converts one form into the other, so callers must keep each pair in step.
     */
    private long			startMillis;
    private long			endMillis;
    private long			updatedMillis;
    private String			notes;
    private String			imageUrl;
    private String			thumbUrl;
    public int getItemId()
    {
        return itemId;
    }

    public String getItemTitle()
    {
        return itemTitle;
    }

    String location;
    String summary;
    String track;
    boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    
    String description;
    String room;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getItemLevel()
    {
        return itemLevel;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * sortOrder is never set by a constructor, so it stays 0 until setSortOrder is called.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    private int				sortOrder;
    private int				rank;

    /**
     * Empty constructor for filling the item entirely through setters.
     */
    public EventDataItems()
    {
    }

    /**
     * itemLevel is set only by this constructor; no setter exists, so it cannot change afterwards.
     */
    public EventDataItems(int itemId, String itemTitle, int itemLevel)
    {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.itemLevel = itemLevel;
    }
    
    /**
     * Leaves itemLevel at 0.
     */
    public EventDataItems(int itemId, String itemTitle)
    {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
    }

    String startTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    String endTime;



    public void setSessionTitle(String sessionTitle) {
        this.sessionTitle = sessionTitle;
    }

    public void setSpeakerName(String speakerName) {
        this.speakerName = speakerName;
    }

    public void setSpeakerRole(String speakerRole) {
        this.speakerRole = speakerRole;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setUpdatedMillis(long updatedMillis) {
        this.updatedMillis = updatedMillis;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * createdMillis, modifiedMillis and updatedMillis are independent fields; setting one never
     * changes the others.
     */
    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public void setModifiedMillis(long modifiedMillis) {
        this.modifiedMillis = modifiedMillis;
    }

    /**
     * capacity and seats are stored as given. Nothing here checks that seats is non-negative or
     * within capacity.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    private long			createdMillis;
    private long			modifiedMillis;
    private int				capacity;
    private int				seats;

    public String getSpeakerName()
    {
        return speakerName;
    }

    public String getSpeakerRole()
    {
        return speakerRole;
    }

    public long getStartMillis()
    {
        return startMillis;
    }

    public long getEndMillis()
    {
        return endMillis;
    }

    public long getUpdatedMillis()
    {
        return updatedMillis;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getThumbUrl()
    {
        return thumbUrl;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public int getSeats()
    {
        return seats;
    }

    public void setThumbUrl( String thumbUrl )
    {
        this.thumbUrl = thumbUrl;
    }

}
