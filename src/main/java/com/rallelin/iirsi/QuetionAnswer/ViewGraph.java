/*
 * Full-screen activity that charts poll results as bars, one question at a time, for the category
 * given in the "categotyId" extra. onCreate reads the question ids and texts for that category
 * from the local database, then starts GetGraphDetails to fetch the result JSON in the background.
 * When the response has status 200 and a true "flag", each "data" entry is stored in resultJsons,
 * and showGraph draws the entry at currentIndex. showGraph reads questionTexts and resultJsons at
 * the same index. The prev and next buttons move currentIndex between 0 and lastIndex and redraw.
 * A null response, another status code or a false flag shows a toast and closes the activity.
 */
package com.rallelin.iirsi.QuetionAnswer;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.db.CommonTables;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewGraph extends AppCompatActivity implements View.OnClickListener {
    /**
     * These arrays are rebuilt by showGraph from the selected result entry each time a question is
     * drawn.
     */
    private String[] labels;
    private float[] values;
    ArrayList<String> questionIds, questionTexts;
    ArrayList<String> resultJsons;
    private BarChart chart;
    TextView questionLabel;
    ImageView prevButton, nextButton;
    /**
     * currentIndex starts from the "position" extra. lastIndex is first set from the local
     * question count, then clamped once results arrive.
     */
    int currentIndex, lastIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_graph);
        questionIds = new ArrayList<>();
        questionTexts = new ArrayList<>();
        resultJsons = new ArrayList<>();
        questionLabel = (TextView) findViewById(R.id.txtQueName);
        prevButton = (ImageView) findViewById(R.id.imgPrev);
        nextButton = (ImageView) findViewById(R.id.imgNext);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        chart = (BarChart) findViewById(R.id.chart1);
        chart.setDescription("Results in %");
        // In this chart library, bar values are drawn as text only while fewer than 60 entries are
        // visible.
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(true);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        XAxis xl = chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);
        xl.setSpaceBetweenLabels(2);
        // The bars rise over 2500 ms when data is first shown.
        chart.animateY(2500);
        Legend l = chart.getLegend();
        l.setEnabled(false);
        currentIndex = getIntent().getIntExtra("position", 0);
        CommonTables tables = new CommonTables(ViewGraph.this);
        try {
            tables.open();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        Cursor cursor = tables.queryAnswerQuestions(getIntent().getStringExtra("categotyId"));
        // An empty cursor gives -1 here, which handleResponse later raises to 0.
        lastIndex = cursor.getCount() - 1;
        if (cursor.moveToFirst()) {
            // Column 0 is the question id and column 1 its text, kept in matching order.
            while (cursor.isAfterLast() == false) {
                questionIds.add(cursor.getString(0));
                questionTexts.add(cursor.getString(1));
                cursor.moveToNext();
            }
        }
        // The fetch starts only after the local lists are filled, so showGraph can read them when
        // results return.
        new GetGraphDetails(ViewGraph.this).execute();
    }

    private void showGraph() {
        try {
            // If the index has no question text, the exception is printed and the label keeps its
            // previous text.
            questionLabel.setText("Question : " + questionTexts.get(currentIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject resultObject = new JSONObject(resultJsons.get(currentIndex));
            JSONArray resultJson = resultObject.getJSONArray("results");
            labels = new String[resultJson.length()];
            values = new float[resultJson.length()];
            for (int i = 0; i < resultJson.length(); i++) {
                JSONObject jsonObject = resultJson.getJSONObject(i);
                labels[i] = jsonObject.getString("option");
                // Each result arrives as a string and is parsed to a float, so "37.5" becomes a
                // bar of height 37.5.
                values[i] = Float.valueOf(jsonObject.getString("result"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Clearing removes the previous question's bars before the new data set is attached.
            chart.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < labels.length; i++) {
            xVals.add(labels[i]);
        }
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        for (int i = 0; i < values.length; i++) {
            float value = values[i];
            // The second argument is the x index that ties the bar to its label. For example,
            // options "Yes" and "No" with results "60" and "40" give entries (60, 0) and (40, 1).
            yVals1.add(new BarEntry(value, i));
        }
        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(4.0f);
        set1.setValueTextSize(10.0f);
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10.0f);
        chart.setData(data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgPrev) {
            currentIndex--;
            // The index is clamped rather than wrapped, so prev on the first question redraws that
            // same question.
            if (currentIndex <= 0) {
                currentIndex = 0;
            }
            showGraph();
        } else if (view.getId() == R.id.imgNext) {
            currentIndex++;
            // For example, with lastIndex 2, pressing next on question 2 gives 3, which is clamped
            // back to 2.
            if (currentIndex > lastIndex) {
                currentIndex = lastIndex;
            }
            showGraph();
        }
    }

    /**
     * Shows a progress dialog, fetches the category's graph results off the main thread, then
     * fills resultJsons and draws the first chart.
     */
    private class GetGraphDetails extends AsyncTask<Void, Void, String[]> {
        Context context;
        ProgressDialog progressDialog;

        public GetGraphDetails(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setIndeterminate(true);
                // The dialog can be cancelled by the user, but the request keeps running.
                progressDialog.setCancelable(true);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            return fetchResults(voids);
        }

        @Override
        protected void onPostExecute(String[] strings) {
            handleResponse(strings);
        }

        /**
         * Runs on the background thread. The returned array holds the status code in slot 0 and
         * the body in slot 1, and is null if the request threw.
         */
        protected String[] fetchResults(Void... voids) {
            JSONParser jsonParser = new JSONParser(context);
            String[] responseLine = null;
            try {
                // The category id extra is appended to the request path, so each category gets its
                // own results.
                responseLine = jsonParser.get2("https://api.conference.example:1344/question-result-by-cat/graph/" + getIntent().getStringExtra("categotyId"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseLine;
        }

        /**
         * Runs on the main thread. The dialog is dismissed first, so it also closes on every error
         * path below.
         */
        protected void handleResponse(String[] response) {
            super.onPostExecute(response);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (response != null) {
                    // A non-numeric status throws, and the outer catch turns it into an error
                    // toast.
                    if (Integer.parseInt(response[0]) == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response[1]);
                            if (jsonObject.getBoolean("flag")) {
                                JSONArray dataJson = jsonObject.getJSONArray("data");
                                // Entries are stored as strings and re-parsed by showGraph each
                                // time a question is drawn.
                                for (int i = 0; i < dataJson.length(); i++) {
                                    JSONObject dataObject = dataJson.getJSONObject(i);
                                    resultJsons.add(dataObject.toString());
                                }
                                // Next stops at the last question that has a result too; with no
                                // local questions it stays on the first result.
                                lastIndex = Math.max(0, Math.min(lastIndex, resultJsons.size() - 1));
                                // For example, 5 local questions and 3 results leave lastIndex at
                                // min(4, 2) = 2.
                                showGraph();
                            } else {
                                showError();
                            }
                        } catch (JSONException e) {
                            // A malformed body is only printed here, so the dialog closes and no
                            // chart or error toast appears.
                            e.printStackTrace();
                        }
                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
            }
        }
    }

    /**
     * The toast is shown before finish closes the activity and returns to the previous screen.
     */
    private void showError() {
        Toast.makeText(this, "An error occured.Please try again", Toast.LENGTH_SHORT).show();
        finish();
    }
}
