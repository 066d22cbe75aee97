/*
 * The README's start command (mvn -q test -Dtest=Start): creates MainActivity under Robolectric
 * and prints what the home screen shows, the texts of its views and whether each picture has a
 * drawable.
 */
package org.lanvonex.school;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        print(Robolectric.buildActivity(MainActivity.class).setup().get().frame);
    }
    static void print(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ImageView) System.out.println("[picture " + v.getContentDescription()
            + ": " + (((ImageView) v).getDrawable() != null ? "found" : "missing") + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
