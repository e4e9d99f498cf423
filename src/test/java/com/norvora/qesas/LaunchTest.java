package com.norvora.qesas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.norvora.qesas.activities.MainMenu;
import com.norvora.qesas.activities.Splash;
import com.norvora.qesas.objects.Book;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTest {

    @Test
    public void offlineLaunchGoesStraightToTheStoredBooks() {
        Book.createBook(app, 7, "قصة محفوظة", "book_7.png", 2, 4.0, 3, "مؤلف", "راوٍ", "وصف", 0, 1, 1);
        offline();

        Splash splash = launch(Splash.class, new Intent(app, Splash.class));
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());

        MainMenu menu = next(MainMenu.class);
        GridView grid = menu.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("قصة محفوظة", ((Book) grid.getAdapter().getItem(0)).getName());
    }
}
