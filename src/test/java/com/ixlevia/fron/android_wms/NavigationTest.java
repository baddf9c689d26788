/*
 * Tests the moves between screens, run without the stub server. The menu opens check-in and the
 * query menu and stays open itself. Check-in, the query menu and the shelf query each start their
 * target screen and then finish.
 */
package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.click;
import static com.ixlevia.fron.android_wms.Support.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void theMenuOpensCheckInAndQueries() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        // The menu is not finished, so both buttons are pressed on the same instance.
        click(menu, R.id.checkInBtn);
        assertEquals(CheckInActivity.class.getName(), started());
        click(menu, R.id.searchBtn);
        assertEquals(SearchActivity.class.getName(), started());
    }

    @Test
    public void checkInReturnsToTheMenu() {
        Activity checkIn = Robolectric.setupActivity(CheckInActivity.class);
        // Check-in's return button starts a new menu rather than only finishing.
        click(checkIn, R.id.returnMainFromAsn);
        assertEquals(MenuActivity.class.getName(), started());
        assertTrue(checkIn.isFinishing());
    }

    @Test
    public void theQueryMenuOpensTheShelfQueryAndCloses() {
        Activity search = Robolectric.setupActivity(SearchActivity.class);
        // The query menu finishes as it opens the shelf query, and the shelf query does the same
        // on the way back.
        click(search, R.id.searchWsInventoryBtn);
        assertEquals(QueryShelfInventoryActivity.class.getName(), started());
        assertTrue(search.isFinishing());
    }

    @Test
    public void theShelfQueryReturnsToTheQueryMenu() {
        Activity query = Robolectric.setupActivity(QueryShelfInventoryActivity.class);
        click(query, R.id.returnSearchMain);
        assertEquals(SearchActivity.class.getName(), started());
        assertTrue(query.isFinishing());
    }
}
