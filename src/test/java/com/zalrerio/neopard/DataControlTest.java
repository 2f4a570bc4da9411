/*
 * Drives the data control tab, which puts installed apps into three zones by saved policy. Policy
 * 0 goes to the neopard zone, 1 to blocked and 2 to passthrough; the value 7 used here lands in no
 * zone. Tests save policies keyed "uid:<uid>", relaunch, switch the pager to the tab, and read
 * each zone's list through its adapter. A zone's description hint is expected to show only while
 * its list is empty. A simulated drag moves an app and saves its new policy.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;

/** The data control tab's three zones. */
public class DataControlTest extends NeopardTest {
    MainActivity main;
    Preference pref;

    /**
     * Policies must be saved before launchAgain, because the zones are filled from the saved
     * values when the activity starts.
     */
    void startWithPolicies(int mail, int browser, int chat) {
        installApp("com.example.mail", "Mail", 10001, DataUsageTest.INTERNET);
        installApp("com.example.browser", "Browser", 10002, DataUsageTest.INTERNET);
        installApp("com.example.chat", "Chat", 10004, DataUsageTest.INTERNET);
        pref = new Preference(app);
        pref.setApplicationPolicy("uid:10001", mail);
        pref.setApplicationPolicy("uid:10002", browser);
        pref.setApplicationPolicy("uid:10004", chat);
        main = launchAgain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
    }

    /**
     * Builds each row through the adapter instead of reading on-screen children, so rows outside
     * the visible area still count. Item texts are joined with single spaces.
     */
    String names(int listId) {
        ListView list = (ListView) main.findViewById(listId);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_text)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    int hint(int id) {
        return main.findViewById(id).getVisibility();
    }

    void drag(int fromListId, int position, int toZoneId) {
        ListView from = (ListView) main.findViewById(fromListId);
        // getChildAt returns only on-screen children, so position must be a visible row. The long
        // press is what marks which app is being dragged.
        from.getChildAt(position).performLongClick();
        // The system's drag: it starts at every zone, then drops on one.
        View zone = main.findViewById(toZoneId);
        zone.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        zone.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
    }

    @Test
    public void zonesFollowSavedPoliciesAndADropMovesTheApp() {
        startWithPolicies(1, 2, 0);
        assertEquals("Chat", names(R.id.neopard_app_list));
        assertEquals("Mail", names(R.id.blocked_app_list));
        assertEquals("Browser", names(R.id.passthrough_app_list));
        assertEquals(View.GONE, hint(R.id.blocking_panel_description));

        drag(R.id.blocked_app_list, 0, R.id.neopard_zone);
        assertEquals("Chat Mail", names(R.id.neopard_app_list));
        assertEquals("", names(R.id.blocked_app_list));
        // A drop on the neopard zone saves policy 0 for the moved app, and the now-empty blocked
        // zone shows its hint again.
        assertEquals(0, pref.getApplicationPolicy("uid:10001"));
        assertEquals(View.VISIBLE, hint(R.id.blocking_panel_description));
    }

    @Test
    public void emptyZonesShowHintsAndUnknownPoliciesNoZone() {
        // Browser's policy 7 matches no zone, so it is in none of the lists, and the blocking and
        // passthrough hints both stay visible.
        startWithPolicies(0, 7, 0);
        assertEquals("Chat Mail", names(R.id.neopard_app_list));
        assertEquals("", names(R.id.passthrough_app_list));
        assertEquals(View.GONE, hint(R.id.saving_panel_description));
        assertEquals(View.VISIBLE, hint(R.id.blocking_panel_description));
        assertEquals(View.VISIBLE, hint(R.id.passthrough_panel_description));
        assertEquals("Drag an app here to block its data.",
                ((TextView) main.findViewById(R.id.blocking_panel_description)).getText().toString());

        // A drop on the zone the app came from keeps it there.
        drag(R.id.neopard_app_list, 1, R.id.neopard_zone);
        assertEquals("Chat Mail", names(R.id.neopard_app_list));
        // Index 0 of the neopard list is Chat here, so Chat is expected in passthrough with policy
        // 2 saved for uid 10004.
        drag(R.id.neopard_app_list, 0, R.id.passthrough_zone);
        assertEquals("Chat", names(R.id.passthrough_app_list));
        assertEquals(View.GONE, hint(R.id.passthrough_panel_description));
        assertEquals(2, pref.getApplicationPolicy("uid:10004"));
    }
}
