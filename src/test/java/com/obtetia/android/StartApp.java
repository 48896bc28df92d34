package com.obtetia.android;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: Robolectric is this phone app's host. Not part of the default test run; the README's
 * start command runs it. It starts the App and the launcher activity, grants the permissions the
 * app asks for, as a user would, and prints what the screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        grantPermissions();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        System.out.println("== " + login.getClass().getSimpleName() + " ==");
        print(login.getWindow().getDecorView(), "");
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextInputLayout) System.out.println(indent + "field: " + ((TextInputLayout) v).getHint());
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(indent + v.getClass().getSimpleName() + ": \"" + t.getText() + "\""
                    + (t.getHint() != null ? " (hint: " + t.getHint() + ")" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
