/*
 * Brings the host up as the start does, launches FManageActivity through it, and reads and drives
 * its screen: the texts shown, taps on views by their text, typing into fields by their hint.
 */
package com.evverio.owner;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import backend.StandInBackend;

import host.StartKejaFlow;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * JUnit makes a new instance for each test, so token starts null every time. launch or signIn must
 * run before settle, top and the screen helpers, because they all read activity.
 */
public abstract class ScreenTestBase {
    protected StandInBackend backend;
    protected ActivityController<FManageActivity> controller;
    protected FManageActivity activity;

    @Before
    public void hostUp() throws Exception {
        backend = StartKejaFlow.hostUp();
    }

    protected FManageActivity launch() {
        // Overwrites controller and activity, so a second launch after the old activity is
        // destroyed points every helper at the new one.
        controller = StartKejaFlow.launch();
        activity = controller.get();
        return activity;
    }

    /** The root of the newest showing dialog, or else the activity's window. */
    protected View top() {
        // The list can hold dialogs that no longer show, so it is scanned from the newest down for
        // one that still does.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /** Idles the main looper until no request is out and the screen has settled. */
    protected void settle() {
        // At most 200 passes of idle plus a 20 ms sleep, about four seconds in all. It returns
        // once busy is false, but never before the fourth pass. If busy stays true, it returns
        // after the last pass without failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.busy && i > 2) return;
            sleep(20);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
    }

    protected List<String> screen() {
        settle();
        return StartKejaFlow.texts(top(), new ArrayList<>());
    }

    /** Waits up to five seconds for a shown text that contains text. */
    protected void assertShown(String text) {
        // Up to 100 rounds of screen() plus 50 ms. A substring match passes, so "Payment pending."
        // also matches a longer message. On timeout the failure lists the last texts read.
        List<String> shown = null;
        for (int i = 0; i < 100; i++) {
            shown = screen();
            for (String one : shown) if (one.contains(text)) return;
            sleep(50);
        }
        fail("'" + text + "' not in " + shown);
    }

    private static View find(View view, String text, Class<?> type) {
        List<View> all = new ArrayList<>();
        findAll(view, text, type, all);
        return all.isEmpty() ? null : all.get(0);
    }

    private static void findAll(View view, String text, Class<?> type, List<View> out) {
        // A hidden view ends the search for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Among views of type, this matches a content description that starts with text, a
        // TextView whose text equals text, or an EditText whose hint equals text.
        if (type.isInstance(view) && (String.valueOf(view.getContentDescription()).startsWith(text)
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))) out.add(view);
        // Each parent comes before its children, which are taken in index order. So out follows
        // the layout tree, and that order is what tap(text, index) counts.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), text, type, out);
        }
    }

    /** Taps the index-th view (from 0) showing text, such as the second "More actions". */
    protected void tap(String text, int index) {
        // Searches once after a single settle, unlike tap(text), which waits for the view. Index 1
        // needs at least two matches.
        settle();
        List<View> all = new ArrayList<>();
        findAll(top(), text, View.class, all);
        assertTrue(all.size() + " '" + text + "' in " + screen(), all.size() > index);
        all.get(index).performClick();
        settle();
    }

    /** Selects option in the spinner on top that offers it. */
    protected void choose(String option) {
        settle();
        List<View> spinners = new ArrayList<>();
        findSpinners(top(), spinners);
        // The first spinner in tree order that has an item equal to option wins. Settling
        // afterwards lets the work started by the selection finish.
        for (View view : spinners) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().equals(option)) {
                    spinner.setSelection(i);
                    settle();
                    return;
                }
            }
        }
        fail("no spinner offers '" + option + "'");
    }

    private static void findSpinners(View view, List<View> out) {
        // Only the spinner's own visibility counts; views below hidden parents are still searched.
        if (view instanceof Spinner && view.getVisibility() == View.VISIBLE) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findSpinners(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private View waitFor(String text, Class<?> type) {
        // Up to 100 tries of settle, search and 50 ms. Callers turn the null that a timeout gives
        // into a failed assertion.
        for (int i = 0; i < 100; i++) {
            settle();
            View view = find(top(), text, type);
            if (view != null) return view;
            sleep(50);
        }
        return null;
    }

    /** Taps the view showing exactly text (or so described), in the top dialog or on the screen. */
    protected void tap(String text) {
        View view = waitFor(text, View.class);
        assertTrue("no '" + text + "' in " + screen(), view != null);
        view.performClick();
        settle();
    }

    /** Types into the field whose hint is hint. */
    protected void type(String hint, String text) {
        // Searching with EditText.class makes the cast hold. setText replaces any earlier text,
        // and no settle follows, so the next tap does the settling.
        EditText field = (EditText) waitFor(hint, EditText.class);
        assertTrue("no field '" + hint + "' in " + screen(), field != null);
        field.setText(text);
    }

    /** Picks the item titled title in the newest popup menu. */
    protected void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).getTitle().toString().equals(title)) {
                try {
                    // The runtime item class has a public invoke method outside the MenuItem
                    // interface. Calling it by reflection runs the menu's click handling as a tap
                    // would.
                    items.getItem(i).getClass().getMethod("invoke").invoke(items.getItem(i));
                } catch (ReflectiveOperationException unreachable) {
                    throw new AssertionError(unreachable);
                }
                settle();
                return;
            }
        }
        fail("no menu item '" + title + "'");
    }

    /** Calls the stand-in backend directly, as a second device would. */
    protected static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        Request.Builder request = new Request.Builder().url("https://api.rentals.example/api/index.php" + path)
                .method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            String text = response.body().string();
            // An empty body becomes {} so the HTTP code can still be added. That status key
            // overwrites any status field the response carried.
            return new JSONObject(text.isEmpty() ? "{}" : text).put("status", response.code());
        }
    }

    /** The newest SMS text the stand-in sent to phone. */
    protected String lastSms(String phone) {
        String text = null;
        // Entries are phone and text pairs. The last match in list order wins, and the result is
        // null when none matches.
        for (String[] one : backend.sms) if (one[0].equals(phone)) text = one[1];
        return text;
    }

    protected static String code(String sms) {
        // Keeps the first run of six digits, so "code 482913 expires" gives "482913". With no such
        // run the text comes back unchanged.
        return sms.replaceAll("(?s).*?([0-9]{6}).*", "$1");
    }

    /** Registers an owner through the API, as the register screen does; returns its token. */
    protected String owner(String phone, String password, String name, String kind) throws Exception {
        // The code request sends the SMS that lastSms reads, and its challenge_id must go back
        // with that code.
        String challenge = call("POST", "/auth/register/request-code", FManageActivity.jsonOf("phone", phone), null).getString("challenge_id");
        String token = call("POST", "/auth/register", FManageActivity.jsonOf("phone", phone, "password", password, "name", name,
                "activation_challenge", challenge, "activation_code", code(lastSms(phone))), null).getString("access_token");
        if (!kind.isEmpty()) call("PATCH", "/owner/profile", FManageActivity.jsonOf("property_kind", kind), token);
        return token;
    }

    /** Launches the app and signs in through the sign-in screen. */
    protected void signIn(String phone, String password, boolean tenant) {
        launch();
        // House owner is the default choice, so only a tenant needs the Tenant tap.
        if (tenant) tap("Tenant");
        type("Phone number", phone);
        type("Password", password);
        tap(tenant ? "Sign in as tenant" : "Sign in as house owner");
        settle();
    }

    /**
     * Created once per test by property(). unit, lease and pay all send it, so property() must run
     * before them.
     */
    protected String token;

    protected static String month(int offset) {
        // Gives YYYY-MM text of the current Nairobi month shifted by offset, so month(-1) is last
        // month.
        return YearMonth.now(ZoneId.of("Africa/Nairobi")).plusMonths(offset).toString();
    }

    /** An owner with a hostel, its houses and tenancies, made through the API; returns the rows. */
    protected JSONObject property(String name) throws Exception {
        // Registers owner 0700000100, the account signInOwner uses, on the first call only. Later
        // calls add hostels under that owner.
        if (token == null) token = owner("0700000100", "owner-pass", "Amina Otieno", "hostels");
        return call("POST", "/properties", FManageActivity.jsonOf("name", name, "address", name + " Road"), token);
    }

    protected JSONObject unit(JSONObject property, String label) throws Exception {
        return call("POST", "/units", FManageActivity.jsonOf("property_id", property.getString("id"), "label", label,
                "house_type", "bedsitter"), token);
    }

    protected JSONObject lease(JSONObject unit, String name, String phone, long rentMinor, String startDate) throws Exception {
        // Rent is in minor units, so 800000 is KES 8,000.00, and it falls due on day 5. Only the
        // nested lease object is returned.
        return call("POST", "/leases", FManageActivity.jsonOf("unit_id", unit.getString("id"), "tenant_name", name,
                "phone", phone, "rent_minor", rentMinor, "due_day", 5, "start_date", startDate), token).getJSONObject("lease");
    }

    protected JSONObject pay(JSONObject lease, long rentMinor, String rentMonth) throws Exception {
        // Allocates the whole amount to rent for rentMonth, received on that month's second day.
        return call("POST", "/payments", FManageActivity.jsonOf("lease_id", lease.getString("id"), "amount_minor", rentMinor,
                "rent_month", rentMonth, "received_date", rentMonth + "-02", "method", "Cash", "reference", "",
                "allocations", FManageActivity.jsonOf("rent", rentMinor)), token);
    }

    protected void signInOwner() {
        signIn("0700000100", "owner-pass", false);
        assertShown("Your rental portfolio");
    }
}
