package com.mivalin.nemofive;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): launches MainActivity under Robolectric against the stub server,
 * prints the sign-in screen, signs in as the stub's mechanic and prints the main menu that the
 * first sync filled. Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = signIn(main, USER, PASSWORD, TOKEN);
        print("Sign-in screen", login);
        waitFor(() -> main.getActiveFragment() != null);
        print("Main screen", main);
    }

    private static void print(String what, Activity activity) {
        System.out.println("== " + what + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
