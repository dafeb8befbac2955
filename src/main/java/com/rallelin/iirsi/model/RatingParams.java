/*
 * Holds one rating parameter as an id, a name and an int type. All three start null or 0 and are
 * filled only through setters, and paramType has no getter here.
 */
package com.rallelin.iirsi.model;

/**
 * Class to hold a parameter of a Rating/POLL.
 */
public class RatingParams
{
    String paramId;
    String paramName;
    int paramType;

    public String getParamId()
    {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamType(int paramType) {
        this.paramType = paramType;
    }

}
