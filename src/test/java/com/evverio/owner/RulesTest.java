/*
 * Unit-checks FManageActivity rules under Robolectric without a backend: when a tenancy counts as
 * ended for the selected month, which lease is active on a house, how typed amounts become minor
 * units, and how labels follow the property category.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ScreenTestBase {
    /**
     * The cast passes the pairs as the varargs array itself rather than as one element.
     */
    private static JSONObject lease(String... keysAndValues) {
        return FManageActivity.jsonOf((Object[]) keysAndValues);
    }

    @Test
    public void tenancyEndsAfterItsLastDayAtAPastMonthEnd() {
        launch();
        // February 2025 ends on the 28th. An end date or end month inside the month does not count
        // as ended; anything earlier does.
        activity.month = "2025-02";
        assertFalse(activity.isEndedOrPast(lease("end_date", "2025-02-28")));
        assertTrue(activity.isEndedOrPast(lease("end_date", "2025-02-27")));
        assertFalse(activity.isEndedOrPast(lease("end_month", "2025-02")));
        assertTrue(activity.isEndedOrPast(lease("end_month", "2025-01")));
        // An ended_at time on the last day counts as ended, while one on March 1 does not.
        assertTrue(activity.isEndedOrPast(lease("ended_at", "2025-02-28T23:00:00+03:00")));
        assertFalse(activity.isEndedOrPast(lease("ended_at", "2025-03-01T08:00:00+03:00")));
    }

    @Test
    public void activeLeaseHasStartedAndNotEndedByTheMonthEnd() throws Exception {
        launch();
        activity.month = "2025-02";
        JSONObject unit = lease("id", "u1");
        // None of these is active on u1 in February: one starts in March, one ended in January,
        // and one belongs to another house.
        JSONArray leases = new JSONArray()
                .put(lease("id", "future", "unit_id", "u1", "start_date", "2025-03-01"))
                .put(lease("id", "gone", "unit_id", "u1", "start_month", "2024-11", "end_date", "2025-01-31"))
                .put(lease("id", "other", "unit_id", "u2", "start_month", "2025-01"));
        activity.data = new JSONObject().put("leases", leases);
        assertNull(activity.findActiveLease(unit));
        // A lease that starts and ends within February is active.
        leases.put(lease("id", "current", "unit_id", "u1", "start_month", "2025-02", "end_date", "2025-02-28"));
        assertEquals("current", activity.findActiveLease(unit).getString("id"));
    }

    /**
     * Five fields in the order rent, deposit, electricity, water, then a fifth. Missing amounts
     * are left blank.
     */
    private EditText[] fields(String... amounts) {
        EditText[] fields = new EditText[5];
        for (int i = 0; i < 5; i++) {
            fields[i] = new EditText(activity);
            fields[i].setText(i < amounts.length ? amounts[i] : "");
        }
        return fields;
    }

    @Test
    public void amountsBecomeMinorUnitsAndBadAmountsAreRefused() {
        launch();
        // Blank reads as 0 and spaces are trimmed. 1500.5 gives 150050, 20 gives 2000, 0.05 gives
        // 5, and the total is 150050 + 2000 + 5 = 152055.
        JSONObject allocation = FManageActivity.parseAmounts(fields("1500.5", "", " 20 ", "0.05"));
        assertEquals(150050, allocation.optLong("rent"));
        assertEquals(0, allocation.optLong("deposit"));
        assertEquals(2000, allocation.optLong("electricity"));
        assertEquals(5, allocation.optLong("water"));
        assertEquals(152055, FManageActivity.totalAllocated(allocation));
        // Refused: three decimals, a thousands comma, a negative sign, and letters.
        for (String bad : new String[]{"12.345", "1,500", "-1", "abc"}) {
            try {
                FManageActivity.parseAmounts(fields(bad));
                fail(bad);
            } catch (IllegalArgumentException refused) {
                assertEquals("Check the payment amounts.", refused.getMessage());
            }
        }
    }

    @Test
    public void labelsFollowThePropertyCategory() {
        launch();
        // The plural heading, the add action and the name label change with the category, while a
        // lone capitalised "Hostel" stays as it is.
        String text = "HOSTELS · Add hostel · HOSTEL name · Hostel";
        activity.propertyCategory = "apartments";
        assertEquals("Apartments · Add apartment · Apartment name · Hostel", activity.localizeLabel(text));
        activity.propertyCategory = "rentals";
        assertEquals("Rentals · Add rental · Rental name · Hostel", activity.localizeLabel(text));
        activity.propertyCategory = "hostels";
        assertEquals("Hostels · Add hostel · Hostel name · Hostel", activity.localizeLabel(text));
        // An empty category gives the same wording as "hostels".
        activity.propertyCategory = "";
        assertEquals("Hostels · Add hostel · Hostel name · Hostel", activity.localizeLabel(text));
    }
}
