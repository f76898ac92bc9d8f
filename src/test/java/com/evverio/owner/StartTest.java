package com.evverio.owner;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ScreenTestBase {
    @Test
    public void launcherOpensTheSignInScreen() {
        launch();
        List<String> shown = screen();
        assertTrue(shown.toString(), shown.contains("Choose how to sign in"));
        assertTrue(shown.toString(), shown.contains("✓ House owner"));
        assertTrue(shown.toString(), shown.contains("Tenant"));
        assertTrue(shown.toString(), shown.contains("Sign in as house owner"));
    }
}
