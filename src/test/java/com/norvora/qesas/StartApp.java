package com.norvora.qesas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.norvora.qesas.activities.MainMenu;

import org.junit.Test;

/**
 * The app's start, as the README gives it: the backend stand-in on this machine, then the app's
 * launcher activity and each screen it opens in turn, with the device played as in the tests.
 * Prints the screen it reached and the titles of the books that screen shows.
 */
public class StartApp extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            screen = launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (screen instanceof MainMenu) {
            GridView grid = screen.findViewById(R.id.gridview);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.title);
                System.out.println("Book: " + title.getText());
            }
        }
    }
}
