/*
 * Runs owner money screens under Robolectric against the test backend: overview totals and counts,
 * recording and retrying payments, voiding a payment, sending invoices and reminders, and carried
 * balances. Fixtures are set up through API helpers before signing in, and amounts are in minor
 * units.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends ScreenTestBase {
    @Test
    public void overviewTotalsCountsAndFollowUpCards() throws Exception {
        // Three houses: B1 leased at 8,000, B2 leased at 6,000, and B3 vacant. B1 then receives
        // 3,000.
        JSONObject baraka = property("Baraka");
        JSONObject partial = lease(unit(baraka, "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        lease(unit(baraka, "B2"), "Otieno", "0733000002", 600000, month(0) + "-01");
        unit(baraka, "B3");
        pay(partial, 300000, month(0));
        signInOwner();
        assertShown("KES 3,000.00");
        // Outstanding is 8,000 + 6,000 - 3,000 = 11,000. Both leases need follow-up, one partial
        // and one unpaid.
        assertShown("KES 11,000.00");
        assertShown("Rent to follow up · 2");
        assertShown("Partially paid");
        assertShown("Unpaid");
        assertEquals("1", vacantAndOccupied()[0]);
        assertEquals("2", vacantAndOccupied()[1]);
        tap("Wanjiru, Baraka · HOUSE B1");
        assertShown("Wanjiru · Baraka · HOUSE B1");
        tap("Close");
        tap("Vacant houses:");
        assertShown("HOUSE B3");
        assertShown("1 houses");
        assertEquals("Vacant", activity.houseFilter);
        tap("Tenants");
        // The search leaves Otieno as the only tenant, so action menu 0 is theirs.
        type("Search by name or phone number", "Otieno");
        tap("More actions", 0);
        menu("End tenancy");
        tap("End tenancy now");
        tap("End now");
        tap("Overview");
        // Ending the tenancy moves B2 to vacant: 2 vacant, 1 occupied.
        assertEquals("2", vacantAndOccupied()[0]);
        assertEquals("1", vacantAndOccupied()[1]);
        tap("Vacant houses:");
        assertShown("2 houses");
    }

    /**
     * Reads the value shown right after each overview label in the screen's text list. The labels
     * include the double space and arrow exactly as displayed.
     */
    private String[] vacantAndOccupied() {
        java.util.List<String> shown = screen();
        return new String[]{shown.get(shown.indexOf("Vacant houses  ›") + 1), shown.get(shown.indexOf("Occupied houses  ›") + 1)};
    }

    @Test
    public void recordedPaymentsAddUpLiveAndAreSaved() throws Exception {
        lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        signInOwner();
        tap("Record payment");
        // Three decimal places are flagged while typing and refused again on save.
        type("Rent received (KES)", "12.345");
        assertShown("Check the amounts entered.");
        tap("Save payment");
        assertShown("Check the details. Amounts can have up to two decimal places.");
        type("Rent received (KES)", "5000");
        tap("Water");
        type("Water amount (KES)", "500");
        // 5,000 rent plus 500 water.
        assertShown("Total: KES 5,500.00");
        assertShown("Water: KES 500.00");
        tap("Save payment");
        assertShown("Payments received · " + month(0));
        assertShown("1 payment");
        // A successful save clears the pending payment record.
        assertEquals("", activity.pendingPayment);
        tap("Record payment");
        type("Rent received (KES)", "3000");
        tap("Save payment");
        assertShown("2 payments");
        // Two payments: 5,500 + 3,000 = 8,500.
        assertShown("KES 8,500.00");
    }

    @Test
    public void retryingAPendingPaymentResendsTheSameKey() throws Exception {
        JSONObject lease = lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        signInOwner();
        JSONObject body = FManageActivity.jsonOf("lease_id", lease.getString("id"), "amount_minor", 400000,
                "rent_month", month(0), "received_date", month(0) + "-03", "method", "Cash", "reference", "",
                "allocations", FManageActivity.jsonOf("rent", 400000));
        // Simulates a save that was never confirmed: the same pending JSON with key "key-1" is put
        // in the field and in the secret preferences.
        activity.pendingPayment = FManageActivity.jsonOf("key", "key-1", "body", body).toString();
        activity.prefs.putSecret("pending", activity.pendingPayment);
        tap("Payments");
        assertShown("Payment needs confirmation");
        // Recording another payment is blocked while one is pending.
        tap("Record payment");
        assertShown("Confirm the pending payment before recording another.");
        tap("OK");
        tap("Retry pending payment");
        assertShown("1 payment");
        assertEquals("", activity.prefs.getSecret("pending"));
        // Sending the same key again after success must not add a payment: the count stays at 1
        // and the total at 4,000.
        activity.pendingPayment = FManageActivity.jsonOf("key", "key-1", "body", body).toString();
        activity.retryPendingPayment();
        settle();
        tap("Refresh");
        assertShown("1 payment");
        assertShown("KES 4,000.00");
    }

    @Test
    public void correctedPaymentIsStruckOutOfTheTotal() throws Exception {
        JSONObject lease = lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        // Two payments total 7,000 before one is corrected.
        pay(lease, 500000, month(0));
        pay(lease, 200000, month(0));
        signInOwner();
        tap("Payments");
        assertShown("KES 7,000.00");
        assertShown("2 payments");
        tap("More actions", 0);
        menu("Correct payment");
        // "typo" has four characters, one short of the minimum.
        type("Correction reason (5+ characters)", "typo");
        tap("Void payment");
        assertShown("Give a reason of at least 5 characters.");
        type("Correction reason (5+ characters)", "Entered twice");
        tap("Void payment");
        assertShown("Corrected · excluded");
        assertShown("1 payment");
        assertShown("Entered twice");
    }

    @Test
    public void invoicesAreSentListedAndReminded() throws Exception {
        JSONObject baraka = property("Baraka");
        lease(unit(baraka, "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        lease(unit(baraka, "B2"), "Otieno", "0733000002", 600000, month(0) + "-01");
        signInOwner();
        tap("Invoices");
        assertShown("No invoices yet");
        // Otieno's invoice is sent first. The reminder goes through action menu 0 and reaches
        // Otieno's number with Otieno's 6,000 rent, so that row comes first in the list.
        for (String tenant : new String[]{"Otieno · B2", "Wanjiru · B1"}) {
            tap("Send invoice");
            choose(tenant);
            type("Due date", month(0) + "-28");
            tap("Send to tenant account");
            assertShown("Invoice is available in the tenant account.");
            tap("OK");
        }
        assertShown("Otieno");
        assertShown("KES 8,000.00");
        assertShown("Due " + month(0) + "-28");
        tap("More actions", 0);
        menu("Send reminder SMS");
        tap("Send SMS reminder");
        assertShown("Reminder sent to");
        assertTrue(lastSms("0733000002") != null && lastSms("0733000002").startsWith("Rent reminder: KES 6,000.00"));
    }

    @Test
    public void ledgerCarriesArrearsAndCreditAndLeavesVoidedPaymentsOut() throws Exception {
        JSONObject baraka = property("Baraka");
        // Both leases start last month at 8,000. Wanjiru's second payment of 3,000 is voided,
        // leaving 3,000 owed, so this month's total due is 11,000. Otieno paid 10,000 last month,
        // a 2,000 credit, so this month's total due is 6,000. After this month's 2,000, Otieno's
        // balance is 4,000 and partially paid.
        JSONObject owing = lease(unit(baraka, "B1"), "Wanjiru", "0733000001", 800000, month(-1) + "-01");
        JSONObject ahead = lease(unit(baraka, "B2"), "Otieno", "0733000002", 800000, month(-1) + "-01");
        pay(owing, 500000, month(-1));
        String voided = pay(owing, 300000, month(-1)).getString("id");
        call("POST", "/payments/" + voided + "/void", FManageActivity.jsonOf("reason", "Bounced cheque"), token);
        pay(ahead, 1000000, month(-1));
        pay(ahead, 200000, month(0));
        signInOwner();
        // The previous-unpaid filter shows only the tenant in arrears, and "All balances" adds the
        // one in credit.
        tap("Previous unpaid rent:");
        assertShown("Previous balance: KES 3,000.00");
        assertShown("Total due: KES 11,000.00");
        assertShown("1 tenant");
        choose("All balances");
        assertShown("Previous credit: KES 2,000.00");
        assertShown("Total due: KES 6,000.00");
        assertShown("Partially paid");
        assertShown("Balance: KES 4,000.00");
    }
}
