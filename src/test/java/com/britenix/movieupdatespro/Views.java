/*
 * Searches a view tree depth first, children in index order, for the first view of the asked type
 * whose text equals the given text.
 */
package com.britenix.movieupdatespro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/** Test helper: reads or finds a view by the text it shows, and taps a button as a person would. */
final class Views {
    static void click(Activity activity, String text) {
        // Any subclass of Button matches too, and hidden views are searched as well.
        find(activity.getWindow().getDecorView(), Button.class, text).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends TextView> T find(View view, Class<T> type, String text) {
        T found = search(view, type, text);
        if (found == null) throw new AssertionError("nothing shows " + text);
        return found;
    }

    private static <T extends TextView> T search(View view, Class<T> type, String text) {
        // contentEquals compares characters only, so styled or spanned text matches its plain
        // string.
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = search(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
