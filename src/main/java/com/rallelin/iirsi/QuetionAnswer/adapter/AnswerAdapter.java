/*
 * Shows one question per row with up to eight radio-button options, and writes the user's pick
 * back into the same AnswerData list. bindItem rebuilds each row from its model item: option
 * labels come from the answerNote JSON, the checked option from votes, and the lock state from
 * position and votes. When activity.finished is set, bindItem also locks the row and shows a
 * marker on the option named by answerOrder. RecyclerViewHolder.onClick stores a choice in the
 * model item (respondents, selected, score, position, votes), so a later bind of a recycled view
 * shows the same choice. The graph image appears only when showGraphButton is set and answerOrder
 * is 0, and it opens ViewGraph when the network is connected.
 */
package com.rallelin.iirsi.QuetionAnswer.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.iirsi.QuetionAnswer.ViewGraph;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.AnswerData;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    CommonTables commonTables;
    /**
     * Read for its finished flag on every bind, and used as the Context for the graph intent, the
     * network check and the no-internet dialog.
     */
    QuestionAnswerActivity activity;
    ArrayList<AnswerData> answerList;
    /**
     * Fixed at construction; with it false, no row ever shows the graph icon.
     */
    private boolean showGraphButton;
    ArrayList<RadioButton> radioButtons;
    /**
     * Read at the start of each bind, but the enable state it sets is overwritten later in
     * bindItem by setAnswersEnabled and, once the activity is finished, by showAnswerImage.
     */
    private boolean answersEnabled = true; // initially true

    /**
     * The list is kept by reference, so the changes onClick makes land in the caller's list. A
     * SQLException from opening CommonTables is only printed, and construction still completes.
     */
    public AnswerAdapter(ArrayList<AnswerData> list, QuestionAnswerActivity activity, boolean showGraphButton){
        this.answerList=list ;
        this.activity=activity;
        this.showGraphButton = showGraphButton;
        this.commonTables = new CommonTables(activity);
        try {
            this.commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        radioButtons = new ArrayList<>();
    }

    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates question_ans_roew with attachToRoot false, because RecyclerView attaches the
        // row view itself.
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_ans_roew,parent,false);
        return new RecyclerViewHolder(view);
    }

    /**
     * The steps run in a fixed order and later ones win: enable state from answersEnabled, then
     * the position/votes rule, then the full lock of showAnswerImage when the activity is
     * finished. Reordering them changes which rule decides whether a row can be answered.
     */
    public void bindItem(final RecyclerViewHolder holder, int position) {

        if(answerList.size()>0) {
            // Clears all eight buttons before checking the one that votes names, so a recycled
            // view does not keep a check from another row; votes of 0, or above 8, leaves none
            // checked.
            checkAnswer(holder, answerList.get(position).getVotes());

            if(answersEnabled){
                holder.radioGroup.setEnabled(true);
                holder.answerButton1.setEnabled(true);
                holder.answerButton2.setEnabled(true);
                holder.answerButton3.setEnabled(true);
                holder.answerButton4.setEnabled(true);
                holder.answerButton5.setEnabled(true);
                holder.answerButton6.setEnabled(true);
                holder.answerButton7.setEnabled(true);
                holder.answerButton8.setEnabled(true);
            }
            else {
                holder.radioGroup.setEnabled(false);
                holder.answerButton1.setEnabled(false);
                holder.answerButton2.setEnabled(false);
                holder.answerButton3.setEnabled(false);
                holder.answerButton4.setEnabled(false);
                holder.answerButton5.setEnabled(false);
                holder.answerButton6.setEnabled(false);
                holder.answerButton7.setEnabled(false);
                holder.answerButton8.setEnabled(false);
            }
            // The row number is 1-based, so position 0 shows 1.
            holder.questionNo.setText(String.valueOf(position + 1));
            holder.questionText.setText(answerList.get(position).getAnswerTag());

            // Only rows already answered set the selected flags. respondents holds the option
            // number saved by saveAnswer, so respondents 3 selects button 3 and clears the other
            // seven. Rows not yet answered leave these flags as the view last had them.
            if (answerList.get(position).isSelected()) {
                if (answerList.get(position).getRespondents() == 1)
                    holder.answerButton1.setSelected(true);
                else
                    holder.answerButton1.setSelected(false);
                if (answerList.get(position).getRespondents() == 2)
                    holder.answerButton2.setSelected(true);
                else
                    holder.answerButton2.setSelected(false);
                if (answerList.get(position).getRespondents() == 3)
                    holder.answerButton3.setSelected(true);
                else
                    holder.answerButton3.setSelected(false);
                if (answerList.get(position).getRespondents() == 4)
                    holder.answerButton4.setSelected(true);
                else
                    holder.answerButton4.setSelected(false);
                if (answerList.get(position).getRespondents() == 5)
                    holder.answerButton5.setSelected(true);
                else
                    holder.answerButton5.setSelected(false);
                if (answerList.get(position).getRespondents() == 6)
                    holder.answerButton6.setSelected(true);
                else
                    holder.answerButton6.setSelected(false);
                if (answerList.get(position).getRespondents() == 7)
                    holder.answerButton7.setSelected(true);
                else
                    holder.answerButton7.setSelected(false);
                if (answerList.get(position).getRespondents() == 8)
                    holder.answerButton8.setSelected(true);
                else
                    holder.answerButton8.setSelected(false);
            }
            JSONObject jsonObject;
            try {
                // answerNote is a JSON object whose keys "1" to "8" hold the option labels. If it
                // does not parse, the catch only prints the error, and the buttons keep the
                // visibility and text from the view's previous binding.
                jsonObject = new JSONObject(answerList.get(position).getAnswerNote());
                String value1, value2, value3, value4, value5, value6, value7, value8;
                // A key that is absent, JSON null or an empty string gives no label. For example,
                // {"1":"Yes","2":"No"} shows buttons 1 and 2 and hides buttons 3 to 8.
                value1 = jsonObject.has("1") ? jsonObject.isNull("1") ? "" : jsonObject.getString("1") : "";
                value2 = jsonObject.has("2") ? jsonObject.isNull("2") ? "" : jsonObject.getString("2") : "";
                value3 = jsonObject.has("3") ? jsonObject.isNull("3") ? "" : jsonObject.getString("3") : "";
                value4 = jsonObject.has("4") ? jsonObject.isNull("4") ? "" : jsonObject.getString("4") : "";
                value5 = jsonObject.has("5") ? jsonObject.isNull("5") ? "" : jsonObject.getString("5") : "";
                value6 = jsonObject.has("6") ? jsonObject.isNull("6") ? "" : jsonObject.getString("6") : "";
                value7 = jsonObject.has("7") ? jsonObject.isNull("7") ? "" : jsonObject.getString("7") : "";
                value8 = jsonObject.has("8") ? jsonObject.isNull("8") ? "" : jsonObject.getString("8") : "";
                // GONE rather than INVISIBLE, so hidden options take no space in the row.
                if (!value1.equals("")) {
                    holder.answerButton1.setVisibility(View.VISIBLE);
                    holder.answerButton1.setText(value1);
                } else
                    holder.answerButton1.setVisibility(View.GONE);

                if (!value2.equals("")) {
                    holder.answerButton2.setVisibility(View.VISIBLE);
                    holder.answerButton2.setText(value2);
                } else
                    holder.answerButton2.setVisibility(View.GONE);

                if (!value3.equals("")) {
                    holder.answerButton3.setVisibility(View.VISIBLE);
                    holder.answerButton3.setText(value3);
                } else
                    holder.answerButton3.setVisibility(View.GONE);

                if (!value4.equals("")) {
                    holder.answerButton4.setVisibility(View.VISIBLE);
                    holder.answerButton4.setText(value4);
                } else
                    holder.answerButton4.setVisibility(View.GONE);

                if (!value5.equals("")) {
                    holder.answerButton5.setVisibility(View.VISIBLE);
                    holder.answerButton5.setText(value5);
                } else
                    holder.answerButton5.setVisibility(View.GONE);

                if (!value6.equals("")) {
                    holder.answerButton6.setVisibility(View.VISIBLE);
                    holder.answerButton6.setText(value6);
                } else
                    holder.answerButton6.setVisibility(View.GONE);

                if (!value7.equals("")) {
                    holder.answerButton7.setVisibility(View.VISIBLE);
                    holder.answerButton7.setText(value7);
                } else
                    holder.answerButton7.setVisibility(View.GONE);

                if (!value8.equals("")) {
                    holder.answerButton8.setVisibility(View.VISIBLE);
                    holder.answerButton8.setText(value8);
                } else
                    holder.answerButton8.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A row with position 1 and votes greater than 0 is locked; for example, position 1
            // with votes 2 disables the group and all eight buttons. saveAnswer sets position to 0
            // on every pick, so a row answered on this screen stays enabled when it is bound
            // again.
            if (answerList.get(position).getPosition() == 1&&answerList.get(position).getVotes()>0) {
                setAnswersEnabled(holder, false);
            } else {
                setAnswersEnabled(holder, true);
            }
            // Runs after the enable step above, so a finished activity locks every row whatever
            // its votes.
            if(activity.finished) {
                showAnswerImage(holder, position);
            }

            // The else branch hides the icon, so a recycled view does not keep a graph icon from
            // another row.
            if (showGraphButton && answerList.get(position).getAnswerOrder() == 0) {
                holder.graphImage.setVisibility(View.VISIBLE);
            } else
                holder.graphImage.setVisibility(View.GONE);

        }
    }

    /**
     * Locks the row and shows the marker image next to the option numbered by answerOrder. For an
     * answerOrder outside 1..8, such as 0, all markers are hidden.
     */
    private void showAnswerImage(RecyclerViewHolder holder, int position) {
        holder.radioGroup.setEnabled(false);
        holder.answerButton1.setEnabled(false);
        holder.answerButton2.setEnabled(false);
        holder.answerButton3.setEnabled(false);
        holder.answerButton4.setEnabled(false);
        holder.answerButton5.setEnabled(false);
        holder.answerButton6.setEnabled(false);
        holder.answerButton7.setEnabled(false);
        holder.answerButton8.setEnabled(false);
        Log.d("quetionAnswerList","quetionAnswerList"+answerList.get(position).getAnswerOrder());

        // Each case hides all markers first, so at most one stays visible.
        switch (answerList.get(position).getAnswerOrder()){
            case 1:
                hideAnswerImages(holder);
                holder.answerImage1.setVisibility(View.VISIBLE);

                break;
            case 2:
                hideAnswerImages(holder);
                holder.answerImage2.setVisibility(View.VISIBLE);
                break;
            case 3:
                hideAnswerImages(holder);
                holder.answerImage3.setVisibility(View.VISIBLE);
                break;
            case 4:
                hideAnswerImages(holder);
                holder.answerImage4.setVisibility(View.VISIBLE);
                break;
            case 5:
                hideAnswerImages(holder);
                holder.answerImage5.setVisibility(View.VISIBLE);
                break;

            case 6:
                hideAnswerImages(holder);
                holder.answerImage6.setVisibility(View.VISIBLE);
                break;
            case 7:
                hideAnswerImages(holder);
                holder.answerImage7.setVisibility(View.VISIBLE);
                break;
            case 8:
                hideAnswerImages(holder);
                holder.answerImage8.setVisibility(View.VISIBLE);
                break;
            default:
                hideAnswerImages(holder);
                break;

        }

    }

    /**
     * Applies one flag to the group and to each of the eight buttons. setEnabled on a ViewGroup
     * does not pass down to its children, so every button is set as well.
     */
    private void setAnswersEnabled(RecyclerViewHolder holder, boolean enabled) {

        holder.radioGroup.setEnabled(enabled);
        holder.answerButton1.setEnabled(enabled);
        holder.answerButton2.setEnabled(enabled);
        holder.answerButton3.setEnabled(enabled);
        holder.answerButton4.setEnabled(enabled);
        holder.answerButton5.setEnabled(enabled);
        holder.answerButton6.setEnabled(enabled);
        holder.answerButton7.setEnabled(enabled);
        holder.answerButton8.setEnabled(enabled);

    }

    /**
     * Hides all eight markers; showAnswerImage calls this before revealing one.
     */
    private void hideAnswerImages(RecyclerViewHolder holder) {
        holder.answerImage1.setVisibility(View.GONE);
        holder.answerImage2.setVisibility(View.GONE);
        holder.answerImage3.setVisibility(View.GONE);
        holder.answerImage4.setVisibility(View.GONE);
        holder.answerImage5.setVisibility(View.GONE);
        holder.answerImage6.setVisibility(View.GONE);
        holder.answerImage7.setVisibility(View.GONE);
        holder.answerImage8.setVisibility(View.GONE);
    }


    /**
     * votes is the option number (1 to 8) that onClick stores; any other value leaves every button
     * unchecked after the reset.
     */
    private void checkAnswer(RecyclerViewHolder holder, int votes) {
        holder.answerButton1.setChecked(false);
        holder.answerButton2.setChecked(false);
        holder.answerButton3.setChecked(false);
        holder.answerButton4.setChecked(false);
        holder.answerButton5.setChecked(false);
        holder.answerButton6.setChecked(false);
        holder.answerButton7.setChecked(false);
        holder.answerButton8.setChecked(false);
        switch (votes) {
            case 1:
                holder.answerButton1.setChecked(true);
                break;
            case 2:
                holder.answerButton2.setChecked(true);
                break;
            case 3:
                holder.answerButton3.setChecked(true);
                break;
            case 4:
                holder.answerButton4.setChecked(true);
                break;
            case 5:
                holder.answerButton5.setChecked(true);
                break;
            case 6:
                holder.answerButton6.setChecked(true);
                break;
            case 7:
                holder.answerButton7.setChecked(true);
                break;
            case 8:
                holder.answerButton8.setChecked(true);
                break;
            default:break;
        }
    }

    @Override
    public int getItemCount() {
        // The count is the shared list's current size, so the caller must notify the adapter after
        // it changes that list.
        return answerList.size();
    }

    /**
     * Holds the views of one row and is the click listener for its eight options and its graph
     * icon. Every handler finds its model item through getLayoutPosition, so it acts on the row as
     * it is currently laid out.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView questionNo;
        TextView questionText;
        RadioButton answerButton1;
        RadioButton answerButton2;
        RadioButton answerButton3;
        RadioButton answerButton4;
        RadioButton answerButton5;
        RadioButton answerButton6;
        RadioButton answerButton7;
        RadioButton answerButton8;
        private RadioGroup radioGroup;
        private ImageView answerImage1,answerImage2,answerImage3,answerImage4,answerImage5,answerImage6,answerImage7,
                answerImage8,graphImage;
        /**
         * Each id must exist in question_ans_roew; a missing button or graph id leaves that field
         * null, and the listener registration below then throws.
         */
        public RecyclerViewHolder(View itemView) {
            super(itemView);
            questionNo = (TextView) itemView.findViewById(R.id.txtQuestionNo);
            questionText = (TextView) itemView.findViewById(R.id.txtQuestion);
            answerButton1 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns1);
            answerButton2 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns2);
            answerButton3 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns3);
            answerButton4 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns4);
            answerButton5 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns5);
            answerButton6 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns6);
            answerButton7 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns7);
            answerButton8 = (RadioButton) itemView.findViewById(R.id.radiobuttonAns8);
            radioGroup = (RadioGroup) itemView.findViewById(R.id.radioButtonGroup);
            answerImage1= (ImageView) itemView.findViewById(R.id.imgAns1);
            answerImage2= (ImageView) itemView.findViewById(R.id.imgAns2);
            answerImage3= (ImageView) itemView.findViewById(R.id.imgAns3);
            answerImage4= (ImageView) itemView.findViewById(R.id.imgAns4);
            answerImage5= (ImageView) itemView.findViewById(R.id.imgAns5);
            answerImage6= (ImageView) itemView.findViewById(R.id.imgAns6);
            answerImage7= (ImageView) itemView.findViewById(R.id.imgAns7);
            answerImage8= (ImageView) itemView.findViewById(R.id.imgAns8);
            graphImage= (ImageView) itemView.findViewById(R.id.imgGraph);

            answerButton1.setOnClickListener(this);
            answerButton2.setOnClickListener(this);
            answerButton3.setOnClickListener(this);
            answerButton4.setOnClickListener(this);
            answerButton5.setOnClickListener(this);
            answerButton6.setOnClickListener(this);
            answerButton7.setOnClickListener(this);
            answerButton8.setOnClickListener(this);
            graphImage.setOnClickListener(this);
        }


        /**
         * Records the pick on the row's model item: respondents gets the option number, selected
         * becomes true, and score is 1 only when the pick equals answerOrder. For example,
         * answerOrder 3 with pick 3 gives score 1, and pick 5 gives 0.
         */
        private void saveAnswer(int voteValue, int position) {
            answerList.get(getLayoutPosition()).setRespondents(voteValue);
            answerList.get(getLayoutPosition()).setSelected(true);
            // score is 1 when the chosen option matches the expected answer order
            if(answerList.get(getLayoutPosition()).getAnswerOrder()==voteValue){
                answerList.get(getLayoutPosition()).setScore(1);
            }else{
                answerList.get(getLayoutPosition()).setScore(0);
            }
            // Setting position to 0 takes the row out of bindItem's lock rule, which needs
            // position 1 and votes above 0.
            answerList.get(getLayoutPosition()).setPosition(0);
        }

        @Override
        public void onClick(View view) {
            // Each option case clears all eight buttons, checks the clicked one, saves the pick,
            // then stores the same option number in votes. checkAnswer reads votes back on the
            // next bind, and respondents feeds the selected-state block in bindItem.
            switch (view.getId()) {
                case R.id.radiobuttonAns1:
                    uncheckAll();
                    answerButton1.setChecked(true);
                    saveAnswer(1, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(1);
                    break;
                case R.id.radiobuttonAns2:
                    uncheckAll();
                    answerButton2.setChecked(true);
                    saveAnswer(2, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(2);
                    break;
                case R.id.radiobuttonAns3:
                    uncheckAll();
                    answerButton3.setChecked(true);
                    saveAnswer(3, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(3);
                    break;
                case R.id.radiobuttonAns4:
                    uncheckAll();
                    answerButton4.setChecked(true);
                    saveAnswer(4, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(4);
                    break;
                case R.id.radiobuttonAns5:
                    uncheckAll();
                    answerButton5.setChecked(true);
                    saveAnswer(5, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(5);
                    break;
                case R.id.radiobuttonAns6:
                    uncheckAll();
                    answerButton6.setChecked(true);
                    saveAnswer(6, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(6);
                    break;
                case R.id.radiobuttonAns7:
                    uncheckAll();
                    answerButton7.setChecked(true);
                    saveAnswer(7, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(7);
                    break;
                case R.id.radiobuttonAns8:
                    uncheckAll();
                    answerButton8.setChecked(true);
                    saveAnswer(8, getLayoutPosition());
                    answerList.get(getLayoutPosition()).setVotes(8);
                    break;
                case R.id.imgGraph:
                    // The network is checked at click time; without a connection a dialog is shown
                    // and no screen is opened.
                    final boolean isConnected = AppConstant.isNetworkConnected(activity);
                    if (isConnected) {
                        Intent graphIntent = new Intent(activity, ViewGraph.class);
                        // Passes answerCode under "questionId", answerText under "categotyId" and
                        // the row's layout position under "position".
                        graphIntent.putExtra("questionId", answerList.get(getLayoutPosition()).getAnswerCode());
                        graphIntent.putExtra("categotyId", answerList.get(getLayoutPosition()).getAnswerText());
                        graphIntent.putExtra("position",getLayoutPosition());
                        activity.startActivity(graphIntent);
                    } else {
                        AppConstant.showNoInternetDialog(activity);
                    }
                    break;
                default:break;
            }
        }

        /**
         * Clears every option in the row so that onClick can leave exactly one checked.
         */
        private void uncheckAll() {
            answerButton1.setChecked(false);
            answerButton2.setChecked(false);
            answerButton3.setChecked(false);
            answerButton4.setChecked(false);
            answerButton5.setChecked(false);
            answerButton6.setChecked(false);
            answerButton7.setChecked(false);
            answerButton8.setChecked(false);
        }

    }

    /**
     * The cast holds because onCreateViewHolder creates only RecyclerViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecyclerViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }
}
