package com.rallelin.iirsi.db;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizScoreTest {

    private static final String OPTIONS = "{\"1\":\"Yes\",\"2\":\"No\",\"3\":\"Pass\"}";
    private CommonTables tables;

    @Before
    public void setUp() throws Exception {
        tables = new CommonTables(RuntimeEnvironment.getApplication());
        tables.open();
    }

    @After
    public void tearDown() {
        tables.close();
    }

    /** A category with one row per answer: right key, the user's choice, whether it was right. */
    private void category(String id, int attended, String[]... answers) {
        tables.saveCategory("c1", id, "{}", answers.length, attended, 0, 0, 0);
        for (int i = 0; i < answers.length; i++) {
            tables.insertAnswer(id, id + i, "question", answers[i][0], OPTIONS, answers[i][1], answers[i][2]);
        }
    }

    @Test
    public void rightAnswersAddTenWrongOnesTakeFivePassAndPollsCountNothing() {
        category("quiz", 1, new String[]{"1", "1", "1"}, new String[]{"2", "2", "1"},
                new String[]{"1", "2", "0"}, new String[]{"2", "3", "0"});
        category("poll", 1, new String[]{"0", "2", "1"});
        category("not attended", 0, new String[]{"1", "1", "1"});
        assertEquals("Your Score : 15", tables.buildScoreSummary());

        category("second quiz", 1, new String[]{"1", "2", "0"});
        assertEquals("Your Score : 10", tables.buildScoreSummary());
    }
}
