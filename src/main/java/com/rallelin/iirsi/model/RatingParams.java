package com.rallelin.iirsi.model;

/**
 * Class to hold a parameter of a Rating/POLL.
 */
public class RatingParams
{
    /**
     * No constructor sets these fields. They start null or 0, so each must be set before use.
     */
    String paramName;
    String paramValue;
    int paramCount;

    public String getParamName()
    {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public void setParamCount(int paramCount) {
        this.paramCount = paramCount;
    }

}
