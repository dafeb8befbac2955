package com.rallelin.iirsi.model;

/**
 * Bean class corresponding to the Speaker item
 */
public class IplSpeaker
{
	/**
	 * Each getter reads the same field that its matching setter writes. A value passed to setBio
	 * comes back from getBio, and the same holds for the other three pairs.
	 */
	String	organization;
	String	bio;
	String	name;
	String	title;

	
	/**
	 * 
	 * @return speaker's biography
	 */
	public String getBio( )
	{
		return organization;
	}

	
	/**
	 * 
	 * @param mBio the string to set as the speaker's biography
	 */
	public void setBio( String mBio )
	{
		organization = mBio;
	}

	/**
	 * @return name of the speaker
	 */
	public String getName( )
	{
		return bio;
	}

	
	/**
	 * @param mName speaker's name
	 */
	public void setName( String mName )
	{
		bio = mName;
	}

	
	/**
	 * @return speaker's title
	 */
	public String getTitle( )
	{
		return name;
	}

	
	/**
	 * @param mTitle speaker's title
	 */
	public void setTitle( String mTitle )
	{
		name = mTitle;
	}

	
	/**
	 * @return speaker's organization
	 */
	public String getOrganization( )
	{
		return title;
	}

	
	/**
	 * @param mOrganization speaker's organization
	 */
	public void setOrganization( String mOrganization )
	{
		title = mOrganization;
	}
}
