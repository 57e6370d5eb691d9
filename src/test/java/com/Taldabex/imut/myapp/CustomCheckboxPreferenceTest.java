/*
 * Checks that binding CustomCheckboxPreference makes its title view wrap, by turning off the
 * single-line setting on the android.R.id.title TextView, and that binding a layout with no title
 * view completes without an exception.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWrapsAndALayoutWithoutTitleBinds() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        LinearLayout layout = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        layout.addView(title);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertFalse(title.isSingleLine());

        // A FrameLayout has no view with android.R.id.title, so this call passes only if binding
        // copes with a missing title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
