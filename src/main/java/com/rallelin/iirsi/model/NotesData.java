package com.rallelin.iirsi.model;

/**
 * One row of the notes table: the event it belongs to, the event's name and the note text.
 * synced is true while the change still waits to be uploaded (isNoteSynced 1).
 */
public class NotesData
{
    String eventId;
    String eventName;
    String note;
    boolean synced;

    public NotesData(String eventId, String eventName, String note, boolean synced)
    {
        this.eventId = eventId;
        this.eventName = eventName;
        this.note = note;
        this.synced = synced;
    }

    public String getEventId()
    {
        return eventId;
    }

    public String getEventName()
    {
        return eventName;
    }

    public String getNote()
    {
        return note;
    }
}
