/*
 * Tests the quiz and polls screen by adding QAFrag over the home screen's content frame and
 * waiting until its two child pages exist. The tests then read the pages' lists through the static
 * recyclerView fields of QuestionAnswerFragment and QAAnsweredFrag. The first test checks the
 * tabs, the waiting and answered lists, the score, and the intents started by tapping a category.
 * It then removes the user's answers from the backend and pulls to refresh, which checks that
 * locally stored answers are uploaded and the local category is marked submitted. The second test
 * seeds five categories to check which ones count as waiting to be answered.
 */
package com.rallelin.iirsi.QuetionAnswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QAFragTest extends HomeTestBase {

    private static final String QUIZ_SCREEN = "com.rallelin.iirsi.QuetionAnswer.QuestionAnswerActivity";

    /** The quiz as DashBoard.openQuiz shows it over the home screen. */
    private QAFrag openQuiz() throws Exception {
        QAFrag quiz = new QAFrag();
        main.getSupportFragmentManager().beginTransaction().add(R.id.nav_contentframe, quiz)
                .addToBackStack("Quiz & Polls").commit();
        main.setToolbarTitle("Quiz & Polls");
        // The lists are read only after both tab pages have been attached as child fragments;
        // before that the static recyclerView fields may not belong to this quiz.
        TestSupport.waitUntil(() -> quiz.getChildFragmentManager().getFragments().size() == 2);
        idle();
        return quiz;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // A hidden list yields no names, so a list that shows the no-result state is asserted as
        // empty rather than by its leftover children.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtCategory)).getText().toString());
        }
        return names;
    }

    private static int answerSubmit(CommonTables tables, String categoryId) {
        Cursor cursor = tables.queryCategory(categoryId);
        // The category must exist; if moveToFirst finds no row, getInt fails. Column 3 is the
        // value the sync is expected to raise to 1.
        cursor.moveToFirst();
        int submitted = cursor.getInt(3);
        cursor.close();
        return submitted;
    }

    @Test
    public void openPollsAnsweredQuizzesAndScoreShowAndAPullSendsWhatIsPending() throws Exception {
        QAFrag quiz = openQuiz();
        TestSupport.show(main, "quiz");
        assertEquals("Yet To Be Answered", quiz.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Answered", quiz.tabLayout.getTabAt(1).getText().toString());
        // Only the open poll waits to be answered, while Day 1 Quiz is listed as answered with its
        // question count and attended marker.
        assertEquals(List.of("Case Challenge Poll"), names(QuestionAnswerFragment.recyclerView));
        assertEquals(List.of("Day 1 Quiz"), names(QAAnsweredFrag.recyclerView));
        assertEquals("Questions :  3", ((TextView) QAAnsweredFrag.recyclerView.getChildAt(0)
                .findViewById(R.id.txtTotalQuetion)).getText().toString());
        assertEquals(View.VISIBLE, QAAnsweredFrag.recyclerView.getChildAt(0).findViewById(R.id.imageViewAttended).getVisibility());
        assertEquals("Your Score : 15", ((TextView) main.findViewById(R.id.txtTotalScore)).getText().toString());
        // Switching to the answered tab without smooth scrolling, then idling, lays that page out
        // before it is shown.
        quiz.viewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.show(main, "quiz-answered");

        // A waiting poll opens the quiz screen with its categoryId and showCategory true, and an
        // answered quiz opens the same screen for qc1.
        QuestionAnswerFragment.recyclerView.getChildAt(0).performClick();
        Intent poll = shadowOf(main).getNextStartedActivity();
        assertEquals(QUIZ_SCREEN, poll.getComponent().getClassName());
        assertEquals("qc2", poll.getStringExtra("categoryId"));
        assertTrue(poll.getBooleanExtra("showCategory", false));
        QAAnsweredFrag.recyclerView.getChildAt(0).performClick();
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(QUIZ_SCREEN, results.getComponent().getClassName());
        assertEquals("qc1", results.getStringExtra("categoryId"));

        // as if the quiz had been answered on this phone offline: the backend has none of it yet
        for (String section : new String[]{"answers", "qa_results"}) {
            // Deleting u1's records from both sections leaves the upload as the only way they can
            // return to the backend.
            for (JsonObject record : backend.store().records(section, "user", "u1")) {
                backend.store().section(section).remove(record);
            }
        }
        // Child fragment 0 is the waiting page, and its swipe container starts the sync.
        Fragment open = quiz.getChildFragmentManager().getFragments().get(0);
        // The last-sync time is read before the pull so the wait below ends only once this pull's
        // sync has finished.
        long lastSync = UserDataPreferences.getLastSync(app);
        pull(open.getView().findViewById(R.id.item_swipe_container_list));
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) > lastSync);
        // The backend again holds a qc1 result with 2 right answers and answer "3" for qn2, values
        // that could only come from the phone's database.
        assertEquals(2, backend.store().userRecord("qa_results", "u1", "category", "qc1").get("right_ans").getAsInt());
        assertEquals("3", backend.store().userRecord("answers", "u1", "question", "qn2").get("ans").getAsString());
        CommonTables tables = new CommonTables(app);
        tables.open();
        // The upload also marks the local category as submitted, polled until column 3 reads 1.
        TestSupport.waitUntil(() -> answerSubmit(tables, "qc1") == 1);
        tables.close();
    }

    @Test
    public void onlyCategoriesInsideTheirWindowOrSwitchedOnWaitToBeAnswered() throws Exception {
        long now = System.currentTimeMillis(), hour = 3600000;
        CommonTables tables = new CommonTables(app);
        tables.open();
        // Both tables are cleared so only the five seeded categories can appear.
        tables.clearTable("category");
        tables.clearTable("answer");
        // The columns are name, allow_date_time, start, end and is_custom_active. "open now" is
        // windowed around now and is listed. "over" and "not yet" are windowed away from now and
        // are dropped even though their custom flag is set. "switched on" has no window but has
        // the flag, so it is listed. "switched off" has neither, so its times are ignored and it
        // is dropped.
        Object[][] categories = {
                {"open now", true, now - hour, now + hour, false},
                {"over", true, now - 2 * hour, now - hour, true},
                {"not yet", true, now + hour, now + 2 * hour, true},
                {"switched on", false, 0L, 0L, true},
                {"switched off", false, now - hour, now + hour, false}};
        for (Object[] c : categories) {
            // Times are stored as strings, matching the fields the category JSON carries.
            JSONObject json = new JSONObject().put("id", c[0]).put("name", c[0]).put("date", "")
                    .put("allow_date_time", c[1]).put("start_time", "" + c[2]).put("end_time", "" + c[3])
                    .put("activation_time", "").put("deactivation_time", "")
                    .put("is_custom_active", c[4]).put("is_custom_deactive", false).put("event_id", "");
            tables.saveCategory("c1", (String) c[0], json.toString(), 0, 0, 0, 0, 0);
        }
        tables.close();

        openQuiz();
        assertEquals(List.of("open now", "switched on"), names(QuestionAnswerFragment.recyclerView));
    }
}
