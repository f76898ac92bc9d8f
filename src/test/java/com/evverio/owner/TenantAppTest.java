/*
 * Drives the tenant's side of the app. Each test has the owner create a hostel, house and tenancy
 * through the API, signs the tenant in, and checks balances, invoices and M-Pesa payments. The
 * backend's gateway map holds each payment request. Tests count its entries to tell a retry from a
 * new request, and change an entry's status to play the gateway's answer. A pending request is
 * also saved in activity.prefs under pendingRequestKey, and tests check that it is cleared.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TenantAppTest extends ScreenTestBase {
    /**
     * Set by tenant(); tests use its id for invoices, charges and payments.
     */
    private JSONObject lease;

    /** A tenant of Baraka B1 from last month, with its own password unless temporary. */
    private void tenant(boolean temporary) throws Exception {
        lease = lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(-1) + "-01");
        // Without the access call the tenant keeps the temporary login, whose password is the
        // phone number, as the welcome-screen test shows.
        if (!temporary) {
            call("POST", "/leases/" + lease.getString("id") + "/access",
                    FManageActivity.jsonOf("phone", "0733000001", "password", "tenant-pass"), token);
        }
    }

    private void openPayForm() {
        tap("Pay · M-Pesa");
        // The paybill text shows the form is open before any field is typed.
        assertShown("Paybill 123456.");
    }

    /** Signs the tenant in and asks M-Pesa for KES 8,000 of rent. */
    private void payRent() throws Exception {
        tenant(false);
        signIn("0733000001", "tenant-pass", true);
        openPayForm();
        type("Rent (whole KES)", "8000");
        tap("Pay with M-Pesa");
        assertShown("Payment pending.");
    }

    private JSONObject onlyRequest() {
        // Exactly one entry proves no second request was made. The returned object is the stored
        // entry, so put on it changes what the backend reports.
        assertEquals(1, backend.gateway.size());
        return backend.gateway.values().iterator().next();
    }

    @Test
    public void tenantSignsInToMyRent() throws Exception {
        tenant(false);
        signIn("0733000001", "tenant-pass", true);
        assertShown("My rent");
        assertShown("Tenant · Wanjiru");
    }

    @Test
    public void temporaryPasswordIsChangedFromTheWelcomeScreen() throws Exception {
        tenant(true);
        signIn("0733000001", "0733000001", true);
        assertShown("Welcome to Homebase Rentals");
        tap("Change temporary password");
        type("Current password", "0733000001");
        type("New password (minimum 8 characters)", "my-own-pass");
        type("Type the new password again", "my-own-pass");
        tap("Save new password");
        assertShown("Password changed. Sign in with your new password.");
        assertEquals("accepted", call("GET", "/records", null, token).getJSONArray("leases").getJSONObject(0).getString("welcome_sms_state"));
        tap("OK");
        assertShown("Sign in as tenant");
    }

    @Test
    public void myRentShowsOwnBalancesBillsAndStatement() throws Exception {
        tenant(false);
        pay(lease, 500000, month(-1));
        call("POST", "/charges", FManageActivity.jsonOf("request_id", "r1", "lease_id", lease.getString("id"), "kind", "water",
                "amount_minor", 45000, "charge_month", month(0), "note", ""), token);
        signIn("0733000001", "tenant-pass", true);
        // Rent of 8,000 from last month through this month comes to 16,000. The 5,000 paid leaves
        // 11,000, and the 450 water bill makes 11,450.
        assertShown("Rent you still owe");
        assertShown("KES 11,000.00");
        assertShown("Total outstanding");
        assertShown("KES 11,450.00");
        assertShown("All recorded payments");
        tap("Deposit & bill details");
        assertShown("WATER: owed KES 450.00");
        tap("Close");
        tap("Statement / share PDF");
        assertShown("Tenant statement");
        assertShown("Payments: KES 5,000.00");
    }

    @Test
    public void invoiceIsPaidByMpesaAndASavedRequestIsRetriedNotRepeated() throws Exception {
        tenant(false);
        call("POST", "/invoices", FManageActivity.jsonOf("lease_id", lease.getString("id"), "rent_month", month(0),
                "due_date", month(0) + "-28", "note", "December rent"), token);
        signIn("0733000001", "tenant-pass", true);
        tap("Invoices & due dates");
        assertShown("Invoice · " + month(0));
        assertShown("December rent");
        tap("Pay invoice · M-Pesa");
        // The form fills 16000, the two months of 8,000 rent still owed.
        assertShown("16000");
        tap("Pay with M-Pesa");
        assertShown("Payment pending. Complete the prompt if one appears.");
        JSONObject request = onlyRequest();
        assertEquals(1600000, request.getLong("amount_minor"));
        // The request saved in prefs carries the same id as the gateway entry, which lets the
        // retry reuse it.
        assertEquals(request.getString("id"), new JSONObject(activity.prefs.getSecret(activity.pendingRequestKey())).getString("request_id"));
        tap("Close");
        tap("Pay invoice · M-Pesa");
        assertShown("Previous payment request");
        tap("Retry same request");
        assertShown("Payment pending.");
        // There is still one gateway entry after the retry, so the saved request was sent again
        // rather than a new one made.
        onlyRequest();
    }

    @Test
    public void payFormRefusesAmountsOutsideWholeShillingsOneTo150000() throws Exception {
        tenant(false);
        signIn("0733000001", "tenant-pass", true);
        openPayForm();
        // 0.50 and 100.50 are not whole shillings, and 150001 is above the cap; each is refused.
        for (String amount : new String[]{"0.50", "150001", "100.50"}) {
            type("Rent (whole KES)", amount);
            tap("Pay with M-Pesa");
            assertShown("Enter whole KES amounts totalling 1–150,000.");
        }
        // Refused amounts leave no gateway request and no saved request.
        assertTrue(backend.gateway.isEmpty());
        assertEquals("", activity.prefs.getSecret(activity.pendingRequestKey()));
    }

    @Test
    public void paidStatusClearsTheSavedRequestAndReloads() throws Exception {
        payRent();
        onlyRequest().put("status", "paid").put("receipt", "QK12AB34");
        tap("Check status");
        assertShown("Payment confirmed. Receipt: QK12AB34.");
        assertEquals("", activity.prefs.getSecret(activity.pendingRequestKey()));
    }

    @Test
    public void failedStatusEndsThePollAndClearsTheSavedRequest() throws Exception {
        payRent();
        onlyRequest().put("status", "failed");
        // idleFor advances the looper clock by 15 s so that scheduled status polls run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertShown("Payment was not completed. No payment was credited.");
        assertEquals("", activity.prefs.getSecret(activity.pendingRequestKey()));
        // Setting the entry back to pending and advancing 30 s more must leave the failure shown,
        // which proves the poll stopped.
        onlyRequest().put("status", "pending");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        sleep(500);
        assertShown("Payment was not completed.");
    }

    @Test
    public void paymentsTabListsOwnPaymentsAndRequests() throws Exception {
        tenant(false);
        // Two payments of 3,000 and 2,000 for this month show as 2 payments totalling 5,000.
        pay(lease, 300000, month(0));
        pay(lease, 200000, month(0));
        signIn("0733000001", "tenant-pass", true);
        tap("View payments");
        assertShown("2 payments");
        assertShown("KES 5,000.00");
        tap("M-Pesa requests");
        // Payments recorded by the owner are not M-Pesa requests, so that list is empty.
        assertShown("No M-Pesa requests yet.");
    }

    @Test
    public void ownerListsMpesaRequestsAndChecksOne() throws Exception {
        tenant(false);
        String tenantToken = call("POST", "/auth/tenant/login", FManageActivity.jsonOf("phone", "0733000001", "password", "tenant-pass"), null).getString("access_token");
        // amount_kes 8000 is in whole shillings, while the rent allocation 800000 is in minor
        // units.
        call("POST", "/gateway/pay", FManageActivity.jsonOf("request_id", "req-1", "phone", "0733000001", "amount_kes", 8000,
                "rent_month", month(0), "allocations", FManageActivity.jsonOf("rent", 800000)), tenantToken);
        signInOwner();
        tap("Account settings");
        menu("M-Pesa requests");
        settle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Each item in the owner's list joins tenant name, amount and status.
        assertEquals("Wanjiru · KES 8,000.00 · pending", shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        assertShown("Payment pending. Complete the prompt if one appears.");
    }
}
