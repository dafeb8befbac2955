/*
 * Holds one answer choice: its text, display order, tag, note and code, plus result counts (score,
 * votes, rank, respondents) and the UI state position and selected. The constructor sets every
 * field except respondents and selected, which start at 0 and false. The descriptive fields have
 * only getters, while the counts and UI state have setters; rank has neither a getter nor a setter
 * here.
 */
package com.rallelin.iirsi.model;

public class AnswerData
{
    String answerText;
    int answerOrder;
    String answerTag;
    String answerNote;
    String answerCode;
    int score;
    int votes;
    int rank;
    int position;
    boolean selected;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    int respondents;

    public int getRespondents() {
        return respondents;
    }

    public void setRespondents(int respondents) {
        this.respondents = respondents;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * The parameters list answerNote before answerTag, the reverse of the field order. Swapping
     * those two String arguments compiles without error and stores each value in the other field.
     */
    public AnswerData( String answerText, int answerOrder, String answerNote, String answerTag, final String answerCode, int score, int votes, int rank, int position )
    {
        this.answerText = answerText;
        this.answerNote = answerNote;
        this.answerOrder = answerOrder;
        this.answerTag = answerTag;
        this.answerCode = answerCode;
        this.score = score;
        this.votes = votes;
        this.rank = rank;
        this.position = position;
    }
    
    public int getScore() {
        return score;
    }

    public String getAnswerCode() {
        return answerCode;
    }

    public String getAnswerText()
    {
        return answerText;
    }
    
    public String getAnswerTag() {
        return answerTag;
    }

    public int getAnswerOrder()
    {
        return answerOrder;
    }
    
    public String getAnswerNote()
    {
        return answerNote;
    }

}
