package com.rallelin.iirsi.QuetionAnswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerActivityTest extends HomeTestBase {

    private static void tap(QuestionAnswerActivity quiz, int question, int option) {
        ((RecyclerView) quiz.findViewById(R.id.recyclerQue)).getChildAt(question).findViewById(option).performClick();
    }

    @Test
    public void theSessionsPollIsAnsweredInFullSentAndItsResultsGraphed() throws Exception {
        SessionActivity quizSession = openSession("e12");
        quizSession.findViewById(R.id.linearLayoutSessionQA).performClick();
        QuestionAnswerActivity poll = next(quizSession, QuestionAnswerActivity.class);
        layOut(poll);
        assertEquals(List.of("Which case did you find most instructive?", "Would you attend a longer case session next year?"),
                rows(poll.findViewById(R.id.recyclerQue), R.id.txtQuestion));
        tap(poll, 0, R.id.radiobuttonAns2);
        poll.findViewById(R.id.btnNext).performClick();
        assertEquals("Please answer the question(s).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(poll.finished);

        tap(poll, 1, R.id.radiobuttonAns1);
        poll.findViewById(R.id.btnNext).performClick();
        assertEquals("Thank You.", text(poll, R.id.txtFinishLabel));
        TestSupport.waitUntil(() -> backend.store().userRecord("qa_results", "u1", "category", "qc2") != null);
        assertEquals("2", backend.store().userRecord("answers", "u1", "question", "qn4").get("ans").getAsString());
        assertEquals("1", backend.store().userRecord("answers", "u1", "question", "qn5").get("ans").getAsString());
        assertEquals(View.GONE, openSession("e12").findViewById(R.id.linearLayoutSessionQA).getVisibility());

        // Reopened from the answered list, as AnsweredAdapter opens it, the poll offers its results.
        Intent answered = new Intent(app, QuestionAnswerActivity.class).putExtra("categoryId", "qc2").putExtra("showCategory", true);
        QuestionAnswerActivity results = Robolectric.buildActivity(QuestionAnswerActivity.class, answered).setup().get();
        layOut(results);
        tap(results, 0, R.id.imgGraph);
        ViewGraph graph = next(results, ViewGraph.class);
        TestSupport.waitUntil(() -> text(graph, R.id.txtQueName).length() > 0 || graph.isFinishing());
        assertEquals("Question : Which case did you find most instructive?", text(graph, R.id.txtQueName));
        Field data = BarChart.class.getDeclaredField("data");
        data.setAccessible(true);
        BarData bars = (BarData) data.get(graph.findViewById(R.id.chart1));
        assertEquals(List.of("Case 1", "Case 2", "Case 3"), bars.xVals);
        List<Float> percents = new ArrayList<>();
        for (BarEntry bar : bars.dataSets.get(0).entries) percents.add(bar.value);
        assertEquals(List.of(0f, 100f, 0f), percents);
    }
}
