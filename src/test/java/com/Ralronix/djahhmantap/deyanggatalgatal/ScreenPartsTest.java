package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ColumnGridLayoutManager's column count and CustomCheckboxPreference's title.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    /**
     * Lays out a list 1920px wide on a screen of 1280px (mdpi) and returns its span count.
     */
    private static int spanCountOfWideList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, list.getWidth());
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    /**
     * Columns of 1280 / 2 = 640px are kept: 1920 / 3 = 640.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void tabletPicksColumnCountFromWidth() {
        assertEquals(3, spanCountOfWideList());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-mdpi")
    public void phoneKeepsGivenColumnCount() {
        assertEquals(2, spanCountOfWideList());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }
}
