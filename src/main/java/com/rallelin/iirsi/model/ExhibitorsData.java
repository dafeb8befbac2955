package com.rallelin.iirsi.model;

/**
 * One exhibitor. Items built from the server response use the full constructor; items read back
 * from the exhibitors table use the empty one and the setters, where the exhibitorContact column
 * (which holds the exhibitor id) fills both productId and id, and exhibitorUrl fills website.
 * header and hidden have no setters and stay false.
 */
public class ExhibitorsData
{
    String productId;
    String name;
    String description;
    String images;
    String id;
    String website;
    String keyword;
    int sequence;
    boolean header;
    boolean hidden;

    public ExhibitorsData()
    {
    }

    public ExhibitorsData(String productId, String name, String description, String images, String id,
                          String website, String keyword, int sequence)
    {
        this.productId = productId;
        this.name = name;
        this.description = description;
        this.images = images;
        this.id = id;
        this.website = website;
        this.keyword = keyword;
        this.sequence = sequence;
    }

    public String getProductId()
    {
        return productId;
    }

    public void setContactNumber(String contactNumber)
    {
        this.productId = contactNumber;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * A JSON array of image paths as text, or "" when there are none.
     */
    public String getImages()
    {
        return images;
    }

    public void setImages(String images)
    {
        this.images = images;
    }

    public String getId()
    {
        return id;
    }

    public void setContact(String contact)
    {
        this.id = contact;
    }

    public String getWebsite()
    {
        return website;
    }

    public void setUrl(String url)
    {
        this.website = url;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public int getSequence()
    {
        return sequence;
    }

    public boolean isHeader()
    {
        return header;
    }

    public boolean isHidden()
    {
        return hidden;
    }
}
