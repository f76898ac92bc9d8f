/*
 * Drives the sign-in and registration screens against the backend. Accounts are made through the
 * API with owner(), then each test types and taps through the screen and checks the messages
 * shown. Some tests also check the result off the screen, either by a direct API call or by using
 * the value in activity.api.tags as a bearer token.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ScreenTestBase {
    @Test
    public void ownerSignsInToTheDashboard() throws Exception {
        owner("0711000001", "secret-pass", "Amina Otieno", "hostels");
        signIn("0711000001", "secret-pass", false);
        assertShown("Your rental portfolio");
        assertShown("Owner · Amina Otieno");
    }

    @Test
    public void emptyPhoneShortPasswordAndWrongPasswordAreRefused() throws Exception {
        owner("0711000002", "secret-pass", "Amina", "hostels");
        launch();
        // The first attempt leaves the phone empty. The second uses "short", five characters,
        // under the minimum of 8. Both get the same message.
        type("Password", "secret-pass");
        tap("Sign in as house owner");
        assertShown("Enter your phone number and password (minimum 8 characters).");
        type("Phone number", "0711000002");
        type("Password", "short");
        tap("Sign in as house owner");
        assertShown("Enter your phone number and password (minimum 8 characters).");
        // A password long enough but wrong gets the other message.
        type("Password", "wrong-pass");
        tap("Sign in as house owner");
        assertShown("Check your phone number, password and whether you selected House owner or Tenant.");
    }

    @Test
    public void newOwnerRegistersWithTheSmsCode() {
        launch();
        tap("New house owner? Create an account");
        type("Name", "Brian Kamau");
        type("Phone number", "0722000003");
        type("Password (minimum 8 characters)", "kamau-pass");
        tap("Send activation code");
        assertShown("Enter the 6-digit code sent by SMS.");
        assertNotNull(lastSms("0722000003"));
        type("SMS activation code", code(lastSms("0722000003")));
        tap("Create account");
        assertShown("What do you manage?");
    }

    @Test
    public void aCodeSentToAnotherPhoneIsRefused() {
        launch();
        tap("New house owner? Create an account");
        type("Name", "Brian");
        type("Phone number", "0722000004");
        type("Password (minimum 8 characters)", "kamau-pass");
        tap("Send activation code");
        assertShown("Enter the 6-digit code sent by SMS.");
        // The phone is changed after the code went to 0722000004, so that code does not belong to
        // this number.
        type("Phone number", "0722000005");
        type("SMS activation code", code(lastSms("0722000004")));
        tap("Create account");
        assertShown("Request and enter the activation code for this phone number first.");
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        owner("0711000006", "old-password", "Amina", "hostels");
        launch();
        type("Phone number", "0711000006");
        tap("Forgot password?");
        tap("Send SMS code");
        assertShown("Enter it below within 5 minutes.");
        type("6-digit SMS code", code(lastSms("0711000006")));
        type("New password (minimum 8 characters)", "new-password");
        type("Type new password again", "new-password");
        tap("Reset password");
        assertShown("Password reset. Sign in with your phone number and new password.");
        // The direct login proves the new password took effect; call adds the HTTP status.
        assertEquals(200, call("POST", "/auth/login", FManageActivity.jsonOf("phone", "0711000006", "password", "new-password"), null).getInt("status"));
    }

    @Test
    public void savedSessionOpensTheDashboardAndA401ReturnsToSignIn() throws Exception {
        owner("0711000007", "secret-pass", "Amina", "rentals");
        signIn("0711000007", "secret-pass", false);
        assertShown("Your rental portfolio");
        String token = (String) activity.api.tags;
        // Destroying and relaunching checks that a saved session opens the dashboard without
        // typing.
        controller.pause().stop().destroy();
        launch();
        assertShown("Your rental portfolio");
        assertShown("Owner · Amina");
        // Logging the token out behind the app's back makes the next request, from Refresh, end in
        // the expired-session message.
        call("POST", "/auth/logout", FManageActivity.jsonOf(), token);
        tap("Refresh");
        assertShown("Your session has expired. Please sign in again.");
        tap("OK");
        assertShown("Choose how to sign in");
    }

    @Test
    public void signOutEndsTheSessionUnlessAPaymentWaits() throws Exception {
        owner("0711000008", "secret-pass", "Amina", "hostels");
        signIn("0711000008", "secret-pass", false);
        String token = (String) activity.api.tags;
        // Any non-empty pendingPayment blocks sign-out; the empty string lets it through.
        activity.pendingPayment = "{}";
        tap("Account settings");
        menu("Sign out");
        assertShown("Confirm the pending payment before signing out.");
        tap("OK");
        activity.pendingPayment = "";
        tap("Account settings");
        menu("Sign out");
        assertShown("Choose how to sign in");
        settle();
        // The server session may end after the screen changes, so /auth/me is polled up to 50
        // times, 50 ms apart, before the 401 is asserted.
        for (int i = 0; i < 50 && call("GET", "/auth/me", null, token).getInt("status") != 401; i++) Thread.sleep(50);
        assertEquals(401, call("GET", "/auth/me", null, token).getInt("status"));
        assertTrue(activity.api.tags.toString().isEmpty());
    }
}
