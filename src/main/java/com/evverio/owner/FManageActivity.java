/*
 * Runs the whole owner and tenant rental screen in one activity, building every view in code
 * instead of from layout files. On creation it sets up the HTTP client and reads the saved sign-in
 * from an encrypted preference store, then shows either the sign-in/registration form or a loading
 * screen while /auth/me is fetched. The fetched account sits in two shared JSON objects: data
 * holds lists such as properties, units, leases, payments and extra_charges, and summary holds the
 * viewed month's totals and tenant roster. showDashboard draws the header and tab grid, and
 * renderTab redraws the content column from those objects according to tab, month and tenantMode.
 * The busy flag stops overlapping requests and dialogs, and money always travels as long minor
 * units that formatKes turns into KES text. Labels containing HOSTEL are rewritten for the chosen
 * property category.
 */
package com.evverio.owner;

import app.owner.ActionClickListener;
import app.owner.ActionDialog;
import app.owner.ActionMenuListener;
import app.owner.ActionRunner;
import app.owner.ActivityTask;
import app.owner.ApiCallback;
import app.owner.ApiException;
import app.owner.ChangeWatcher;
import app.owner.CheckedChangeRunner;
import app.owner.DashboardClickListener;
import app.owner.DelegatingClickListener;
import app.owner.DialogConsumer;
import app.owner.DialogTaskRunnable;
import app.owner.DismissListener;
import app.owner.EncryptedVault;
import app.owner.FlagClickListener;
import app.owner.GuardedClickListener;
import app.owner.InsetsListener;
import app.owner.JsonSortComparator;
import app.owner.LoginClickListener;
import app.owner.MenuAnchorListener;
import app.owner.MenuClickListener;
import app.owner.NoOpResponseCallback;
import app.owner.NoOpTask;
import app.owner.NullChecks;
import app.owner.OwnerFormConsumer;
import app.owner.PaymentFormConsumer;
import app.owner.PickerClickListener;
import app.owner.PropertyListLoader;
import app.owner.RegisterCodeClickListener;
import app.owner.RequestBuilder;
import app.owner.ResponseHandler;
import app.owner.SpinnerSelectListener;
import app.owner.TaskRunner;
import app.owner.TenantFormConsumer;
import app.owner.ToggleClickListener;
import app.owner.TotalWatcher;
import app.owner.UiAction;
import app.owner.UnitOrderComparator;
import app.owner.ViewClickListener;
import app.owner.VisibilityToggleListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mjcoke.kejaflow.R;

