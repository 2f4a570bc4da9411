/*
 * Drives the data usage tab. Tests install four apps, three of them with INTERNET, write per-uid
 * traffic rows with writeStats, and relaunch. They then read row texts through the list adapter,
 * the header texts, and pixels of the pie chart. The cases cover percentages and byte sizes,
 * negative savings, and the sort popup whose choice is stored in Preference. They also cover the
 * long-press and menu dialogs that clear statistics for one app or for all.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalrerio.neopard.activities.DataUsageControl;
import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The data usage tab, its sort popup and clearing statistics. */
public class DataUsageTest extends NeopardTest {
    static final String INTERNET = "android.permission.INTERNET";

    MainActivity main;

    void startWithTraffic(long[]... stats) throws Exception {
        installApp("com.example.mail", "Mail", 10001, INTERNET);
        installApp("com.example.browser", "Browser", 10002, INTERNET);
        installApp("com.example.chat", "Chat", 10004, INTERNET);
        // Clock asks for no INTERNET permission, so it gets no row. The list therefore has three
        // rows, including apps with no traffic, such as Chat in the first test.
        installApp("com.example.clock", "Clock", 10003);
        writeStats(stats);
        main = launchAgain();
    }

    ListView list() {
        return (ListView) main.findViewById(R.id.listViewApps);
    }

    /**
     * The row is built through the adapter, so off-screen positions can be read too.
     */
    String row(int position, int id) {
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Expected sizes use the same formatter and context, so they follow locale formatting instead
     * of fixed literals.
     */
    String size(long bytes) {
        return Formatter.formatFileSize(app, bytes);
    }

    @Test
    public void listHeaderAndPieComeFromTheStackStatistics() throws Exception {
        // Mail saves 200 of 600 bytes; Browser 50 of 400, 100 of them saved by recompressing
        // its JPEGs: 250 of 1000 in all.
        startWithTraffic(new long[] {10001, 600, 400, 0, 0, 0, 0}, new long[] {10002, 300, 350, 0, 0, 200, 100});

        assertEquals(3, list().getCount());
        assertEquals("Mail", row(0, R.id.title));
        // 200 of 600 is 33.3 %, shown as 33. Browser's 50 of 400 is 12.5 %, shown as 12 rather
        // than 13.
        assertEquals("33 %", row(0, R.id.summary));
        assertEquals("Total " + size(600), row(0, R.id.report1));
        assertEquals(size(200) + " saved", row(0, R.id.report2));
        assertEquals("Browser", row(1, R.id.title));
        assertEquals("12 %", row(1, R.id.summary));
        // Header totals add up every app: 250 saved of 1000 gives 25%, and 1000 minus 250 gives
        // 750 consumed.
        assertEquals("25% saved", text(R.id.header_control_percentage));
        assertEquals(size(250) + " saved", text(R.id.header_control_saved));
        assertEquals(size(750) + " consumed", text(R.id.header_control_consumed));

        // 25 % from the top clockwise is green, the other 75 % white.
        View pie = main.findViewById(R.id.app_pie_chart);
        Bitmap bitmap = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(bitmap));
        int w = pie.getWidth();
        // The point at three quarters across and one quarter down lies in the first quarter turn
        // clockwise from the top, the 25 % wedge. The upper-left and lower-right points lie in the
        // remaining 75 %.
        assertEquals(Color.parseColor("#ff669900"), bitmap.getPixel(w * 3 / 4, w / 4));
        assertEquals(Color.WHITE, bitmap.getPixel(w / 4, w / 4));
        assertEquals(Color.WHITE, bitmap.getPixel(w * 3 / 4, w * 3 / 4));
    }

    @Test
    public void negativeSavingIsShownWithItsSign() throws Exception {
        startWithTraffic(new long[] {10001, 1000, 1200, 0, 0, 0, 0});
        // The saving is -200 bytes, -20 % of 1000, so under the default sort Mail falls below the
        // two apps with zero saving, to row 2.
        assertEquals("Mail", row(2, R.id.title));
        assertEquals("-20 %", row(2, R.id.summary));
        assertEquals("-" + size(200) + " saved", row(2, R.id.report2));
        assertEquals("-" + size(200) + " saved", text(R.id.header_control_saved));
    }

    @Test
    public void sortPopupOrdersTheListAndKeepsTheChoice() throws Exception {
        // Mail saves the most bytes, Browser the highest share; Chat's volume ties with Mail's.
        startWithTraffic(new long[] {10001, 1000, 700, 0, 0, 0, 0}, new long[] {10002, 500, 250, 0, 0, 0, 0},
                new long[] {10004, 1000, 1000, 0, 0, 0, 0});
        assertEquals(DataUsageControl.SORT_BY_SAVING_IN_BYTES, new Preference(app).getSortType());
        assertEquals("Mail", row(0, R.id.title));

        // Each popup position is expected to be stored as the same sort type number, so the menu's
        // item order must match the sort constants. expected[i] is the first row after choosing
        // item i.
        String[] expected = {"Browser", "Chat", "Mail", "Browser"};
        for (int choice = 0; choice < 4; choice++) {
            selectMenu(main, R.id.action_sort);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            MenuItem item = popup.getMenu().getItem(choice);
            // Calls the popup's registered click listener directly with the chosen item instead of
            // simulating a tap.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            assertEquals(choice, new Preference(app).getSortType());
            assertEquals(expected[choice], row(0, R.id.title));
        }
        selectMenu(main, R.id.action_sort);
        // Reopening the popup after the last choice is expected to show item 3 checked, so the
        // menu reflects the stored sort type.
        assertEquals(true, ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(3).isChecked());
    }

    @Test
    public void clearingStatisticsIsConfirmedForAllAppsOrForOne() throws Exception {
        startWithTraffic(new long[] {10001, 600, 400, 0, 0, 0, 0}, new long[] {10002, 400, 350, 0, 0, 0, 0});

        // A long press on Mail's row, answered No, then Yes.
        list().getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mail", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Answering No must leave Mail's statistics untouched.
        assertEquals("33 %", row(0, R.id.summary));
        list().getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After Yes, Mail has no traffic and sorts last, so Browser now leads with its unchanged
        // 12 %.
        assertEquals("Browser", row(0, R.id.title));
        assertEquals("12 %", row(0, R.id.summary));
        assertEquals("Mail", row(2, R.id.title));
        assertEquals("No traffic", row(2, R.id.report1));

        // The menu action asks its own confirmation, then clears every app, so the header falls to
        // 0% saved.
        selectMenu(main, R.id.action_clear_stats);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("No traffic", row(0, R.id.report1));
        assertEquals("0% saved", text(R.id.header_control_percentage));
    }
}
