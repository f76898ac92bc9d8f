/*
 * Drives the owner's Tenants and Payments screens. Hostels, houses and sometimes tenancies are
 * made through the API. The owner then signs in and adds, edits, ends, archives and restores
 * tenancies from each row's More actions menu. Results are checked on screen, in the backend's SMS
 * list, through direct API calls, or in the activity's cached leases.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TenantsTest extends ScreenTestBase {
    @Test
    public void tenantsAreAddedWithALoginSmsAndFoundByNameOrPhone() throws Exception {
        JSONObject baraka = property("Baraka");
        unit(baraka, "B1");
        unit(baraka, "B2");
        signInOwner();
        tap("Payments");
        tap("Record payment");
        // Recording a payment is refused while no tenant exists.
        assertShown("Add a tenant first.");
        tap("OK");
        tap("Tenants");
        for (String[] tenant : new String[][]{{"Wanjiru Mwangi", "0733000001"}, {"Otieno Ouma", "0733000002"}}) {
            tap("Add tenant");
            type("Tenant name", tenant[0]);
            type("Phone number", tenant[1]);
            type("Monthly rent (KES)", "8000");
            tap("Save tenant");
            assertShown("Login SMS sent to " + tenant[1] + ".");
            tap("OK");
            // The login SMS gives the phone number as the temporary password.
            assertTrue(lastSms(tenant[1]).contains("temporary password " + tenant[1]));
        }
        assertShown("2 tenants");
        // The search still finds 0733000002 when the input has brackets, spaces and a dash.
        type("Search by name or phone number", "(0733) 000-002");
        assertShown("1 tenant");
        assertShown("Otieno Ouma");
        type("Search by name or phone number", "nobody");
        assertShown("No match. Check the name or phone number.");
        // The search is cleared before the month filter changes, so the empty list comes from the
        // filter alone.
        type("Search by name or phone number", "");
        choose("Previous arrears");
        assertShown("No tenants for this month.");
        tap("Add tenant");
        // The test expects Add tenant to be refused now that Baraka's two houses have tenants.
        assertShown("Add a hostel and an available house first.");
    }

    @Test
    public void tenantMenuEditsContactSetsLoginAndResendsTheSms() throws Exception {
        lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        signInOwner();
        tap("Tenants");
        // Index 0 is the first row's More actions button in tree order.
        tap("More actions", 0);
        menu("Resend login SMS");
        backend.sms.clear();
        tap("Send login SMS");
        assertShown("Login SMS sent to 0733000001.");
        tap("OK");
        tap("More actions", 0);
        menu("Edit tenant information");
        type("Tenant name", "Wanjiru Mwangi");
        type("Phone number", "0733000009");
        tap("Save tenant information");
        assertShown("Phone: 0733000009");
        assertShown("Wanjiru Mwangi");
        tap("More actions", 0);
        menu("Set tenant login");
        type("New password (minimum 8 characters)", "tenant-pass");
        tap("Save tenant login");
        settle();
        // Logging in with the edited phone and the new password proves both changes reached the
        // backend.
        assertEquals(200, call("POST", "/auth/tenant/login", FManageActivity.jsonOf("phone", "0733000009", "password", "tenant-pass"), null).getInt("status"));
        tap("More actions", 0);
        menu("View statement / share PDF");
        tap("Close");
        // The activity's cached lease now marks the tenant account ready.
        assertTrue(activity.findById("leases", activity.listOf("leases").get(0).optString("id")).optBoolean("tenant_account_ready"));
    }

    @Test
    public void endedTenancyMovesToHistoryAndIsRemovedAndRestored() throws Exception {
        lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        signInOwner();
        tap("Tenants");
        tap("More actions", 0);
        menu("End tenancy");
        tap("End tenancy now");
        // The first tap picks ending now, and the second confirms it.
        tap("End now");
        assertShown("0 tenants");
        tap("History");
        assertShown("1 tenant");
        assertShown("Ended immediately on");
        tap("More actions", 0);
        menu("Remove from dashboard");
        tap("Remove");
        assertShown("0 tenants");
        tap("Show removed tenancies");
        assertShown("Archived tenancy · balance retained");
        tap("More actions", 0);
        menu("Restore tenancy");
        tap("Restore");
        assertShown("1 tenant");
        // The restored lease is no longer archived in the activity's cached list.
        assertFalse(FManageActivity.isArchived(activity.listOf("leases").get(0)));
    }

    @Test
    public void unpaidListsTenantsStillOwing() throws Exception {
        JSONObject baraka = property("Baraka");
        JSONObject paid = lease(unit(baraka, "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        lease(unit(baraka, "B2"), "Otieno", "0733000002", 600000, month(0) + "-01");
        // Only Wanjiru's lease is paid in full for this month, so Otieno alone is unpaid.
        pay(paid, 800000, month(0));
        signInOwner();
        tap("Unpaid");
        assertShown("1 tenant");
        assertShown("Otieno");
        // contains on the screen list checks whole texts, unlike the substring match of
        // assertShown.
        assertFalse(screen().contains("Wanjiru"));
    }

    @Test
    public void depositAndBillsAreChargedAndRemoved() throws Exception {
        lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        signInOwner();
        tap("Tenants");
        tap("More actions", 0);
        menu("Deposit & bills");
        tap("Add charge");
        type("Amount owed (KES)", "5000");
        tap("Save charge");
        // The new 5,000 charge is filed as a deposit, as the DEPOSIT line below shows.
        assertShown("Deposit & bills owed: KES 5,000.00");
        tap("More actions", 0);
        menu("Deposit & bills");
        assertShown("DEPOSIT: owed KES 5,000.00");
        tap("Remove charge");
        type("Reason (5+ characters)", "Charged twice");
        // The text now appears at least twice on top, and index 1 taps the second match in tree
        // order.
        tap("Remove charge", 1);
        settle();
        tap("Close");
        tap("More actions", 0);
        menu("Deposit & bills");
        assertShown("Voided");
        // A voided charge stays listed but owes nothing, which brings the deposit back to 0.
        assertShown("DEPOSIT: owed KES 0.00");
    }
}
