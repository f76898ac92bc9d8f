/*
 * Checks the first screen after launch: the role choice with House owner ticked, and the owner
 * sign-in button.
 */
package com.evverio.owner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ScreenTestBase {
    @Test
    public void launcherOpensTheSignInScreen() {
        launch();
        assertShown("Choose how to sign in");
        assertShown("✓ House owner");
        assertShown("Tenant");
        assertShown("Sign in as house owner");
    }
}
