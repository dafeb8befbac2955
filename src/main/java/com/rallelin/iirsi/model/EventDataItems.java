/*
 * Plain data holder for one event item, built by an empty constructor or by two that set only
 * itemId, itemTitle and optionally itemLevel. Every other field is filled through setters. Dates
 * and times are kept as long millisecond values, and the cancelled and attending flags as ints
 * rather than booleans. Some fields can be written but not read back through this class:
 * sessionTitle, description, tags, rank and the new start and end times. itemTitle and itemLevel
 * can only be set through a constructor.
 */
package com.rallelin.iirsi.model;

public class EventDataItems
{
    /**
     * itemId is set by the constructors and can be changed later with setItemId.
     */
    private int				itemId;
	private String			itemTitle;
	private int				itemLevel;
    private String			sessionTitle;
    private String			eventId;
    private String			title;
    /**
     * The event's date, start time and end time in milliseconds, from the events table's date,
     * startTime and endTime columns.
     */
    private long			dateMillis;
    private long			startMillis;
    private long			endMillis;
    private String			description;
    private String			address;
    private String			thumbUrl;
    public int getItemId()
    {
        return itemId;
    }

    public String getItemTitle()
    {
        return itemTitle;
    }

    /**
     * convenor, tags, moderator, active, hall, coConvenor, chairman and coChairman are
     * package-private, so code in this package can read and write them directly as well as through
     * the accessors.
     */
    String convenor;
    String tags;
    String moderator;
    /**
     * Stays false until setActive is called.
     */
    boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    
    String hall;
    String coConvenor;

    public String getHall() {
        return hall;
    }

    public void setHall(String hall) {
        this.hall = hall;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public int getItemLevel()
    {
        return itemLevel;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * blockCount is never set by a constructor, so it stays 0 until setBlockCount is called.
     */
    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Declared after the methods that use it; Java allows this, because field references inside
     * method bodies are not bound to the declaration order.
     */
    private int				blockCount;
    private int				rank;

    /**
     * Leaves every String null and every number 0; callers fill the item through setters.
     */
    public EventDataItems()
    {
    }

    public EventDataItems(int itemId, String itemTitle, int itemLevel)
    {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.itemLevel = itemLevel;
    }
    
    /**
     * Leaves itemLevel at 0, so getItemLevel reports 0 for items built this way.
     */
    public EventDataItems(int itemId, String itemTitle)
    {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
    }

    String chairman;

    public String getChairman() {
        return chairman;
    }

    public void setChairman(String chairman) {
        this.chairman = chairman;
    }

    public String getCoChairman() {
        return coChairman;
    }

    public void setCoChairman(String coChairman) {
        this.coChairman = coChairman;
    }

    public String getConvenor() {
        return convenor;
    }

    public void setConvenor(String convenor) {
        this.convenor = convenor;
    }

    public String getCoConvenor() {
        return coConvenor;
    }

    public void setCoConvenor(String coConvenor) {
        this.coConvenor = coConvenor;
    }

    public String getModerator() {
        return moderator;
    }

    public void setModerator(String moderator) {
        this.moderator = moderator;
    }

    String coChairman;



    public void setSessionTitle(String sessionTitle) {
        this.sessionTitle = sessionTitle;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * newStartMillis and newEndMillis hold the newStartTime and newEndTime columns. They are
     * independent fields; setting one never changes the others.
     */
    public void setNewStartMillis(long newStartMillis) {
        this.newStartMillis = newStartMillis;
    }

    public void setNewEndMillis(long newEndMillis) {
        this.newEndMillis = newEndMillis;
    }

    /**
     * isCancelled and isAttending hold the column values of the same names, stored as given: 0
     * marks a cancelled event and an attended one.
     */
    public void setIsCancelled(int isCancelled) {
        this.isCancelled = isCancelled;
    }

    public void setIsAttending(int isAttending) {
        this.isAttending = isAttending;
    }

    /**
     * Neither field has a getter, so values written with setNewStartMillis and setNewEndMillis
     * cannot be read back through this class.
     */
    private long			newStartMillis;
    private long			newEndMillis;
    private int				isCancelled;
    private int				isAttending;

    public String getEventId()
    {
        return eventId;
    }

    public String getTitle()
    {
        return title;
    }

    public long getDateMillis()
    {
        return dateMillis;
    }

    public long getStartMillis()
    {
        return startMillis;
    }

    public long getEndMillis()
    {
        return endMillis;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getAddress()
    {
        return address;
    }

    public String getThumbUrl()
    {
        return thumbUrl;
    }

    public int getIsCancelled()
    {
        return isCancelled;
    }

    public int getIsAttending()
    {
        return isAttending;
    }

    /**
     * Stores the given string as is, with no check, so null or an empty string is kept.
     */
    public void setThumbUrl( String thumbUrl )
    {
        this.thumbUrl = thumbUrl;
    }

}
