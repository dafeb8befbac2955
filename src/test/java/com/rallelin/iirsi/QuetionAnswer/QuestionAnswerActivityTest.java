/*
 * Tests the answering of polls and quizzes in QuestionAnswerActivity, opened either from a session
 * screen or directly with the intent extras the answered list uses. The first test answers the
 * session's two-question poll: a partial submission is refused with an alert, and a full one is
 * uploaded and hides the session's Q&A link. It then reopens the poll as answered and reads the
 * bar chart in ViewGraph through reflection. Other tests cover a timed poll left through the back
 * key, a graph whose server has fewer questions than the local copy, and a recycled row that binds
 * a poll question of an answered quiz.
 */
package com.rallelin.iirsi.QuetionAnswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.db.CommonTables;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerActivityTest extends HomeTestBase {

    /**
     * Clicks an option view inside the row of the given question, so the row must already be laid
     * out.
     */
    private static void tap(QuestionAnswerActivity quiz, int question, int option) {
        ((RecyclerView) quiz.findViewById(R.id.recyclerQue)).getChildAt(question).findViewById(option).performClick();
    }

    @Test
    public void theSessionsPollIsAnsweredInFullSentAndItsResultsGraphed() throws Exception {
        SessionActivity quizSession = openSession("e12");
        quizSession.findViewById(R.id.linearLayoutSessionQA).performClick();
        QuestionAnswerActivity poll = next(quizSession, QuestionAnswerActivity.class);
        // The questions are laid out before rows are read or tapped, otherwise the RecyclerView
        // has no children.
        layOut(poll);
        assertEquals(List.of("Which case did you find most instructive?", "Would you attend a longer case session next year?"),
                rows(poll.findViewById(R.id.recyclerQue), R.id.txtQuestion));
        // Only the first question is answered, so Next raises the alert and the activity stays
        // open.
        tap(poll, 0, R.id.radiobuttonAns2);
        poll.findViewById(R.id.btnNext).performClick();
        assertEquals("Please answer the question(s).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(poll.finished);

        tap(poll, 1, R.id.radiobuttonAns1);
        poll.findViewById(R.id.btnNext).performClick();
        assertEquals("Thank You.", text(poll, R.id.txtFinishLabel));
        // The upload runs in the background, so the test waits for the qc2 result before reading
        // the answers. These are stored as option numbers: "2" for radiobuttonAns2 and "1" for
        // radiobuttonAns1.
        TestSupport.waitUntil(() -> backend.store().userRecord("qa_results", "u1", "category", "qc2") != null);
        assertEquals("2", backend.store().userRecord("answers", "u1", "question", "qn4").get("ans").getAsString());
        assertEquals("1", backend.store().userRecord("answers", "u1", "question", "qn5").get("ans").getAsString());
        // Once the session's poll is answered, the Q&A link on the reopened session is hidden.
        assertEquals(View.GONE, openSession("e12").findViewById(R.id.linearLayoutSessionQA).getVisibility());

        // Reopened from the answered list, as AnsweredAdapter opens it, the poll offers its results.
        Intent answered = new Intent(app, QuestionAnswerActivity.class).putExtra("categoryId", "qc2").putExtra("showCategory", true);
        QuestionAnswerActivity results = Robolectric.buildActivity(QuestionAnswerActivity.class, answered).setup().get();
        layOut(results);
        // The graph icon of row 0 starts ViewGraph for that question.
        tap(results, 0, R.id.imgGraph);
        ViewGraph graph = next(results, ViewGraph.class);
        // The wait also ends if the graph finishes, so it does not hang when the activity closes
        // without a result.
        TestSupport.waitUntil(() -> text(graph, R.id.txtQueName).length() > 0 || graph.isFinishing());
        assertEquals("Question : Which case did you find most instructive?", text(graph, R.id.txtQueName));
        // BarChart keeps its data in a non-public field, so the test reads it through reflection.
        Field data = BarChart.class.getDeclaredField("data");
        data.setAccessible(true);
        BarData bars = (BarData) data.get(graph.findViewById(R.id.chart1));
        assertEquals(List.of("Case 1", "Case 2", "Case 3"), bars.xVals);
        List<Float> percents = new ArrayList<>();
        for (BarEntry bar : bars.dataSets.get(0).entries) percents.add(bar.value);
        // u1 is the only one who answered and chose option 2, so Case 2 gets 100 percent and the
        // other options 0.
        assertEquals(List.of(0f, 100f, 0f), percents);
    }

    @Test
    public void aTimedPollLeftWithConfirmationStaysUnansweredWhenItsTimeRunsOut() throws Exception {
        CommonTables tables = new CommonTables(app);
        tables.open();
        Cursor category = tables.queryCategory("qc2");
        category.moveToFirst();
        // The stored category is turned into a timed poll that deactivates one minute from now,
        // and it is saved back under the same id.
        JSONObject json = new JSONObject(category.getString(0)).put("allow_date_time", true)
                .put("deactivation_time", "" + (System.currentTimeMillis() + 60000));
        category.close();
        tables.saveCategory("c1", "qc2", json.toString(), 2, 0, 0, 0, 0);
        QuestionAnswerActivity poll = Robolectric.buildActivity(QuestionAnswerActivity.class,
                new Intent(app, QuestionAnswerActivity.class).putExtra("categoryId", "qc2")).setup().get();
        // The back key asks for confirmation, and the positive button leaves the poll unanswered.
        poll.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advancing the looper's clock two minutes runs anything posted for the one-minute
        // deadline; afterwards the category's column 2 still reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        category = tables.queryCategory("qc2");
        category.moveToFirst();
        assertEquals(0, category.getInt(2));
        category.close();
        tables.close();
    }

    @Test
    public void theGraphStaysOnItsLastResultWhenTheServerHasFewerThanTheQuestions() throws Exception {
        // With qn5 removed, the server knows one question of qc2 while the local poll has two.
        backend.store().section("questions").remove(backend.store().find("questions", "id", "qn5"));
        ViewGraph graph = Robolectric.buildActivity(ViewGraph.class,
                new Intent(app, ViewGraph.class).putExtra("categotyId", "qc2")).setup().get();
        TestSupport.waitUntil(() -> text(graph, R.id.txtQueName).length() > 0 || graph.isFinishing());
        // With no further result, Next leaves the first question in place.
        graph.findViewById(R.id.imgNext).performClick();
        assertEquals("Question : Which case did you find most instructive?", text(graph, R.id.txtQueName));
    }

    @Test
    public void aPollQuestionOfAnAnsweredQuizShowsNoMarkerInAReusedRow() throws Exception {
        CommonTables tables = new CommonTables(app);
        tables.open();
        // A poll question, qn9, is added to the answered quiz qc1, and it lands at adapter
        // position 3.
        tables.insertAnswer("qc1", "qn9", "Was the quiz useful?", "0", "{\"1\":\"Yes\",\"2\":\"No\"}", "1", "1");
        tables.close();
        Intent answered = new Intent(app, QuestionAnswerActivity.class).putExtra("categoryId", "qc1").putExtra("showCategory", true);
        QuestionAnswerActivity results = Robolectric.buildActivity(QuestionAnswerActivity.class, answered).setup().get();
        layOut(results);
        RecyclerView list = results.findViewById(R.id.recyclerQue);
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        // Binding row 0's holder to position 3 imitates recycling: a holder that showed a quiz
        // question now shows the poll question, and every one of the eight answer markers must be
        // gone.
        list.getAdapter().bindViewHolder(row, 3);
        assertEquals("Was the quiz useful?", text(row.itemView, R.id.txtQuestion));
        for (int marker : new int[]{R.id.imgAns1, R.id.imgAns2, R.id.imgAns3, R.id.imgAns4,
                R.id.imgAns5, R.id.imgAns6, R.id.imgAns7, R.id.imgAns8}) {
            assertEquals(View.GONE, row.itemView.findViewById(marker).getVisibility());
        }
    }
}
