/*
 * Exercises owner account settings under Robolectric: choosing the property category that renames
 * the tabs, changing the password, switching off rent reminders, and picking the displayed month.
 * Results are checked both on screen and through direct API calls with the session token.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnerSettingsTest extends ScreenTestBase {
    @Test
    public void firstSignInAsksForTheCategoryThatNamesTheTabs() throws Exception {
        // An owner created with an empty final argument is asked to choose a category on first
        // sign-in.
        owner("0700000200", "owner-pass", "Amina", "");
        signIn("0700000200", "owner-pass", false);
        assertShown("What do you manage?");
        choose("Apartments");
        tap("Continue");
        assertShown("Your rental portfolio");
        assertShown("Apartments");
        tap("Account settings");
        // The same choice can be made again later from account settings.
        menu("Property category");
        assertShown("What do you manage?");
        choose("Rentals");
        tap("Continue");
        assertShown("Rentals");
    }

    @Test
    public void changingThePasswordSignsInAgain() throws Exception {
        property("Baraka");
        signInOwner();
        tap("Account settings");
        menu("Change password");
        type("Current password", "owner-pass");
        type("New password (minimum 8 characters)", "fresh-pass");
        type("Type the new password again", "fresh-pass");
        tap("Save new password");
        assertShown("Password changed. Sign in with your new password.");
        // The old session token is rejected with 401 once the password changes.
        assertEquals(401, call("GET", "/auth/me", null, token).getInt("status"));
        tap("OK");
        // Signs in again by hand with the new password.
        type("Phone number", "0700000100");
        type("Password", "fresh-pass");
        tap("Sign in as house owner");
        assertShown("Your rental portfolio");
    }

    @Test
    public void rentRemindersAreSwitchedOff() throws Exception {
        property("Baraka");
        signInOwner();
        tap("Account settings");
        menu("Rent reminders");
        tap("Automatic SMS reminders");
        tap("Save");
        settle();
        // Turning reminders off clears the server flag and also stops the screen's automatic
        // refresh.
        assertFalse(call("GET", "/auth/me", null, token).getBoolean("reminders_enabled"));
        assertFalse(activity.autoRefresh);
    }

    @Test
    public void monthPickerReloadsTheChosenMonthAndRefusesOtherText() throws Exception {
        property("Baraka");
        signInOwner();
        tap("Month · " + month(0));
        // Free text is refused, while a month in the same form as month() is applied and survives
        // a refresh.
        type("Rent month", "last month");
        tap("Apply");
        assertShown("Check the details.");
        type("Rent month", month(-1));
        tap("Apply");
        assertShown("Month · " + month(-1));
        assertEquals(month(-1), activity.month);
        tap("Refresh");
        assertShown("Month · " + month(-1));
    }
}
