/*
 * Tests two view helpers under Robolectric by building real views and reading the results after
 * layout. ColumnGridLayoutManager gets a 1920px list, and its span count is read under two screen
 * configurations that differ only in size class. The preference test builds a small settings
 * screen in code and compares the title views of a custom checkbox row and a plain one.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        // setup drives the activity to the resumed state, so its content view takes part in
        // layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // 2 is the count the phone case expects back unchanged.
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout root = new FrameLayout(activity);
        // Fixed width, independent of the configured screen width.
        root.addView(list, new FrameLayout.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Runs the pending layout pass; the width check below confirms that it happened.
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
        // Same list width as the tablet case; only the normal size qualifier differs, and the
        // count stays at 2.
        assertEquals(2, spanCountOfWideList());
    }

    /**
     * The README's settings example, beside a plain CheckBoxPreference.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Rows are added in order, so the custom row is the list's first child and the plain
            // row its second.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference wifiOnly = new CustomCheckboxPreference(getContext());
            wifiOnly.setKey("download_wifi_only");
            wifiOnly.setTitle("Download new tracks only over Wi-Fi, never over mobile data");
            screen.addPreference(wifiOnly);
            CheckBoxPreference plain = new CheckBoxPreference(getContext());
            plain.setTitle("Plain");
            screen.addPreference(plain);
            setPreferenceScreen(screen);
        }
    }

    public static class SettingsActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme, and it has to be set before
            // super.onCreate.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            // commit runs later, so the test idles the main looper before reading the list.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets the fragment commit and the preference list lay out its rows.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        TextView custom = list.getChildAt(0).findViewById(android.R.id.title);
        TextView plain = list.getChildAt(1).findViewById(android.R.id.title);
        // Only the custom row allows more than one line, while the plain row stays at one, so the
        // difference comes from CustomCheckboxPreference.
        assertTrue(custom.getMaxLines() > 1);
        assertEquals(1, plain.getMaxLines());
    }
}
