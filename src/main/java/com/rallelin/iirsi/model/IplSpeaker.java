package com.rallelin.iirsi.model;

/**
 * Bean class corresponding to the Speaker item
 */
public class IplSpeaker
{
	String	groupId;
	String	name;
	String	speakerId;
	String	speakerData;

	
	/**
	 * 
	 * @return id of the speaker's group
	 */
	public String getGroupId( )
	{
		return groupId;
	}

	
	/**
	 * 
	 * @param groupId id of the speaker's group
	 */
	public void setGroupId( String groupId )
	{
		this.groupId = groupId;
	}

	/**
	 * @return name of the speaker
	 */
	public String getName( )
	{
		return name;
	}

	
	/**
	 * @param name speaker's name
	 */
	public void setName( String name )
	{
		this.name = name;
	}

	
	/**
	 * @return id of the speaker
	 */
	public String getSpeakerId( )
	{
		return speakerId;
	}

	
	/**
	 * @param speakerId id of the speaker
	 */
	public void setSpeakerId( String speakerId )
	{
		this.speakerId = speakerId;
	}

	
	/**
	 * @return speaker's details as JSON text
	 */
	public String getSpeakerData( )
	{
		return speakerData;
	}

	
	/**
	 * @param speakerData speaker's details as JSON text
	 */
	public void setSpeakerData( String speakerData )
	{
		this.speakerData = speakerData;
	}
}
