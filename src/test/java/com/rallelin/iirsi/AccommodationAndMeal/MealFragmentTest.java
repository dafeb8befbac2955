/*
 * Robolectric tests of the meals screen, opened in the home screen's content frame and read back
 * through its nested views. mealMainLayout holds one section per day, each section's first child
 * is its day header and the rest are meal type headers, each holding a mealDetailslayout of dish
 * rows. The meals table is opened through CommonTables before each test and closed after, so a
 * test can clear it or insert rows before opening the fragment. One test checks the day and type
 * layout and the tap that expands a type; the other checks each dish's veg, non-veg and diabetes
 * marks.
 */
package com.rallelin.iirsi.AccommodationAndMeal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.db.CommonTables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MealFragmentTest extends HomeTestBase {

    private CommonTables tables;

    @Before
    public void setUp() throws Exception {
        tables = new CommonTables(app);
        tables.open();
    }

    @After
    public void tearDown() {
        tables.close();
    }

    private LinearLayout openMeals() throws Exception {
        MealFragment meals = new MealFragment();
        // Ready only when the fragment has a view and mealMainLayout already has a child, so the
        // test waits past an empty layout until the days are added.
        open(meals, () -> meals.getView() != null
                && ((ViewGroup) meals.getView().findViewById(R.id.mealMainLayout)).getChildCount() > 0);
        return meals.getView().findViewById(R.id.mealMainLayout);
    }

    /** The meal type headers of a day section, which follow its day header. */
    private static List<View> types(ViewGroup day) {
        List<View> types = new ArrayList<>();
        // Starts at 1 to skip the day header at index 0.
        for (int i = 1; i < day.getChildCount(); i++) types.add(day.getChildAt(i));
        return types;
    }

    private static View dish(View type, String name) {
        ViewGroup dishes = type.findViewById(R.id.mealDetailslayout);
        for (int i = 0; i < dishes.getChildCount(); i++) {
            if (text(dishes.getChildAt(i), R.id.txtMealItem).equals(name)) return dishes.getChildAt(i);
        }
        // Fails the test naming the dish instead of returning null when no row matches.
        throw new AssertionError("no dish " + name);
    }

    private static int arrow(View type) {
        // Reads which drawable resource the expand arrow was created from, so the test can tell
        // icon_arrow_1 (closed) from icon_arrow_2 (open).
        return shadowOf(((ImageView) type.findViewById(R.id.imgToogleMenuType)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mealsFetchedForAnEmptyTableShowDaysThenTypesThatOpenOnTap() throws Exception {
        // With the table cleared, the screen must fetch the meals itself, so the two days asserted
        // below come from the fetched data.
        tables.clearTable("meals");
        LinearLayout days = openMeals();
        TestSupport.show(main, "meals");
        assertEquals(2, days.getChildCount());
        assertEquals("Day 1", text(days.getChildAt(0), R.id.txtMealDay));
        assertEquals("Day 2", text(days.getChildAt(1), R.id.txtMealDay));
        List<String> names = new ArrayList<>();
        for (View type : types((ViewGroup) days.getChildAt(0))) names.add(text(type, R.id.txtMealType));
        assertEquals(List.of("Breakfast", "Lunch", "Dinner"), names);
        assertEquals(2, types((ViewGroup) days.getChildAt(1)).size());

        // Lunch is day 1's second type; its dishes start hidden under the closed arrow, and a tap
        // on mealTypeLayout shows its three dishes and swaps the arrow.
        View lunch = types((ViewGroup) days.getChildAt(0)).get(1);
        View dishes = lunch.findViewById(R.id.mealDetailslayout);
        assertEquals(View.GONE, dishes.getVisibility());
        assertEquals(R.drawable.icon_arrow_1, arrow(lunch));
        lunch.findViewById(R.id.mealTypeLayout).performClick();
        assertEquals(View.VISIBLE, dishes.getVisibility());
        assertEquals(R.drawable.icon_arrow_2, arrow(lunch));
        assertEquals(3, ((ViewGroup) dishes).getChildCount());
        dish(lunch, "Chicken curry");
        TestSupport.show(main, "meals-lunch");
    }

    @Test
    public void eachDishShowsOnlyTheMarksItsFlagsSet() throws Exception {
        // Adds a Snacks meal whose two times fall 16 and 17 hours after day3 (57600000 and
        // 61200000 ms), shown as the first type of the third day section; its JSON gives Tea no
        // flags and Cake is_veg as the string "true" with is_nonveg false.
        long day3 = 1481826600000L;
        tables.insertMeal(day3, "[{\"item\":\"Tea\"},{\"item\":\"Cake\",\"is_veg\":\"true\",\"is_nonveg\":false}]",
                "Snacks", "mlX", "c1", day3 + 57600000L, day3 + 61200000L);
        LinearLayout days = openMeals();
        View breakfast = types((ViewGroup) days.getChildAt(0)).get(0);
        View snacks = types((ViewGroup) days.getChildAt(2)).get(0);

        // Arguments run veg, non-veg, diabetes; a dish with no flags, like Tea, shows none of the
        // three marks.
        assertMarks(dish(breakfast, "Idli and sambar"), View.VISIBLE, View.GONE, View.VISIBLE);
        assertMarks(dish(breakfast, "Masala omelette"), View.GONE, View.VISIBLE, View.GONE);
        assertMarks(dish(snacks, "Tea"), View.GONE, View.GONE, View.GONE);
        assertMarks(dish(snacks, "Cake"), View.VISIBLE, View.GONE, View.GONE);
    }

    private static void assertMarks(View dish, int veg, int nonVeg, int diabetes) {
        assertEquals(veg, dish.findViewById(R.id.imgVeg).getVisibility());
        assertEquals(nonVeg, dish.findViewById(R.id.imgNonVeg).getVisibility());
        assertEquals(diabetes, dish.findViewById(R.id.imgDiabetes).getVisibility());
    }
}
