package com.rallelin.iirsi.model;

/**
 * One quiz/poll category as listed on screen. json is the category_data text, questionCount the
 * number of questions shown for it, and isAttended, answerSubmit and totalTime the progress
 * columns of the category table. status is set only by the answered list: 0 right, 1 wrong,
 * 2 passed, 3 nothing submitted.
 */
public class QuetionAnswerData
{
    String categoryId;
    String json;
    int questionCount;
    int isAttended;
    int answerSubmit;
    int totalTime;
    int status;

    public QuetionAnswerData(String categoryId, String json, int questionCount, int isAttended,
                             int answerSubmit, int totalTime)
    {
        this.categoryId = categoryId;
        this.json = json;
        this.questionCount = questionCount;
        this.isAttended = isAttended;
        this.answerSubmit = answerSubmit;
        this.totalTime = totalTime;
    }

    public QuetionAnswerData(String categoryId, String json, int questionCount, int isAttended,
                             int answerSubmit, int totalTime, int status)
    {
        this(categoryId, json, questionCount, isAttended, answerSubmit, totalTime);
        this.status = status;
    }

    public String getCategoryId()
    {
        return categoryId;
    }

    public String getJsonData()
    {
        return json;
    }

    public int getIsAttended()
    {
        return isAttended;
    }

    public int getStatus()
    {
        return status;
    }
}
