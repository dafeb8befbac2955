package com.rallelin.iirsi.model;

/**
 * One rating group (a row of iplGrp) and whether it is the group selected on screen.
 */
public class IplGrp
{
    String id;
    String name;
    boolean selected;

    public IplGrp(String id, String name, boolean selected)
    {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