import util.TextComparator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FManageActivity extends Activity {

    /**
     * Grey used for secondary text, card strokes, input borders and hints in every builder below;
     * static because the static helpers and field styling read it without an instance.
     */
    public static final int mutedColor = Color.rgb(90, 90, 90);

    /**
     * Read from the brand_primary colour resource at the start of onCreate; every view builder
     * reads it, so nothing may be built before that assignment.
     */
    public int accentColor;
    /**
     * Shared request client; onCreate fills its executor, handler, HTTP client, base URL and
     * token, and an empty token is how the rest of the class tells that no one is signed in.
     */
    public RequestBuilder api;
    /**
     * Encrypted key-value store holding server, token, owner, owner_id, pending and role, plus the
     * per-owner request entry named by pendingRequestKey.
     */
    public EncryptedVault prefs;
    /**
     * Replaced by setupRoot on every full-screen rebuild, so views hung on the old root disappear
     * with it.
     */
    public LinearLayout rootLayout;
    /**
     * Scrolling column that renderTab clears and refills; showAuthScreen sets it to null, which
     * turns renderTab into a no-op, and addCard needs it non-null.
     */
    public LinearLayout contentLayout;
    /**
     * data.length() == 0 tells loadAccount that nothing has loaded yet; signOut and a 401 in
     * handleError swap in fresh empty objects instead of clearing the old ones.
     */
    public JSONObject data = new JSONObject(), summary = new JSONObject();
    /**
     * Viewed month as a YearMonth string in yyyy-MM form, taken in the Nairobi zone so the default
     * month follows that zone rather than the device's; it also goes into request query strings.
     */
    public String month = YearMonth.now(ZoneId.of("Africa/Nairobi")).toString();
    /**
     * Must match one of the tab labels built in showDashboard, exactly and in upper case for
     * HOSTELS, or no tab shows as selected and renderTab falls to its default branch.
     */
    public String tab = "Overview";
    public String ownerName = "Owner";
    public String ownerId = "";
    /**
     * JSON text with "body" and "key" members that retryPendingPayment resends; while it is
     * non-empty, signOut and recordPayment refuse to go on.
     */
    public String pendingPayment = "";
    /**
     * Set before a request owned by this screen starts; loadAccount, loadStatement,
     * submitGatewayPayment, pollGatewayStatus, retryPendingPayment and showFormDialog return early
     * while it is true, and renderTab shows only "Loading…" under the controls.
     */
    public boolean busy = false;
    /**
     * True when the saved role is "tenant"; it switches the tab set, removes owner-only actions
     * and picks the tenant request paths.
     */
    public boolean tenantMode = false;
    /**
     * Expected to be "hostels", "apartments" or "rentals"; any other value, including empty, makes
     * propertyLabel fall back to Hostel.
     */
    public String propertyCategory = "";
    public boolean autoRefresh = true;
    /**
     * Main-looper handler used for the delayed payment-status check;
     * removeCallbacksAndMessages(null) in onDestroy and showPaymentStatus drops every pending post
     * at once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Saved across recreation by onSaveInstanceState. houseFilter must be one of the house spinner
     * entries, and tenantFilter "all" and "arrears" select spinner positions 1 and 2, with
     * anything else selecting 0.
     */
    public String houseFilter = "All", houseQuery = "", tenantFilter = "current";

    /**
     * Gives the "as of" ISO date used for occupancy and tenancy checks: today when the viewed
     * month is the current month, otherwise the last day of the viewed month, so a past February
     * in a non-leap year gives its 28th. Callers compare the result with other ISO strings by
     * compareTo, which orders yyyy-MM-dd text the same way as the dates.
     */
    public final String currentDateString() {
        LocalDate today = LocalDate.now(ZoneId.of("Africa/Nairobi"));
        // Compares yyyy-MM strings, so any month other than today's month in the Nairobi zone
        // counts as past or future and takes the end-of-month branch.
        if (month.equals(YearMonth.from(today).toString())) {
            return today.toString();
        }
        return YearMonth.parse(month).atEndOfMonth().toString();
    }

    /**
     * Builds and configures the request client, then restores view state and the saved sign-in,
     * and finally picks the first screen from whether a token was found.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accentColor = getColor(R.color.brand_primary);
        RequestBuilder client = new RequestBuilder(0);
        // The client gets its own single-thread executor, which onDestroy shuts down, and a
        // main-looper handler.
        client.url = Executors.newSingleThreadExecutor();
        client.headers = new Handler(Looper.getMainLooper());
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        httpBuilder.readTimeout(65L, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(20L, TimeUnit.SECONDS);
        httpBuilder.callTimeout(75L, TimeUnit.SECONDS);
        httpBuilder.followRedirects(false);
        httpBuilder.followSslRedirects(false);
        httpBuilder.retryOnConnectionFailure(false);
        httpBuilder.eventListenerFactory(new NoOpResponseCallback(0));
        client.body = httpBuilder.build();
        client.method = "";
        client.tags = "";
        getApplicationContext();
        api = client;
        prefs = new EncryptedVault(this);
        // A bundle exists only when the activity is recreated, for example after rotation; on a
        // fresh start the field defaults stay.
        if (savedInstanceState != null) {
            month = savedInstanceState.getString("month", month);
            tab = savedInstanceState.getString("tab", tab);
            houseFilter = savedInstanceState.getString("house_filter", houseFilter);
            houseQuery = savedInstanceState.getString("house_query", houseQuery);
            tenantFilter = savedInstanceState.getString("tenant_filter", tenantFilter);
        }
        // A saved "Properties" tab is renamed to the current HOSTELS label; without this,
        // renderTab would find no matching case and show payments through its default branch.
        if (tab.equals("Properties")) tab = "HOSTELS";
        try {
            /* A different saved server invalidates the saved sign-in. */
            if (!prefs.getSecret("server").equals("https://api.rentals.example/api/index.php")) {
                // Clears the whole saved session, but the per-owner request entry from
                // pendingRequestKey is not in this list and stays.
                for (String key : new String[]{"token", "owner", "owner_id", "pending", "role"}) {
                    prefs.removeSecret(key);
                }
                prefs.putSecret("server", "https://api.rentals.example/api/index.php");
            }

            /* Point the client at the server and the saved sign-in. */
            api.method = "https://api.rentals.example/api/index.php";
            api.tags = prefs.getSecret("token");
            ownerName = prefs.getSecret("owner");
            ownerId = prefs.getSecret("owner_id");
            pendingPayment = prefs.getSecret("pending");
            // Only the exact role "tenant" switches on tenant mode; any other or missing role
            // opens the owner view.
            tenantMode = prefs.getSecret("role").equals("tenant");
        } catch (Exception authError) {
            api.tags = "";
            prefs.removeSecret("token");
        }
        // An empty token means no session; otherwise loadAccount fetches /auth/me, and the
        // dashboard follows from its response.
        if (((String) api.tags).isEmpty()) {
            showAuthScreen(false);
        } else {
            loadAccount();
        }
    }

    /**
     * Removes handler posts first, so a scheduled status check cannot run against a destroyed
     * activity, and then shuts down the network client before the superclass teardown.
     */
    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        RequestBuilder client = api;
        /* Cancel in-flight calls, close idle connections, then stop the executor. */
        ((OkHttpClient) client.body).dispatcher().cancelAll();
        ((OkHttpClient) client.body).connectionPool().evictAll();
        ((ExecutorService) client.url).shutdownNow();
        super.onDestroy();
    }

    /**
     * Writes the same five keys that onCreate reads back. Loaded data, busy and the session are
     * not saved: the token is in prefs, and a recreated activity fetches the account again.
     */
    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("month", month);
        out.putString("tab", tab);
        out.putString("house_filter", houseFilter);
        out.putString("house_query", houseQuery);
        out.putString("tenant_filter", tenantFilter);
    }

    /**
     * Rebuilds the root as the sign-in form (register false) or the owner registration form
     * (register true). contentLayout is nulled so a late renderTab call cannot draw into a screen
     * that no longer exists. The one-element challenge and challengePhone arrays are passed to both
     * RegisterCodeClickListener and LoginClickListener, so a value one listener writes can be read
     * by the other.
     */
    public final void showAuthScreen(boolean register) {
        setupRoot();
        contentLayout = null;
        ScrollView scroll = new ScrollView(this);
        rootLayout.addView(scroll);
        LinearLayout layout = newColumn();
        layout.setPadding(dp(24), dp(16), dp(24), dp(24));
        scroll.addView(layout);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo);
        logo.setContentDescription("Keja Flow: house, key and book");
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(72), dp(72));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(logo, logoLp);

        TextView heading = newTextView("Keja Flow", 32, accentColor, true);
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(0, 0, 0, dp(10));
        layout.addView(heading);
        TextView subtitle = newTextView(register
                ? "Create owner account" : "Sign in", 20, accentColor, true);
        subtitle.setGravity(Gravity.CENTER);
        if (register) layout.addView(subtitle);

        // Both mode buttons and the status line are always created, because TaskRunner takes them
        // as arguments, but they are added to the layout only in sign-in mode.
        Button modeSignIn = new Button(this), modeRegister = new Button(this);
        TextView authStatus = newTextView("", 14, mutedColor, false);
        if (!register) {
            layout.addView(newTextView("Choose how to sign in", 17, accentColor, true));
            LinearLayout modes = new LinearLayout(this);
            LinearLayout.LayoutParams in = new LinearLayout.LayoutParams(0, dp(60), 1);
            in.setMarginEnd(dp(8));
            modes.addView(modeSignIn, in);
            modes.addView(modeRegister, new LinearLayout.LayoutParams(0, dp(60), 1));
            layout.addView(modes);
            layout.addView(authStatus);
        }
        // Stays null in sign-in mode; LoginClickListener then receives null for both name and
        // code.
        EditText name = null;
        if (register) name = addInputField(layout, "Name", "", InputType.TYPE_CLASS_TEXT);
        EditText phone = addInputField(layout, "Phone number", "", InputType.TYPE_CLASS_PHONE);
        EditText password = addInputField(layout, register ? "Password (minimum 8 characters)" : "Password",
                "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView error = newTextView("", 14, Color.RED, false);
        layout.addView(error);
        final String[] challenge = {""};
        final String[] challengePhone = {""};
        EditText code = null;
        if (register) {
            code = addInputField(layout, "SMS activation code", "", InputType.TYPE_CLASS_NUMBER);
        }
        if (register) {
            // LengthFilter caps the activation code at six characters as it is typed.
            code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            // addButton needs an action, so a NoOpTask fills that place; the setOnClickListener
            // call below replaces the guarded listener addButton installed.
            Button request = addButton("Send activation code", new NoOpTask());
            layout.addView(request);
            request.setOnClickListener(new RegisterCodeClickListener(
                    this, phone, error, request, challenge, challengePhone));
        }
        Button submit = addButton(register ? "Create account" : "Sign in", new NoOpTask());
        submit.setOnClickListener(new LoginClickListener(this, phone, password, error,
                register, challenge, challengePhone, code, name, submit));
        layout.addView(submit);
        if (!register) {
            // One TaskRunner is shared by both mode buttons, each of which passes its own flag
            // through FlagClickListener.
            TaskRunner updateAuthMode = new TaskRunner(this,
                    modeSignIn, modeRegister, submit, authStatus, error, 2);
            modeSignIn.setOnClickListener(
                    new FlagClickListener(this, updateAuthMode, 0));
            modeRegister.setOnClickListener(
                    new FlagClickListener(this, updateAuthMode, 1));
            // Run once immediately so the mode buttons and status text show their starting state
            // before any tap.
            updateAuthMode.run();

            TextView forgot = newTextView("Forgot password?", 15, accentColor, true);
            forgot.setGravity(Gravity.CENTER);
            forgot.setMinHeight(dp(48));
            forgot.setOnClickListener(new PickerClickListener(this, phone, 2));
            layout.addView(forgot);
        }

        TextView switchMode = newTextView(register
                ? "Back to sign in" : "New house owner? Create an account", 15, accentColor, true);
        switchMode.setGravity(Gravity.CENTER);
        switchMode.setMinHeight(dp(48));
        // Receives the current register flag, so the same link serves both directions between the
        // two forms.
        switchMode.setOnClickListener(new ToggleClickListener(this, register));
        layout.addView(switchMode);
    }

    /**
     * Refuses while a payment waits for confirmation, so the saved pending payment stays with this
     * account. The logout request is sent before the token is cleared, and its result is ignored
     * through NoOpResponseCallback. Local state is then wiped whatever the server replies, and
     * busy is reset so the next sign-in can start a request.
     */
    public final void signOut() {
        if (!pendingPayment.isEmpty()) {
            showMessage("Confirm the pending payment before signing out.");
            return;
        }
        api.enqueue("POST", "/auth/logout", null, null, new NoOpResponseCallback(1));
        prefs.removeSecret("token");
        prefs.removeSecret("owner");
        prefs.removeSecret("owner_id");
        prefs.removeSecret("role");
        ownerName = "";
        ownerId = "";
        api.tags = "";
        data = new JSONObject();
        summary = new JSONObject();
        busy = false;
        showAuthScreen(false);
    }

    /**
     * Skipped while another request is running or when no token exists. The loading screen is
     * drawn only before the first successful load; on a refresh the current dashboard stays
     * visible until ResponseHandler deals with the /auth/me reply.
     */
    public final void loadAccount() {
        if (busy || ((String) api.tags).isEmpty()) {
            return;
        }
        busy = true;
        if (data.length() == 0) {
            setupRoot();
            rootLayout.addView(newTextView("Keja Flow", 26, accentColor, true));
            rootLayout.addView(newTextView("Loading account…", 16, mutedColor, false));
        }
        api.enqueue("GET", "/auth/me", null, null, new ResponseHandler(this, 8));
    }

    /**
     * Shows a spinner for the property category. The lower-case value list and the display list
     * share indexes, so propertyCategory "apartments" preselects position 1 and an unknown or
     * empty value leaves Hostels at position 0.
     */
    public final void showCategoryPicker() {
        setupRoot();
        LinearLayout layout = newColumn();
        layout.setPadding(dp(24), dp(32), dp(24), dp(24));
        rootLayout.addView(layout);
        layout.addView(newTextView("What do you manage?", 26, accentColor, true));
        layout.addView(newTextView("Choose the name for your properties.", 16, mutedColor, false));
        List<String> categories = Arrays.asList("hostels", "apartments", "rentals");
        Spinner category = addSpinner(layout, "Property category",
                Arrays.asList("Hostels", "Apartments", "Rentals"));
        if (categories.contains(propertyCategory)) {
            category.setSelection(categories.indexOf(propertyCategory));
        }
        TextView error = newTextView("", 14, Color.rgb(183, 28, 33), false);
        layout.addView(error);
        layout.addView(addButton("Continue", new PropertyListLoader(this, categories, category, error)));
        layout.addView(addTextButton("Sign out", false, new ActionRunner(this, 5)));
    }

    /**
     * Rebuilds the whole screen: the coloured header with the settings button, the tab grid and a
     * weighted scroll area whose column becomes contentLayout, then fills it through renderTab.
     * Tenants get one row of three tabs and owners get rows of four and three.
     */
    public final void showDashboard() {
        setupRoot();
        LinearLayout header = newColumn();
        header.setBackgroundColor(accentColor);
        header.setPadding(dp(20), dp(12), dp(20), dp(12));
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView headerLogo = new ImageView(this);
        headerLogo.setImageResource(R.drawable.ic_logo_white);
        headerLogo.setContentDescription("Keja Flow logo");
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(44), dp(44));
        logoLp.setMarginEnd(dp(8));
        headerRow.addView(headerLogo, logoLp);
        TextView title = newTextView("Keja Flow", 26, Color.WHITE, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // A width of 0 with weight 1 makes the title take the room left beside the logo and
        // settings button; -2 is WRAP_CONTENT and -1 elsewhere is MATCH_PARENT.
        headerRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton settings = new ImageButton(this);
        settings.setImageResource(R.drawable.ic_settings);
        settings.setContentDescription("Account settings");
        settings.setBackgroundTintList(null);
        // Content is null and the rounded shape is passed as the mask, so only the translucent
        // ripple shows and it is clipped to rounded corners.
        settings.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(55, 255, 255, 255)), null,
                roundedBackground(Color.WHITE)));
        settings.setPadding(dp(12), dp(12), dp(12), dp(12));
        settings.setOnClickListener(new DashboardClickListener(this, settings, 2));
        headerRow.addView(settings, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(headerRow);
        header.addView(newTextView((tenantMode ? "Tenant · " : "Owner · ") + ownerName, 14,
                Color.WHITE, false));
        rootLayout.addView(header);

        LinearLayout tabs = newColumn();
        for (List<String> labels : tenantMode ? Arrays.asList(
                Arrays.asList("Overview", "Invoices", "Payments")) : Arrays.asList(
                Arrays.asList("Overview", "Tenants", "HOSTELS", "Invoices"),
                Arrays.asList("Payments", "Unpaid", "History"))) {
            LinearLayout row = new LinearLayout(this);
            for (String label : labels) {
                // The raw label is both compared with tab and handed to the click listener, while
                // newTextView shows the localized text, so tab keeps "HOSTELS" for renderTab's
                // switch whatever the category is.
                boolean selected = label.equals(tab);
                TextView option = newTextView(label, 15,
                        selected ? Color.WHITE : accentColor, true);
                option.setGravity(Gravity.CENTER);
                option.setMinHeight(dp(48));
                GradientDrawable optionBg = roundedBackground(
                        selected ? accentColor : Color.WHITE);
                optionBg.setStroke(dp(1), mutedColor);
                option.setBackground(optionBg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                lp.setMargins(dp(3), dp(3), dp(3), dp(3));
                option.setOnClickListener(new DashboardClickListener(this, label, 3));
                row.addView(option, lp);
            }
            tabs.addView(row);
        }
        rootLayout.addView(tabs);

        ScrollView scroll = new ScrollView(this);
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        contentLayout = newColumn();
        contentLayout.setPadding(dp(18), dp(10), dp(18), dp(24));
        scroll.addView(contentLayout);
        renderTab();
    }

    /**
     * Clears contentLayout and redraws the title, month and refresh controls, then the body for
     * the current tab. While busy only "Loading…" follows the controls. The month button is left
     * out on the tenant Invoices tab, because showInvoices fetches tenant invoices without a month
     * parameter.
     */
    public final void renderTab() {
        if (contentLayout == null) return;
        contentLayout.removeAllViews();
        contentLayout.addView(newTextView(
                tab.equals("Overview")
                        ? (tenantMode ? "My rent" : "Your rental portfolio") : tab, 27,
                accentColor, true));
        LinearLayout monthControls = new LinearLayout(this);
        if (!tenantMode || !tab.equals("Invoices")) {
            monthControls.addView(addTextButton("Month · " + month, false,
                    new ActionRunner(this, 7)));
        }
        monthControls.addView(addTextButton("Refresh", false,
                new ActionRunner(this, 8)));
        contentLayout.addView(monthControls);
        if (busy) {
            contentLayout.addView(newTextView("Loading…", 16, mutedColor, false));
            return;
        }
        if (tenantMode) {
            switch (tab) {
                case "Payments":
                    showPayments();
                    return;
                case "Invoices":
                    showInvoices();
                    return;
                default:
                    // Totals every non-voided payment in data whatever its month, unlike the
                    // summary rows that come from the viewed month.
                    long recorded = 0;
                    contentLayout.addView(
                            newTextView("Your rent for " + month, 22, accentColor, true));
                    addSummaryRow("Rent you still owe",
                            formatKes(summary.optLong("outstanding_minor")));
                    addSummaryRow("Deposit & bills owed",
                            formatKes(summary.optLong("extra_outstanding_minor")));
                    if (!listOf("leases").isEmpty()) contentLayout.addView(addTextButton(
                            "Deposit & bill details", false,
                            new ActionRunner(this, 20)));
                    addSummaryRow("Rent paid this month",
                            formatKes(summary.optLong("received_minor")));
                    for (JSONObject one : listOf("payments")) {
                        if (one.isNull("void_reason")) recorded += one.optLong("amount_minor");
                    }
                    addSummaryRow("All recorded payments", formatKes(recorded));
                    addSummaryRow("Your credit",
                            formatKes(summary.optLong("credit_minor")));
                    addSummaryRow("Rent expected this month",
                            formatKes(summary.optLong("expected_minor")));
                    // Total outstanding adds rent and extra balances; 150000 and 30000 minor units
                    // show as KES 1,800.00.
                    long rentOutstanding = summary.optLong("outstanding_minor");
                    addSummaryRow("Total outstanding", formatKes(
                            summary.optLong("extra_outstanding_minor") + rentOutstanding));
                    JSONArray tenants = summary.optJSONArray("tenants");
                    // A tenant's roster normally holds only themselves, so only the first entry
                    // gets a detail card.
                    if (tenants != null && tenants.length() > 0) {
                        addTenantDetails(tenants.optJSONObject(0));
                    } else {
                        contentLayout.addView(newTextView("No rent is due for this month.",
                                18, accentColor, true));
                    }
                    contentLayout.addView(addButton("Pay · M-Pesa",
                            new ActionRunner(this, 21)));
                    contentLayout.addView(addTextButton("Invoices & due dates", false,
                            new ActionRunner(this, 22)));
                    contentLayout.addView(addTextButton("View payments", false,
                            new ActionRunner(this, 23)));
                    if (!listOf("leases").isEmpty()) contentLayout.addView(addTextButton(
                            "Statement / share PDF", false,
                            new ActionRunner(this, 24)));
                    return;
            }
        }
        // Owner tabs. Case order in a string switch does not matter: "Payments" and any unknown
        // tab both reach the default branch.
        switch (tab) {
            case "HOSTELS":
                contentLayout.addView(addButton("Add hostel",
                        new ActionRunner(this, 11)));
                EditText searchHouses = addInputField(contentLayout, "",
                        houseQuery, InputType.TYPE_CLASS_TEXT);
                searchHouses.setHint("Find hostel or house");
                searchHouses.setContentDescription("Find hostel or house");
                List<String> houseStatuses = Arrays.asList(
                        "All", "Vacant", "Occupied", "Removed");
                Spinner status = addSpinner(contentLayout, "Show houses", houseStatuses);
                // An unknown saved filter gives indexOf -1, which Math.max turns into 0, so the
                // spinner shows All.
                status.setSelection(Math.max(0, houseStatuses.indexOf(houseFilter)));
                contentLayout.addView(newTextView(
                        "Occupancy as of " + currentDateString(), 14, mutedColor, false));
                LinearLayout holder = newColumn();
                contentLayout.addView(holder);
                // The loader reads the search box and spinner each time it runs; the text watcher
                // and spinner listener rerun it, and the direct run draws the first list.
                PropertyListLoader loadHouseList = new PropertyListLoader(this, holder, searchHouses, status);
                searchHouses.addTextChangedListener(new ChangeWatcher(loadHouseList, 0));
                status.setOnItemSelectedListener(new SpinnerSelectListener(loadHouseList, 0));
                loadHouseList.run();
                return;
            case "Invoices":
                showInvoices();
                return;
            case "Tenants":
                contentLayout.addView(addButton("Add tenant",
                        new ActionRunner(this, 9)));
                Spinner tenantStatus = addSpinner(contentLayout, "Tenants",
                        Arrays.asList("Current", "All balances", "Previous arrears"));
                // Turns the saved filter string back into a spinner position: all → 1, arrears →
                // 2, anything else → 0 (Current).
                tenantStatus.setSelection(tenantFilter.equals("all") ? 1 : tenantFilter.equals("arrears") ? 2 : 0);
                LinearLayout tenantResults = newColumn();
                contentLayout.addView(tenantResults);
                UiAction listTenants = new UiAction(this, tenantStatus, tenantResults, 4);
                tenantStatus.setOnItemSelectedListener(new SpinnerSelectListener(listTenants, 1));
                listTenants.run();
                return;
            default:
                showPayments();
                return;
            case "History":
                showTenantList("history");
                return;
            case "Unpaid":
                showTenantList("unpaid");
                return;
            case "Overview":
                addNavRow("Rent collected",
                        formatKes(summary.optLong("received_minor")),
                        new ActionRunner(this, 12));
                addNavRow("Outstanding balance",
                        formatKes(summary.optLong("outstanding_minor")),
                        new ActionRunner(this, 13));
                addNavRow("Total due · rent + arrears",
                        formatKes(summary.optLong("expected_minor")),
                        new ActionRunner(this, 14));
                addNavRow("Previous unpaid rent",
                        formatKes(summary.optLong("arrears_minor")),
                        new ActionRunner(this, 15));
                addSummaryRow("Deposit & bills to collect", formatKes(
                        summary.optLong("extra_outstanding_minor")));
                // Vacant is total minus occupied, clamped at zero: 10 total and 7 occupied give 3,
                // and counts where occupied exceeds total show 0.
                addNavRow("Vacant houses", Integer.toString(Math.max(0,
                                summary.optInt("total_units") - summary.optInt("occupied_units"))),
                        new ActionRunner(this, 16));
                addNavRow("Occupied houses",
                        Integer.toString(summary.optInt("occupied_units")),
                        new ActionRunner(this, 17));
                contentLayout.addView(newTextView("House occupancy as of "
                        + currentDateString(), 14, mutedColor, false));
                contentLayout.addView(newTextView("Credit: " + formatKes(
                        summary.optLong("credit_minor")), 14, mutedColor, false));
                // With any lease the main action records a payment; with none it points to adding
                // a first property or a first tenant, depending on whether any properties exist.
                if (!listOf("leases").isEmpty()) {
                    contentLayout.addView(addButton("Record payment",
                            new ActionRunner(this, 18)));
                } else {
                    contentLayout.addView(addButton(listOf("properties").isEmpty()
                            ? "Add your first hostel": "Add tenant",
                            new ActionRunner(this, 19)));
                }
                // Follow-up list: roster entries with a positive balance, archived financial
                // tenants included, sorted by UnitOrderComparator mode 2.
                ArrayList<JSONObject> due = new ArrayList<JSONObject>();
                for (JSONObject one : tenantRoster()) {
                    if (one.optLong("balance_minor") > 0) {
                        due.add(one);
                    }
                }
                due.sort(new UnitOrderComparator(this, 2));
                contentLayout.addView(newTextView("Rent to follow up · " + due.size(),
                    21, accentColor, true));
                if (due.isEmpty()) {
                    contentLayout.addView(newTextView("No outstanding rent", 14,
                            mutedColor, false));
                }
                for (JSONObject one : due) {
                    // Red marks an unpaid balance; a darker wine colour marks a tenant who has
                    // paid part of this month (received_minor > 0), and the same test picks the
                    // status label.
                    int total = Color.rgb(183, 28, 33);
                    boolean seen = one.optLong("received_minor") > 0;
                    if (seen) {
                        total = Color.rgb(128, 0, 48);
                    }
                    LinearLayout card = addCard();
                    LinearLayout titleRow = new LinearLayout(this);
                    titleRow.addView(newTextView(one.optString("tenant_name"), 18,
                            accentColor, true), new LinearLayout.LayoutParams(0, -2, 1));
                    addMoreButton(titleRow, new MenuAnchorListener(this, one, 1));
                    card.addView(titleRow);
                    card.addView(newTextView(houseLabel(one), 14, mutedColor, false));
                    String statusLabel = seen ? "Partially paid" : "Unpaid";
                    if (one.optBoolean("overdue")) statusLabel += " · Overdue";
                    if (isArchived(one)) statusLabel += " · Archived";
                    card.addView(newTextView(formatKes(one.optLong("balance_minor"))
                            + " outstanding", 19, total, true));
                    card.addView(newTextView(statusLabel, 13, total, false));
                    card.setContentDescription(one.optString("tenant_name") + ", "
                            + houseLabel(one) + ", "
                            + formatKes(one.optLong("balance_minor"))
                            + " outstanding. Tap to record payment.");
                    card.setOnClickListener(new DashboardClickListener(this, one, 1));
                }
        }
    }

    /**
     * Styles a chip: when selected it is filled with accent colour and its text starts with a
     * check mark; when not selected it is white with an accent outline. The content description
     * says the state aloud for screen readers.
     */
    public final void styleChip(Button button, String label, boolean selected) {
        button.setText(selected ? "✓ " + label : label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(selected ? Color.WHITE : accentColor);
        button.setBackgroundTintList(null);
        GradientDrawable shape = roundedBackground(selected ? accentColor : Color.WHITE);
        shape.setStroke(dp(2), accentColor);
        button.setBackground(shape);
        button.setContentDescription(label + (selected ? ", selected" : ", tap to select"));
        button.setSelected(selected);
    }

    /**
     * Looks up the extra_balances object for this lease in the roster; the loop does not break, so
     * with repeated ids the last match wins, though tenantRoster itself skips archived duplicates.
     * The dialog is created before the Add charge button is added, so DialogTaskRunnable can hold
     * the dialog; the button still shows because it sits inside the scroll view already set on the
     * dialog.
     */
    public final void showDepositDialog(JSONObject one) {
        ScrollView scrollArea = new ScrollView(this);
        LinearLayout content = newColumn();
        content.setPadding(dp(20), dp(12), dp(20), dp(12));
        scrollArea.addView(content);
        content.addView(newTextView(one.optString("tenant_name"), 20, accentColor, true));
        JSONObject balances = null;
        for (JSONObject roster : tenantRoster()) {
            if (roster.optString("id").equals(one.optString("id"))) {
                balances = roster.optJSONObject("extra_balances");
            }
        }
        if (balances != null) {
            // Only these four kinds are shown, and a kind missing from balances is skipped rather
            // than shown as zero.
            for (String kind : new String[]{"deposit", "electricity", "water", "garbage"}) {
                JSONObject bucket = balances.optJSONObject(kind);
                if (bucket != null) content.addView(newTextView(kind.toUpperCase(Locale.ROOT)
                        + ": owed " + formatKes(bucket.optLong("balance_minor"))
                        + " · credit " + formatKes(bucket.optLong("credit_minor")),
                        15, mutedColor, false));
            }
        }
        for (JSONObject charge : listOf("extra_charges")) {
            // Charges belong to a tenancy through lease_id matched against the tenant's id; voided
            // charges stay listed, marked Voided, but lose the remove button.
            if (!charge.optString("lease_id").equals(one.optString("id"))) continue;
            content.addView(newTextView(charge.optString("kind") + " · "
                    + charge.optString("charge_month") + " · "
                    + formatKes(charge.optLong("amount_minor"))
                    + (charge.isNull("voided_at") ? "" : " · Voided"), 15, accentColor, false));
            if (!tenantMode && charge.isNull("voided_at")) {
                content.addView(addTextButton("Remove charge", true,
                        new ActivityTask(this, charge, 3)));
            }
        }
        AlertDialog viewer = new AlertDialog.Builder(FManageActivity.this)
                .setTitle("Deposit & bills").setView(scrollArea)
                .setNegativeButton("Close", null).create();
        if (!tenantMode) content.addView(addButton("Add charge", new DialogTaskRunnable(this, viewer, one)));
        viewer.show();
    }

    /**
     * Builds the per-tenant popup menu. findById returns an empty object when no lease matches, so
     * the optBoolean tests read false: "Set tenant login" then appears and "Resend login SMS" does
     * not. "End tenancy" and remove/restore exclude each other through isEndedOrPast, and only
     * removal is drawn in red.
     */
    public final void showTenantMenu(View anchor, JSONObject one) {
        PopupMenu menu = new PopupMenu(FManageActivity.this, anchor);
        addMenuItem(menu, "View statement / share PDF", false, new ActivityTask(this, one, 8));
        addMenuItem(menu, "Deposit & bills", false, new ActivityTask(this, one, 9));
        if (!tenantMode) {
            addMenuItem(menu, "Record payment", false, new ActivityTask(this, one, 10));
            addMenuItem(menu, "Send invoice", false, new ActivityTask(this, one, 11));
            addMenuItem(menu, "Edit tenant information", false, new ActivityTask(this, one, 12));
            if (!findById("leases", one.optString("id")).optBoolean("tenant_account_ready")) {
                addMenuItem(menu, "Set tenant login", false, new ActivityTask(this, one, 13));
            }
            if (findById("leases", one.optString("id")).optBoolean("temporary_password_active")
                    && !findById("leases", one.optString("id")).optString("welcome_sms_state").equals("accepted")) {
                addMenuItem(menu, "Resend login SMS", false,
                        new ActivityTask(this, one, 14));
            }
            if (!isEndedOrPast(one)) {
                addMenuItem(menu, "End tenancy", false, new ActivityTask(this, one, 15));
            }
            if (isEndedOrPast(one)) addMenuItem(menu, isArchived(one)
                    ? "Restore tenancy" : "Remove from dashboard", !isArchived(one),
                    new ActivityTask(this, one, 16));
        }
        menu.show();
    }

    /**
     * Adds the five allocation buckets; missing keys count as 0, so rent 1000000 and water 50000
     * give 1050000.
     */
    public static long totalAllocated(JSONObject payment) {
        long total = 0;
        for (String key : new String[]{"rent", "deposit", "electricity", "water", "garbage"}) {
            total += payment.optLong(key);
        }
        return total;
    }

    /**
     * Lists only the buckets above zero, one per line in fixed order, such as "Rent: KES
     * 10,000.00" then "Water: KES 500.00"; it returns an empty string when every bucket is zero or
     * missing.
     */
    public static String allocationSummary(FManageActivity activity, JSONObject allocation) {
        StringBuilder text = new StringBuilder();
        String[] keys = new String[]{"rent", "deposit", "electricity", "water", "garbage"};
        String[] labels = new String[]{"Rent", "Deposit", "Electricity", "Water", "Garbage"};
        for (int index = 0; index < keys.length; index++) {
            if (allocation.optLong(keys[index]) <= 0) continue;
            if (text.length() > 0) text.append("\n");
            text.append(labels[index]).append(": ")
                    .append(formatKes(allocation.optLong(keys[index])));
        }
        return text.toString();
    }

    /**
     * Takes alternating key and value arguments. An odd count gives an out-of-bounds index and a
     * non-String key a ClassCastException; both, like JSONException, come out as
     * IllegalArgumentException.
     */
    public static JSONObject jsonOf(Object... values) {
        try {
            JSONObject one = new JSONObject();
            for (int index = 0; index < values.length; index += 2) one.put((String) values[index], values[index + 1]);
            return one;
        } catch (Exception invalid) {
            throw new IllegalArgumentException(invalid);
        }
    }

    /**
     * Expects five fields in the order rent, deposit, electricity, water, garbage, the same order
     * addAllocationFields returns. An empty field counts as 0, and "1500.5" becomes 150050 minor
     * units. "12.345" fails longValueExact, and "1,500" fails BigDecimal parsing. Every failure,
     * including the negative-amount check, is rethrown as "Check the payment amounts." with the
     * first error as its cause.
     */
    public static JSONObject parseAmounts(EditText[] fields) {
        try {
            JSONObject allocation = new JSONObject();
            String[] keys = new String[]{"rent", "deposit", "electricity", "water", "garbage"};
            for (int index = 0; index < keys.length; index++) {
                long minor = textOf(fields[index]).isEmpty() ? 0
                        : new BigDecimal(textOf(fields[index])).movePointRight(2).longValueExact();
                if (minor < 0) throw new IllegalArgumentException("Enter non-negative amounts.");
                allocation.put(keys[index], minor);
            }
            return allocation;
        } catch (Exception invalid) {
            throw new IllegalArgumentException("Check the payment amounts.", invalid);
        }
    }

    /**
     * A missing or null archived_at and an empty string all mean "not archived"; any other text
     * counts as archived.
     */
    public static boolean isArchived(JSONObject one) {
        return !one.isNull("archived_at") && !one.optString("archived_at").isEmpty();
    }

    /**
     * Opens a confirmation form titled for restore or removal; like every form it is skipped while
     * busy.
     */
    public final void confirmRemove(String action, JSONObject one, boolean restore) {
        showFormDialog(restore ? "Restore record" : "Remove from dashboard",
                new DialogConsumer(this, restore, action, one));
    }

    /**
     * Not focusable, so tapping opens the picker through PickerClickListener instead of the
     * keyboard.
     */
    public final EditText addPickerField(LinearLayout parent, String label, String initialValue) {
        EditText field = addInputField(parent, label, initialValue, InputType.TYPE_CLASS_TEXT);
        field.setFocusable(false);
        field.setOnClickListener(new PickerClickListener(this, field, 0));
        return field;
    }

    public final EditText addDatePickerField(LinearLayout parent, String label, String initialValue) {
        EditText field = addInputField(parent, label, initialValue, InputType.TYPE_CLASS_TEXT);
        field.setFocusable(false);
        field.setOnClickListener(new PickerClickListener(this, field, 1));
        return field;
    }

    /**
     * Tenants ask for their own statement and owners for one lease's, both for the viewed month;
     * ResponseHandler deals with the reply.
     */
    public final void loadStatement(JSONObject one) {
        if (busy) return;
        busy = true;
        String path = tenantMode ? "/statement" : "/leases/" + one.optString("id") + "/statement";
        api.enqueue("GET", path + "?month=" + month, null, null, new ResponseHandler(this, 2));
    }

    /**
     * Removes the saved gateway request only when its request_id equals paymentId. Unreadable
     * saved JSON is ignored and left in place.
     */
    public final void clearPendingIfMatches(String paymentId) {
        try {
            String saved = prefs.getSecret(pendingRequestKey());
            if (!saved.isEmpty() && new JSONObject(saved).optString("request_id").equals(paymentId)) prefs.removeSecret(pendingRequestKey());
        } catch (Exception ignored) {
        }
    }

    /**
     * A unit counts as vacant when no lease for it has a null end_month and neither the unit nor
     * its property is archived, so any lease with an end month frees the unit here. vacantLabels
     * and vacantUnits are filled together and share indexes, which TenantFormConsumer receives as
     * a pair.
     */
    public final void startAddTenant() {
        ArrayList<JSONObject> vacantUnits = new ArrayList<JSONObject>();
        ArrayList<String> vacantLabels = new ArrayList<String>();
        for (JSONObject unit : listOf("units")) {
            boolean occupied = false;
            for (JSONObject lease : listOf("leases")) {
                if (lease.optString("unit_id").equals(unit.optString("id"))
                        && lease.isNull("end_month")) occupied = true;
            }
            if (!occupied && !isArchived(unit) && !isArchived(findById("properties", unit.optString("property_id")))) {
                vacantUnits.add(unit);
                vacantLabels.add(findById("properties", unit.optString("property_id"))
                        .optString("name") + " · " + unit.optString("label"));
            }
        }
        if (vacantUnits.isEmpty()) {
            showMessage("Add a hostel and an available house first.");
            return;
        }
        showFormDialog("Add tenant", new TenantFormConsumer(this, vacantLabels, vacantUnits, 0));
    }

    /**
     * form may be null, and then only the request is sent. Otherwise the submit button,
     * back-cancel and the negative button are all disabled, so the dialog cannot be closed while
     * the request is running.
     */
    public final void submitGatewayPayment(final JSONObject body, final ActionDialog form) {
        if (busy) return;
        busy = true;
        if (form != null) {
            form.submitButton.setEnabled(false);
            form.dialog.setCancelable(false);
            form.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            form.messageView.setText("Requesting payment…");
        }
        api.enqueue("POST", "/gateway/pay", body, null, new ApiCallback(this, form, 0));
    }

    /**
     * Ignored while another request runs, so a status check never overlaps one.
     */
    public final void pollGatewayStatus(String requestId) {
        if (busy) return;
        busy = true;
        api.enqueue("GET", "/gateway/status/" + requestId, null, null, new ResponseHandler(this, 3));
    }

    /**
     * Appends to the content already drawn by renderTab without clearing it. The "Loading
     * invoices…" line goes into a holder column passed to ApiCallback, and busy is set without a
     * prior check. Owners get the viewed month's invoices; tenants get all of theirs.
     */
    public final void showInvoices() {
        if (!tenantMode) {
            contentLayout.addView(addButton("Send invoice",
                    new ActionRunner(this, 10)));
        }
        LinearLayout holder = newColumn();
        contentLayout.addView(holder);
        holder.addView(newTextView("Loading invoices…", 16, mutedColor, false));
        busy = true;
        api.enqueue("GET", tenantMode ? "/invoices" : "/invoices?month=" + month, null, null,
                new ApiCallback(this, holder, 2));
    }

    public final void addInvoiceCard(JSONObject invoice) {
        String status = invoice.optString("status");
        // Any positive balance counts as owing, whatever the status text says; this flag chooses
        // the settled caption and the pay button.
        boolean owing = invoice.optLong("balance_minor") > 0;
        int statusColor;
        if (status.equals("paid")) {
            statusColor = Color.rgb(37, 131, 74);
        } else if (status.equals("partial")) {
            statusColor = Color.rgb(128, 0, 32);
        } else if (status.equals("rolled_forward")) {
            statusColor = mutedColor;
        } else {
            statusColor = Color.rgb(183, 28, 33);
        }
        LinearLayout card = addCard();
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.addView(newTextView(tenantMode ? "Invoice · " + invoice.optString("rent_month")
                : invoice.optString("tenant_name"), 20, accentColor, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        addMoreButton(titleRow, new ActionMenuListener(this, invoice, owing, 1));
        card.addView(titleRow);
        card.addView(newTextView(invoice.optString("property") + " · House "
                + invoice.optString("house"), 14, mutedColor, false));
        card.addView(addBadge(statusColor, status.equals("paid") ? "Paid"
                : status.equals("partial") ? "Partially paid"
                : status.equals("rolled_forward") ? "Carried into " + invoice.optString("rolled_into_month")
                : invoice.optBoolean("overdue") ? "Overdue" : "Not paid"));
        // A rolled-forward invoice returns after its note, so it shows no amounts, due date or pay
        // button.
        if (status.equals("rolled_forward")) {
            card.addView(newTextView("Included in the latest invoice", 15, mutedColor, false));
            return;
        }
        card.addView(newTextView(owing ? "Amount still owed" : "Amount still owed · settled",
                14, mutedColor, false));
        card.addView(newTextView(formatKes(invoice.optLong("balance_minor")), 28, statusColor, true));
        JSONObject dueAllocation = invoice.optJSONObject("allocations_due");
        String[] keys = new String[]{"rent", "deposit", "electricity", "water", "garbage"};
        String[] labels = new String[]{"Rent & previous balance", "Deposit", "Electricity", "Water", "Garbage"};
        // Only positive due buckets get a row; rent's label also mentions the previous balance it
        // covers.
        if (dueAllocation != null) {
            for (int index = 0; index < keys.length; index++) {
                if (dueAllocation.optLong(keys[index]) > 0) {
                    addAmountRow(card, labels[index], dueAllocation.optLong(keys[index]));
                }
            }
        }
        card.addView(newTextView("Due " + invoice.optString("due_date"), 15, accentColor, true));
        card.addView(newTextView(invoice.optString("reference"), 13, mutedColor, false));
        if (!invoice.optString("note").isEmpty()) {
            card.addView(newTextView(invoice.optString("note"), 14, mutedColor, false));
        }
        if (owing && tenantMode) {
            card.addView(newTextView(invoice.optBoolean("overdue") ? "Your payment is overdue"
                    : "Please pay by the due date", 14, statusColor, false));
            card.addView(addButton("Pay invoice · M-Pesa", new ActivityTask(this, invoice, 0)));
        }
    }

    /**
     * Offers only non-archived leases, sorted with JsonSortComparator mode 1; selectedId is passed
     * on to TenantFormConsumer.
     */
    public final void sendInvoice(String selectedId) {
        ArrayList<JSONObject> active = new ArrayList<JSONObject>();
        for (JSONObject lease : listOf("leases")) if (!isArchived(lease)) active.add(lease);
        if (active.isEmpty()) {
            showMessage("Add a tenant first.");
            return;
        }
        active.sort(new JsonSortComparator(1));
        showFormDialog("Send invoice", new TenantFormConsumer(this, active, selectedId, 1));
    }

    /**
     * Cancels every earlier handler post first, so only one automatic status check is ever
     * scheduled. The one-element arrays are shared by the TaskRunner and the Check status button;
     * retry also holds the runner itself, so it can be posted again. Non-final states get a check
     * after 15000 ms, a paid status reloads the account, and a tenant's saved request is cleared
     * once the payment ends as paid or failed.
     */
    public final void showPaymentStatus(JSONObject payment) {
        mainHandler.removeCallbacksAndMessages(null);
        String status = payment.optString("status");
        if (tenantMode && (status.equals("paid") || status.equals("failed"))) {
            clearPendingIfMatches(payment.optString("id"));
        }
        AlertDialog statusDialog = new AlertDialog.Builder(FManageActivity.this)
                .setTitle("M-Pesa payment").setMessage(paymentStatusMessage(payment))
                .setPositiveButton("Check status", null)
                .setNegativeButton("Close", null).create();
        statusDialog.show();
        boolean[] checking = {false};
        int[] attempts = {0};
        Runnable[] retry = new Runnable[1];
        retry[0] = new TaskRunner(this, statusDialog, checking, payment, attempts, retry, 1);
        statusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DelegatingClickListener(retry));
        statusDialog.setOnDismissListener(new DismissListener(0, this));
        if (status.equals("pending") || status.equals("unknown") || status.equals("submitting")) {
            mainHandler.postDelayed(retry[0], 15000);
        }
        if (status.equals("paid")) loadAccount();
    }

    /**
     * Maps status to user text; "pending" and any status not named here, including an empty one,
     * get the last message.
     */
    public static String paymentStatusMessage(JSONObject p) {
        String status = p.optString("status");
        if (status.equals("paid")) {
            return "Payment confirmed. Receipt: " + p.optString("receipt")
                    + ". The owner and tenant balances have been updated.";
        }
        if (status.equals("failed")) return "Payment was not completed. No payment was credited.";
        if (status.equals("review")) return "Your owner needs to check this payment. Do not pay again yet.";
        if (status.equals("unknown") || status.equals("submitting")) {
            return "The request is not confirmed yet. Keep this reference and check again before paying: "
                    + p.optString("id");
        }
        return "Payment pending. Complete the prompt if one appears. Balances update only after confirmation.";
    }

    /**
     * The month total counts only payments for the viewed month that are not voided, but every
     * payment of that month gets a card. For example, payments of 500000 and 200000 minor units
     * with the second voided give KES 5,000.00 and "1 payment", with two cards, the second struck
     * through.
     */
    public final void showPayments() {
        contentLayout.addView(addButton(tenantMode ? "Pay · M-Pesa"
                : "Record payment", tenantMode ? new ActionRunner(this, 21) : new ActionRunner(this, 0)));
        contentLayout.addView(addTextButton("M-Pesa requests", false,
                new ActionRunner(this, 1)));
        if (!tenantMode && !pendingPayment.isEmpty()) {
            LinearLayout pendingCard = addCard();
            pendingCard.addView(newTextView("Payment needs confirmation", 18,
                    accentColor, true));
            pendingCard.addView(addButton("Retry pending payment",
                    new ActionRunner(this, 2)));
        }
        ArrayList<JSONObject> payments = listOf("payments");
        payments.sort(new JsonSortComparator(0));
        long totalPayments = 0;
        int paymentCount = 0;
        for (JSONObject payment : payments) {
            if (payment.optString("rent_month").equals(month) && payment.isNull("void_reason")) {
                totalPayments += payment.optLong("amount_minor");
                paymentCount++;
            }
        }
        LinearLayout monthTotal = addCard();
        monthTotal.addView(newTextView("Payments received · " + month, 15, mutedColor, false));
        monthTotal.addView(newTextView(formatKes(totalPayments), 28, accentColor, true));
        monthTotal.addView(newTextView(paymentCount + (paymentCount == 1
                ? " payment" : " payments"), 14, mutedColor, false));
        String[] allocationKeys = new String[]{"rent", "deposit", "electricity", "water", "garbage"};
        String[] allocationLabels = new String[]{"Rent", "Deposit", "Electricity", "Water", "Garbage"};
        int visible = 0;
        for (JSONObject payment : payments) {
            if (!payment.optString("rent_month").equals(month)) continue;
            visible++;
            // A non-null void_reason marks a corrected payment: it is drawn red, struck through
            // and left out of the total.
            final boolean reversed = !payment.isNull("void_reason");
            final int paymentColor = reversed ? Color.rgb(183, 28, 33) : Color.rgb(37, 131, 74);
            LinearLayout card = addCard();
            GradientDrawable paymentCardBg = roundedBackground(Color.WHITE);
            paymentCardBg.setStroke(dp(1), Color.argb(100, Color.red(paymentColor),
                    Color.green(paymentColor), Color.blue(paymentColor)));
            paymentCardBg.setCornerRadius(dp(14));
            card.setBackground(paymentCardBg);
            // Follows lease → unit → property; each findById falls back to an empty object, so
            // missing links show blank names instead of failing.
            JSONObject paymentLease = findById("leases", payment.optString("lease_id"));
            JSONObject paymentUnit = findById("units", paymentLease.optString("unit_id"));
            JSONObject paymentProperty = findById("properties", paymentUnit.optString("property_id"));
            LinearLayout paymentTitle = new LinearLayout(this);
            paymentTitle.addView(newTextView(paymentLease.optString("tenant_name"), 20,
                    accentColor, true), new LinearLayout.LayoutParams(0, -2, 1));
            addMoreButton(paymentTitle, new ActionMenuListener(this, payment, reversed, 0));
            card.addView(paymentTitle);
            card.addView(newTextView(paymentProperty.optString("name") + " · House "
                    + paymentUnit.optString("label"), 14, mutedColor, false));
            card.addView(addBadge(paymentColor,
                    reversed ? "Corrected · excluded" : "Received"));
            TextView amount = newTextView(formatKes(payment.optLong("amount_minor")),
                    28, paymentColor, true);
            if (reversed) amount.setPaintFlags(amount.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            card.addView(amount);
            card.addView(newTextView("Paid for", 14, mutedColor, true));
            try {
                // A payment without allocation_json counts fully as rent; unparsable JSON is
                // caught below and shown as "Breakdown unavailable".
                JSONObject allocation = payment.isNull("allocation_json")
                        ? FManageActivity.jsonOf("rent", payment.optLong("amount_minor"))
                        : new JSONObject(payment.optString("allocation_json"));
                for (int allocationIndex = 0; allocationIndex < allocationKeys.length;
                     allocationIndex++) {
                    if (allocation.optLong(allocationKeys[allocationIndex]) > 0) {
                        addAmountRow(card, allocationLabels[allocationIndex],
                                allocation.optLong(allocationKeys[allocationIndex]));
                    }
                }
            } catch (Exception invalid) {
                card.addView(newTextView("Breakdown unavailable", 14, mutedColor, false));
            }
            card.addView(newTextView(payment.optString("method") + " · "
                    + payment.optString("received_date"), 14, mutedColor, false));
            if (!payment.optString("reference").isEmpty()) {
                card.addView(newTextView("Receipt " + payment.optString("reference"),
                        13, mutedColor, false));
            }
            if (reversed) card.addView(newTextView(payment.optString("void_reason"),
                    14, mutedColor, false));
        }
        if (visible == 0) {
            contentLayout.addView(newTextView("No payments yet", 16, mutedColor, false));
        }
    }

    /**
     * Returns five fields in parseAmounts order, with the caller's field as rent. Precondition:
     * rentField sits in a LinearLayout right after its label view, as addInputField places it with
     * a non-empty label, because the view just before it is taken as the label. Each field's tag
     * holds its checkbox. Rent starts checked and visible, the other groups start hidden, and one
     * TotalWatcher listens on all five.
     */
    public final EditText[] addAllocationFields(ActionDialog form, EditText rentField) {
        EditText[] fields = new EditText[5];
        fields[0] = rentField;
        form.content.addView(newTextView("What are you paying for? Select one or more items.", 16,
                accentColor, true));
        /* Move the rent field and its label into a group the Rent box can hide. */
        LinearLayout parent = (LinearLayout) rentField.getParent();
        View rentLabel = parent.getChildAt(parent.indexOfChild(rentField) - 1);
        parent.removeView(rentLabel);
        parent.removeView(rentField);
        LinearLayout rentGroup = newColumn();
        rentGroup.addView(rentLabel);
        rentGroup.addView(rentField);
        CheckBox rentBox = new CheckBox(this);
        rentField.setTag(rentBox);
        rentBox.setText("Rent");
        rentBox.setChecked(true);
        ViewGroup content = form.content;
        content.addView(rentBox);
        content.addView(rentGroup);
        rentBox.setOnCheckedChangeListener(new VisibilityToggleListener(rentGroup, rentField, 0));
        String[] labels = new String[]{"Deposit", "Electricity", "Water", "Garbage"};
        for (int index = 1; index < 5; index++) {
            CheckBox box = new CheckBox(this);
            String label = labels[index - 1];
            box.setText(label);
            content.addView(box);
            LinearLayout group = newColumn();
            content.addView(group);
            fields[index] = addInputField(group, label + " amount (KES)", "",
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            group.setVisibility(View.GONE);
            EditText field = fields[index];
            field.setTag(box);
            box.setOnCheckedChangeListener(new VisibilityToggleListener(group, field, 1));
        }
        TextView total = newTextView("Total: KES 0.00", 18, accentColor, true);
        content.addView(total);
        TotalWatcher totalWatcher = new TotalWatcher(this, total, fields);
        for (int index = 0; index < 5; index++) {
            fields[index].addTextChangedListener(totalWatcher);
        }
        return fields;
    }

    /**
     * Orders units by property name, then unit label, both through TextComparator, then by id, so
     * two distinct units never compare equal. A missing property gives an empty name.
     */
    public final int comparePropertyThenHouse(JSONObject firstUnit, JSONObject secondUnit) {
        int property = TextComparator.compare(
                findById("properties", firstUnit.optString("property_id")).optString("name"),
                findById("properties", secondUnit.optString("property_id")).optString("name"));
        if (property != 0) return property;
        int house = TextComparator.compare(firstUnit.optString("label"),
                secondUnit.optString("label"));
        if (house != 0) return house;
        return firstUnit.optString("id").compareTo(secondUnit.optString("id"));
    }

    /**
     * Orders tenancies by their unit's position, then tenant name, then id.
     */
    public final int compareUnitTenants(JSONObject firstTenant, JSONObject secondTenant) {
        int unit = comparePropertyThenHouse(
                findById("units", firstTenant.optString("unit_id")),
                findById("units", secondTenant.optString("unit_id")));
        if (unit != 0) return unit;
        int name = TextComparator.compare(firstTenant.optString("tenant_name"),
                secondTenant.optString("tenant_name"));
        if (name != 0) return name;
        return firstTenant.optString("id").compareTo(secondTenant.optString("id"));
    }

    /**
     * history lists ended leases from data; unpaid and arrears keep roster entries with a positive
     * balance or arrears; all keeps every roster entry; any other filter keeps only those not
     * ended. The archive checkbox is added only for history and starts checked for filters other
     * than history and current. The name search and checkbox rerun TaskRunner on each change.
     */
    public final void showTenantList(String filter) {
        EditText nameFilter = addInputField(contentLayout, "", "",
                InputType.TYPE_CLASS_TEXT);
        nameFilter.setHint("Search by name or phone number");
        nameFilter.setContentDescription("Search by name or phone number");
        CheckBox includeArchived = new CheckBox(this);
        includeArchived.setText("Show removed tenancies");
        if (filter.equals("history")) contentLayout.addView(includeArchived);
        if (!filter.equals("history") && !filter.equals("current")) includeArchived.setChecked(true);
        ArrayList<JSONObject> filtered = new ArrayList<JSONObject>();
        if (filter.equals("history")) {
            for (JSONObject lease : listOf("leases")) if (isEndedOrPast(lease)) filtered.add(lease);
        } else {
            for (JSONObject roster : tenantRoster()) {
                boolean ended = isEndedOrPast(roster);
                boolean matches = filter.equals("unpaid") ? roster.optLong("balance_minor") > 0
                        : filter.equals("arrears") ? roster.optLong("arrears_minor") > 0
                        : filter.equals("all") || !ended;
                if (matches) filtered.add(roster);
            }
        }
        filtered.sort(new UnitOrderComparator(this, 4));
        LinearLayout tenantList = newColumn();
        contentLayout.addView(tenantList);
        TaskRunner loadTenants = new TaskRunner(this, tenantList, nameFilter,
                filtered, includeArchived, filter, 0);
        nameFilter.addTextChangedListener(new ChangeWatcher(loadTenants, 1));
        includeArchived.setOnCheckedChangeListener(new CheckedChangeRunner(loadTenants));
        loadTenants.run();
    }

    /**
     * Ended counts when ended_at is on or before the as-of date, or when the end date is strictly
     * earlier; a tenancy whose end date equals the as-of date still counts as current.
     */
    public final boolean isEndedOrPast(JSONObject tenancy) {
        return hasEndedByToday(tenancy) || (!endDateOf(tenancy).isEmpty()
                && endDateOf(tenancy).compareTo(currentDateString()) < 0);
    }

    /**
     * With a payment waiting for confirmation, it moves to Payments, where showPayments offers the
     * retry card. The list holds every lease, archived ones included; when selectedId matches
     * none, the first choice is selected.
     */
    public final void recordPayment(String selectedId) {
        if (!pendingPayment.isEmpty()) {
            switchTab("Payments");
            showMessage("Confirm the pending payment before recording another.");
            return;
        }
        ArrayList<JSONObject> active = listOf("leases");
        if (active.isEmpty()) {
            showMessage("Add a tenant first.");
            return;
        }
        ArrayList<String> tenantChoices = new ArrayList<String>();
        int selectedIndex = 0;
        for (int i = 0; i < active.size(); i++) {
            JSONObject one = active.get(i);
            tenantChoices.add(one.optString("tenant_name") + " · " + houseLabel(one));
            if (one.optString("id").equals(selectedId)) selectedIndex = i;
        }
        final ArrayList<JSONObject> choicesCopy = active;
        showFormDialog("Record payment", new PaymentFormConsumer(this,
                selectedId, tenantChoices, selectedIndex, choicesCopy));
    }

    /**
     * Resends the saved body with the saved key as the fourth argument, the same pair stored
     * together in pendingPayment. renderTab runs after busy is set, so the screen shows "Loading…"
     * while the request is out.
     */
    public final void retryPendingPayment() {
        if (!pendingPayment.isEmpty() && !busy) {
            try {
                JSONObject saved = new JSONObject(pendingPayment);
                busy = true;
                renderTab();
                api.enqueue("POST", "/payments", saved.getJSONObject("body"), saved.getString("key"),
                        new ResponseHandler(this, 1));
            } catch (Exception unreadable) {
                showMessage("Could not read the saved payment. Keep the app data and contact support.");
            }
        }
    }

    /**
     * Scoped by owner id, so separate accounts on one device keep separate saved requests; ownerId
     * "42" gives "mpesa_request_42".
     */
    public final String pendingRequestKey() {
        return "mpesa_request_" + ownerId;
    }

    /**
     * Tenants only. A saved request blocks a new payment and offers a status check or a retry of
     * that same request; an unreadable saved entry shows a warning and opens no form.
     */
    public final void startPayment(JSONObject lease) {
        if (!tenantMode) return;
        try {
            String saved = prefs.getSecret(pendingRequestKey());
            if (!saved.isEmpty()) {
                JSONObject pending = new JSONObject(saved);
                String requestId = pending.optString("request_id");
                new AlertDialog.Builder(FManageActivity.this)
                        .setTitle("Previous payment request")
                        .setMessage("Check its status before starting another payment.")
                        .setPositiveButton("Check status", new ActionClickListener(this, requestId, 0))
                        .setNeutralButton("Retry same request", new ActionClickListener(this, pending, 1))
                        .setNegativeButton("Close", null).show();
                return;
            }
        } catch (Exception corrupt) {
            showMessage("Could not read the saved request. Check M-Pesa requests before paying again.");
            return;
        }
        showFormDialog("Make payment", new OwnerFormConsumer(this, lease, 0));
    }

    /**
     * Each call makes a new root and sets it as the content view, so everything built earlier is
     * dropped; the insets listener is attached to the new root.
     */
    public final void setupRoot() {
        rootLayout = newColumn();
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setFitsSystemWindows(true);
        setContentView(rootLayout);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
    }

    /**
     * The background is the badge colour at alpha 18 of 255, a faint tint behind text in the full
     * colour.
     */
    public final TextView addBadge(int color, String text) {
        TextView badge = newTextView(text, 13, color, true);
        badge.setPadding(dp(10), dp(5), dp(10), dp(5));
        GradientDrawable badgeStyle = roundedBackground(Color.argb(18, Color.red(color),
                Color.green(color), Color.blue(color)));
        badgeStyle.setCornerRadius(dp(16));
        badge.setBackground(badgeStyle);
        return badge;
    }

    /**
     * Adds a card to contentLayout through addCard, so it works only while the dashboard is
     * showing.
     */
    public final void addSummaryRow(String title, String value) {
        LinearLayout card = addCard();
        card.addView(newTextView(title, 14, mutedColor, false));
        card.addView(newTextView(value, 27, accentColor, true));
    }

    public final void addAmountRow(LinearLayout parent, String label, long valueMinor) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(4), 0, dp(4));
        row.addView(newTextView(label, 15, mutedColor, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(newTextView(formatKes(valueMinor), 15, accentColor, true));
        parent.addView(row);
    }

    /**
     * The whole card is the touch target, at least 72dp high, and taps go through
     * GuardedClickListener.
     */
    public final void addNavRow(String title, String value, Runnable action) {
        LinearLayout card = addCard();
        card.addView(newTextView(title + "  ›", 14, mutedColor, false));
        card.addView(newTextView(value, 27, accentColor, true));
        card.setMinimumHeight(dp(72));
        card.setContentDescription(title + ": " + value + ", tap to open");
        card.setOnClickListener(new GuardedClickListener(this, action, 0));
    }

    /**
     * Attaches itself to contentLayout; callers then fill the returned card.
     */
    public final LinearLayout addCard() {
        LinearLayout card = newColumn();
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        GradientDrawable cardBg = roundedBackground(Color.WHITE);
        cardBg.setStroke(dp(1), Color.rgb(215, 215, 215));
        card.setBackground(cardBg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(7), 0, dp(7));
        contentLayout.addView(card, lp);
        return card;
    }

    public final Spinner addSpinner(LinearLayout parent, String label, List<String> options) {
        parent.addView(newTextView(label, 14, mutedColor, true));
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        parent.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        return spinner;
    }

    /**
     * Capitalized singular or plural noun for the category, for example "Apartments" when the
     * category is apartments and plural is true.
     */
    public final String propertyLabel(boolean plural) {
        String word = propertyCategory.equals("hostels") ? "Hostel"
                : propertyCategory.equals("apartments") ? "Apartment"
                : propertyCategory.equals("rentals") ? "Rental" : "Hostel";
        return word + (plural ? "s" : "");
    }

    /**
     * Order matters: "HOSTELS" must be replaced before "HOSTEL", or "HOSTELS" would become
     * "ApartmentS"; the same holds for the lower-case pair. With apartments, "Add hostel" becomes
     * "Add apartment". Mixed-case "Hostel" is left alone.
     */
    public final String localizeLabel(String text) {
        return text.replace("HOSTELS", propertyLabel(true))
                .replace("HOSTEL", propertyLabel(false))
                .replace("hostels", propertyLabel(true).toLowerCase(Locale.ROOT))
                .replace("hostel", propertyLabel(false).toLowerCase(Locale.ROOT));
    }

    /**
     * Rebuilds the whole dashboard, header included, so the new tab is highlighted.
     */
    public final void switchTab(String newTab) {
        tab = newTab;
        showDashboard();
    }

    /**
     * Returns a new list on every call, so callers may sort or change it freely. Units and leases
     * always come back sorted; entries that are not JSON objects become null through
     * optJSONObject.
     */
    public final ArrayList<JSONObject> listOf(String key) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                rows.add(array.optJSONObject(i));
            }
        }
        if (key.equals("units")) {
            rows.sort(new UnitOrderComparator(this, 0));
        }
        if (key.equals("leases")) {
            rows.sort(new UnitOrderComparator(this, 1));
        }
        return rows;
    }

    /**
     * Linear search returning the first match, or a new empty object and never null, so chained
     * opt calls get defaults instead of throwing a NullPointerException.
     */
    public final JSONObject findById(String key, String id) {
        for (JSONObject one : listOf(key)) {
            if (one.optString("id").equals(id)) {
                return one;
            }
        }
        return new JSONObject();
    }

    public final String houseLabel(JSONObject one) {
        JSONObject unit = findById("units", one.optString("unit_id"));
        return findById("properties", unit.optString("property_id")).optString("name") + " · HOUSE "
                + unit.optString("label");
    }

    /**
     * Current tenants are sorted first; archived financial tenants are then appended in server
     * order, skipping any id already present. Current a, b with archived b, c gives a, b, c.
     */
    public final ArrayList<JSONObject> tenantRoster() {
        ArrayList<JSONObject> roster = new ArrayList<JSONObject>();
        JSONArray rows = summary.optJSONArray("tenants");
        if (rows != null) for (int i = 0; i < rows.length(); i++) roster.add(rows.optJSONObject(i));
        roster.sort(new UnitOrderComparator(FManageActivity.this, 3));
        JSONArray archived = summary.optJSONArray("archived_financial_tenants");
        if (archived != null) for (int i = 0; i < archived.length(); i++) {
            JSONObject history = archived.optJSONObject(i);
            boolean duplicate = false;
            for (JSONObject current : roster) duplicate |= current.optString("id").equals(history.optString("id"));
            if (!duplicate) roster.add(history);
        }
        return roster;
    }

    /**
     * Roster entries carry balance_minor and raw leases do not; a raw lease gets only its basic
     * lease lines and returns early. Start date falls back to the first of start_month, and an end
     * date that is not yet reached is shown with "vacant from" the following day.
     */
    public final void addTenantDetails(JSONObject one) {
        LinearLayout details = addCard();
        LinearLayout nameRow = new LinearLayout(this);
        nameRow.addView(newTextView(one.optString("tenant_name"), 21, accentColor, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        addMoreButton(nameRow, new MenuAnchorListener(this, one, 0));
        details.addView(nameRow);
        if (isArchived(one)) details.addView(newTextView("Archived tenancy · balance retained",
                13, mutedColor, false));
        JSONObject authState = findById("leases", one.optString("id"));
        if (!tenantMode && authState.optBoolean("temporary_password_active")) {
            details.addView(newTextView("Login SMS: "
                    + authState.optString("welcome_sms_state").replace("_", " "),
                    13, mutedColor, false));
        }
        TextView phoneLine = newTextView("Phone: " + (one.optString("phone").isEmpty()
                ? "Not added" : one.optString("phone")), 16, accentColor, true);
        phoneLine.setTextIsSelectable(true);
        details.addView(phoneLine);
        details.addView(newTextView(houseLabel(one), 14, mutedColor, false));
        details.addView(newTextView("Start date: " + (one.isNull("start_date")
                ? one.optString("start_month") + "-01"
                : one.optString("start_date")), 14, mutedColor, false));
        if (one.optLong("extra_balance_minor") > 0) {
            details.addView(newTextView("Deposit & bills owed: "
                    + formatKes(one.optLong("extra_balance_minor")), 15,
                    Color.rgb(128, 0, 32), true));
        }
        if (!endDateOf(one).isEmpty()) {
            boolean immediate = hasEndedByToday(one);
            details.addView(newTextView(immediate
                            ? "Ended immediately on " + one.optString("end_date")
                            : "End date: " + endDateOf(one)
                            + " · Vacant from " + LocalDate.parse(endDateOf(one)).plusDays(1),
                    14, mutedColor, false));
        }
        details.addView(newTextView(formatKes(one.optLong("rent_minor")) + " / month · due day "
                + one.optInt("due_day"), 16, accentColor, false));
        if (!one.has("balance_minor")) {
            details.addView(newTextView(one.optString("phone") + "\n"
                    + one.optString("start_month") + " to "
                    + (one.isNull("end_month") ? "ongoing" : one.optString("end_month")), 14, mutedColor, false));
            if (!tenantMode) details.addView(addTextButton("Record payment", false,
                    new ActivityTask(this, one, 2)));
            return;
        }
        /* A zero balance always presents as paid, even for a prepaid tenant
         * who received no payment during the viewed month. */
        long balance = one.optLong("balance_minor");
        boolean settled = balance == 0;
        boolean partiallyPaid = !settled && one.optLong("received_minor") > 0;
        int statusColor = settled ? Color.rgb(27, 112, 63) : partiallyPaid
                ? Color.rgb(128, 0, 48) : Color.rgb(183, 28, 33);
        String statusText = settled ? "Paid" : partiallyPaid ? "Partially paid" : "Unpaid";
        if (!settled && one.optBoolean("overdue")) statusText += " · Overdue";
        // Paid, partial and unpaid each get a matching text colour and pale background.
        int statusBg = settled ? Color.rgb(231, 246, 235)
                : partiallyPaid ? Color.rgb(250, 233, 239) : Color.rgb(255, 237, 237);
        TextView statusPill = newTextView(statusText, 16, statusColor, true);
        statusPill.setPadding(dp(12), dp(8), dp(12), dp(8));
        statusPill.setBackground(roundedBackground(statusBg));
        details.addView(statusPill);
        details.addView(newTextView("Previous balance: "
                + formatKes(one.optLong("arrears_minor")), 16, accentColor, false));
        details.addView(newTextView("This month’s rent: "
                + formatKes(one.optLong("current_rent_minor")), 16, accentColor, false));
        if (one.optLong("opening_credit_minor") > 0) {
            details.addView(newTextView("Previous credit: "
                    + formatKes(one.optLong("opening_credit_minor")), 14, statusColor, false));
        }
        details.addView(newTextView("Total due: " + formatKes(one.optLong("expected_minor")),
                18, accentColor, true));
        details.addView(newTextView("Paid: " + formatKes(one.optLong("received_minor")),
                16, statusColor, true));
        details.addView(newTextView("Balance: " + formatKes(balance), 16, accentColor, true));
        if (one.optLong("credit_minor") > 0) {
            details.addView(newTextView("Credit: " + formatKes(one.optLong("credit_minor")),
                    14, statusColor, false));
        }
        if (!tenantMode) details.addView(addTextButton("Record payment", false,
                new ActivityTask(this, one, 1)));
    }

    /**
     * A 401 wipes the loaded data and saved token and returns to sign-in; the error message is
     * shown in every case, on a 401 above the sign-in screen.
     */
    public final void handleError(ApiException e) {
        if (e.code == 401) {
            data = new JSONObject();
            summary = new JSONObject();
            api.tags = "";
            prefs.removeSecret("token");
            showAuthScreen(false);
        }
        showMessage(e.getMessage());
    }

    public final void showMessage(String message) {
        new AlertDialog.Builder(FManageActivity.this).setTitle("Keja Flow")
                .setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Titles are localized before use; a destructive item's whole title is painted red through a
     * span.
     */
    public final void addMenuItem(PopupMenu menu, String title, boolean destructive, Runnable action) {
        title = localizeLabel(title);
        MenuItem item = menu.getMenu().add(title);
        if (destructive) {
            SpannableString warning = new SpannableString(title);
            warning.setSpan(new ForegroundColorSpan(
                    Color.rgb(183, 28, 33)), 0, warning.length(), 0);
            item.setTitle(warning);
        }
        item.setOnMenuItemClickListener(new MenuClickListener(this, action));
    }

    /**
     * Converts dp to pixels with rounding; 48 at density 2.75 gives 132.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * An explicit end_date wins; otherwise the last day of end_month is used, and an empty string
     * comes back when neither is set.
     */
    public static String endDateOf(JSONObject one) {
        if (!one.isNull("end_date") && !one.optString("end_date").isEmpty()) {
            return one.optString("end_date");
        }
        if (one.isNull("end_month")) return "";
        return YearMonth.parse(one.optString("end_month")).atEndOfMonth().toString();
    }

    /**
     * Compares the first ten characters of ended_at, the date part of an ISO timestamp, with the
     * as-of date; a shorter value never counts as ended.
     */
    public final boolean hasEndedByToday(JSONObject one) {
        return !one.isNull("ended_at") && one.optString("ended_at").length() >= 10
                && one.optString("ended_at").substring(0, 10).compareTo(currentDateString()) <= 0;
    }

    /**
     * Returns the first lease, in listOf's sorted order, for this unit that has started by the
     * as-of date, has no ended_at on or before it and has an end date not before it; returns null
     * when none qualifies, so callers must check.
     */
    public final JSONObject findActiveLease(JSONObject unit) {
        for (JSONObject lease : listOf("leases")) {
            if (!lease.optString("unit_id").equals(unit.optString("id"))) continue;
            String start = !lease.isNull("start_date")
                    && !lease.optString("start_date").isEmpty()
                    ? lease.optString("start_date")
                    : lease.optString("start_month") + "-01";
            if (!hasEndedByToday(lease) && start.compareTo(currentDateString()) <= 0
                    && (endDateOf(lease).isEmpty()
                    || endDateOf(lease).compareTo(currentDateString()) >= 0)) return lease;
        }
        return null;
    }

    /**
     * Every string, including data such as tenant names, passes through localizeLabel.
     */
    public final TextView newTextView(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(localizeLabel(text));
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, dp(5), 0, dp(5));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /* Outlined secondary button; destructive actions are drawn in red. */
    public final Button addTextButton(String label, boolean destructive, Runnable action) {
        // Starts from addButton so the guarded click listener carries over, then replaces the
        // colours and the layout params with wrap-content width and 48dp height.
        Button button = addButton(label, action);
        int ink = destructive ? Color.rgb(183, 28, 33) : accentColor;
        button.setTextColor(ink);
        button.setTextSize(13);
        button.setTypeface(null, Typeface.BOLD);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(4), dp(12), dp(4));
        GradientDrawable shape = roundedBackground(destructive
                ? Color.rgb(255, 242, 242) : Color.WHITE);
        shape.setCornerRadius(dp(8)); shape.setStroke(dp(1), ink);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                destructive ? Color.rgb(255, 215, 215) : Color.rgb(232, 228, 245)),
                shape, null));
        button.setElevation(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
        params.setMargins(0, dp(2), dp(10), dp(2));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * A 48dp target keeps the overflow symbol easy to tap; the given listener is wrapped in
     * DashboardClickListener.
     */
    public final void addMoreButton(LinearLayout parent, ViewClickListener onClick) {
        TextView more = newTextView("⋮", 25, accentColor, true); more.setGravity(Gravity.CENTER);
        more.setContentDescription("More actions");
        parent.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        more.setOnClickListener(new DashboardClickListener(this, onClick, 0));
    }

    public final LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Returns a new drawable each call, so callers can change stroke or corner radius without
     * touching other views.
     */
    public final GradientDrawable roundedBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(12));
        return shape;
    }

    /**
     * Full-width filled button; every tap goes through GuardedClickListener with the given action.
     */
    public final Button addButton(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(localizeLabel(label));
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(null);
        button.setBackground(roundedBackground(accentColor));
        button.setMinHeight(dp(48));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(8), 0, dp(8));
        button.setLayoutParams(layout);
        button.setOnClickListener(new GuardedClickListener(FManageActivity.this, action, 1));
        return button;
    }

    /**
     * With a non-empty label, a label view is added directly before the field, which
     * addAllocationFields depends on; the label is also the hint, so an empty label leaves the
     * hint for the caller to set.
     */
    public final EditText addInputField(LinearLayout parent, String label, String defaultValue, int inputType) {
        if (!label.isEmpty()) parent.addView(newTextView(label, 14, mutedColor, true));
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setTextSize(16);
        field.setInputType(inputType);
        field.setText(defaultValue);
        field.setTextColor(accentColor);
        field.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable fieldBg = roundedBackground(Color.WHITE);
        fieldBg.setStroke(dp(2), FManageActivity.mutedColor);
        field.setBackground(fieldBg);
        field.setHint(localizeLabel(label));
        field.setHintTextColor(FManageActivity.mutedColor);
        field.setMinHeight(dp(52));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, 0, 0, dp(12));
        parent.addView(field, layout);
        return field;
    }

    public static String textOf(EditText field) {
        return NullChecks.trimmedText(field);
    }

    /**
     * Gives the consumer the dialog before it is shown, so all content and listeners are in place
     * at first display.
     */
    public final void showFormDialog(String title, Consumer fillForm) {
        // Drop repeat submissions while one is already in flight.
        if (busy) return;

        final ActionDialog form = new ActionDialog(this, title);
        fillForm.accept(form);
        form.dialog.show();
    }

    /**
     * Reads minor units as a two-decimal amount; Locale.US fixes comma grouping and a dot decimal
     * whatever the device locale. 123456 gives "KES 1,234.56" and -5 gives "KES -0.05".
     */
    public static String formatKes(long minor) {
        return "KES " + String.format(Locale.US, "%,.2f", BigDecimal.valueOf(minor, 2));
    }
}
