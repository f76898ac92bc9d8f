/*
 * The stand-in backend's figures, computed from its stored rows for a month M: rent is charged
 * for each month of a tenancy, rent paid for a month is the "rent" allocation of the non-voided
 * payments of that rent_month, and debt or credit carries from month to month. Deposit and bills
 * are charged per kind and paid from the matching allocations through M.
 */
package backend;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Ledger {
    private final StandInBackend store;

    Ledger(StandInBackend store) {
        this.store = store;
    }

    static String kes(long minor) {
        return "KES " + String.format(Locale.US, "%,.2f", BigDecimal.valueOf(minor, 2));
    }

    private long charge(JSONObject lease, YearMonth month) {
        boolean started = !month.isBefore(YearMonth.parse(lease.optString("start_month")));
        boolean ended = !lease.isNull("end_month") && month.isAfter(YearMonth.parse(lease.optString("end_month")));
        return started && !ended ? lease.optLong("rent_minor") : 0;
    }

    /** What the lease's non-voided payments allocate to item, for one month or (through) up to it. */
    private long paid(JSONObject lease, String item, YearMonth month, boolean through) throws JSONException {
        long total = 0;
        for (JSONObject payment : store.payments.values()) {
            YearMonth paidFor = YearMonth.parse(payment.optString("rent_month"));
            if (payment.optString("lease_id").equals(lease.optString("id")) && payment.isNull("void_reason")
                    && (through ? !paidFor.isAfter(month) : paidFor.equals(month))) {
                total += new JSONObject(payment.optString("allocation_json")).optLong(item);
            }
        }
        return total;
    }

    /** The rent ledger from the lease's first month through month: one row a month. */
    private JSONArray months(JSONObject lease, YearMonth through) throws JSONException {
        JSONArray rows = new JSONArray();
        long debt = 0;
        long credit = 0;
        for (YearMonth month = YearMonth.parse(lease.optString("start_month")); !month.isAfter(through); month = month.plusMonths(1)) {
            long charged = charge(lease, month);
            long received = paid(lease, "rent", month, false);
            long net = debt - credit + charged - received;
            rows.put(StandInBackend.obj("month", month.toString(), "opening_balance_minor", debt, "opening_credit_minor", credit,
                    "charge_minor", charged, "received_minor", received,
                    "balance_minor", Math.max(net, 0), "credit_minor", Math.max(-net, 0)));
            debt = Math.max(net, 0);
            credit = Math.max(-net, 0);
        }
        return rows;
    }

    private JSONObject extras(JSONObject lease, YearMonth through) throws JSONException {
        JSONObject balances = new JSONObject();
        for (String kind : StandInBackend.KINDS) {
            long charged = 0;
            for (JSONObject charge : store.charges.values()) {
                if (charge.optString("lease_id").equals(lease.optString("id")) && charge.optString("kind").equals(kind)
                        && charge.isNull("voided_at") && !YearMonth.parse(charge.optString("charge_month")).isAfter(through)) {
                    charged += charge.optLong("amount_minor");
                }
            }
            long paid = paid(lease, kind, through, true);
            balances.put(kind, StandInBackend.obj("charged_minor", charged, "paid_minor", paid,
                    "balance_minor", Math.max(charged - paid, 0), "credit_minor", Math.max(paid - charged, 0)));
        }
        return balances;
    }

    private static long extraOwed(JSONObject extras) {
        long owed = 0;
        for (String kind : StandInBackend.KINDS) owed += extras.optJSONObject(kind).optLong("balance_minor");
        return owed;
    }

    /** The lease's fields and its figures for month. */
    JSONObject roster(JSONObject lease, YearMonth month) throws JSONException {
        JSONObject entry = new JSONObject(lease.toString());
        JSONArray rows = months(lease, month);
        JSONObject last = rows.length() == 0 ? new JSONObject() : rows.getJSONObject(rows.length() - 1);
        long arrears = last.optLong("opening_balance_minor");
        long openingCredit = last.optLong("opening_credit_minor");
        long rent = last.optLong("charge_minor");
        long balance = last.optLong("balance_minor");
        YearMonth now = YearMonth.now(StandInBackend.ZONE);
        boolean pastDue = month.isBefore(now) || month.equals(now) && LocalDate.now(StandInBackend.ZONE).getDayOfMonth() > lease.optInt("due_day");
        JSONObject extras = extras(lease, month);
        return entry.put("arrears_minor", arrears).put("opening_credit_minor", openingCredit).put("current_rent_minor", rent)
                .put("expected_minor", Math.max(arrears - openingCredit + rent, 0)).put("received_minor", last.optLong("received_minor"))
                .put("balance_minor", balance).put("credit_minor", last.optLong("credit_minor"))
                .put("overdue", balance > 0 && pastDue).put("extra_balances", extras).put("extra_balance_minor", extraOwed(extras));
    }

    private static boolean runsIn(JSONObject lease, YearMonth month) {
        return !month.isBefore(YearMonth.parse(lease.optString("start_month")))
                && (lease.isNull("end_month") || !month.isAfter(YearMonth.parse(lease.optString("end_month"))));
    }

    /**
     * Occupies its house on asOf, the date the app shows (today in the current month, else the
     * month's last day): started by then, not ended (ended_at) by then, end date not before it.
     */
    private static boolean activeOn(JSONObject lease, String asOf) {
        boolean ended = !lease.isNull("ended_at") && lease.optString("ended_at").substring(0, 10).compareTo(asOf) <= 0;
        return !ended && lease.optString("start_date").compareTo(asOf) <= 0
                && (lease.isNull("end_date") || lease.optString("end_date").compareTo(asOf) >= 0);
    }

    JSONObject dashboard(JSONObject me, String monthText) throws JSONException {
        YearMonth month = YearMonth.parse(monthText);
        boolean tenant = StandInBackend.isTenant(me);
        JSONArray tenants = new JSONArray();
        JSONArray archived = new JSONArray();
        long[] totals = new long[6];
        String[] names = {"received_minor", "expected_minor", "balance_minor", "arrears_minor", "credit_minor", "extra_balance_minor"};
        int totalUnits = 0;
        int occupied = 0;
        String asOf = (month.equals(YearMonth.now(StandInBackend.ZONE)) ? LocalDate.now(StandInBackend.ZONE) : month.atEndOfMonth()).toString();
        for (JSONObject lease : store.leases.values()) {
            boolean mine = tenant ? lease.optString("id").equals(me.optString("lease_id")) : lease.optString("owner_id").equals(me.optString("id"));
            if (!mine) continue;
            JSONObject entry = roster(lease, month);
            if (lease.isNull("archived_at") && runsIn(lease, month)) {
                tenants.put(entry);
                for (int i = 0; i < names.length; i++) totals[i] += entry.optLong(names[i]);
            } else if (!lease.isNull("archived_at") && entry.optLong("balance_minor") + entry.optLong("extra_balance_minor") > 0) {
                archived.put(entry);
            }
        }
        for (JSONObject unit : store.units.values()) {
            JSONObject property = store.properties.get(unit.optString("property_id"));
            if (!unit.optString("owner_id").equals(tenant ? me.optString("owner_id") : me.optString("id"))
                    || !unit.isNull("archived_at") || !property.isNull("archived_at")) continue;
            boolean taken = false;
            boolean ownUnit = false;
            for (JSONObject lease : store.leases.values()) {
                if (!lease.optString("unit_id").equals(unit.optString("id"))) continue;
                ownUnit |= lease.optString("id").equals(me.optString("lease_id"));
                taken |= lease.isNull("archived_at") && activeOn(lease, asOf);
            }
            if (tenant && !ownUnit) continue;
            totalUnits++;
            if (taken) occupied++;
        }
        return StandInBackend.obj("received_minor", totals[0], "expected_minor", totals[1], "outstanding_minor", totals[2],
                "arrears_minor", totals[3], "credit_minor", totals[4], "extra_outstanding_minor", totals[5],
                "total_units", totalUnits, "occupied_units", occupied, "tenants", tenants, "archived_financial_tenants", archived);
    }

    JSONObject statement(JSONObject lease, String monthText) throws JSONException {
        YearMonth month = YearMonth.parse(monthText);
        JSONArray rows = months(lease, month);
        long charged = 0;
        long received = 0;
        for (int i = 0; i < rows.length(); i++) {
            charged += rows.getJSONObject(i).optLong("charge_minor");
            received += rows.getJSONObject(i).optLong("received_minor");
        }
        JSONObject last = rows.length() == 0 ? new JSONObject() : rows.getJSONObject(rows.length() - 1);
        JSONArray payments = new JSONArray();
        for (JSONObject payment : store.payments.values()) {
            if (payment.optString("lease_id").equals(lease.optString("id"))) payments.put(payment);
        }
        JSONObject unit = store.units.get(lease.optString("unit_id"));
        return StandInBackend.obj("lease", lease, "hostel", store.properties.get(unit.optString("property_id")).optString("name"),
                "house", unit.optString("label"), "through_month", month.toString(), "months", rows, "payments", payments,
                "total_charges_minor", charged, "total_paid_minor", received, "balance_minor", last.optLong("balance_minor"),
                "credit_minor", last.optLong("credit_minor"), "extra_balances", extras(lease, month),
                "generated_at", Instant.now().toString());
    }

    /** What the lease owes through month: rent debt and each bill kind's balance. */
    JSONObject owedThrough(JSONObject lease, String monthText) throws JSONException {
        YearMonth month = YearMonth.parse(monthText);
        JSONObject owed = StandInBackend.obj("rent", roster(lease, month).optLong("balance_minor"));
        JSONObject extras = extras(lease, month);
        for (String kind : StandInBackend.KINDS) owed.put(kind, extras.optJSONObject(kind).optLong("balance_minor"));
        return owed;
    }

    private static long total(JSONObject allocations) {
        long sum = 0;
        for (String item : new String[]{"rent", "deposit", "electricity", "water", "garbage"}) sum += allocations.optLong(item);
        return sum;
    }

    JSONObject invoiceView(JSONObject invoice) throws JSONException {
        JSONObject lease = store.leases.get(invoice.optString("lease_id"));
        JSONObject unit = store.units.get(lease.optString("unit_id"));
        long due = total(invoice.optJSONObject("allocations_due"));
        long balance = Math.min(due, total(owedThrough(lease, invoice.optString("rent_month"))));
        String later = null;
        for (JSONObject other : store.invoices.values()) {
            if (other.optString("lease_id").equals(lease.optString("id"))
                    && other.optString("rent_month").compareTo(invoice.optString("rent_month")) > 0
                    && (later == null || other.optString("rent_month").compareTo(later) > 0)) {
                later = other.optString("rent_month");
            }
        }
        String status = balance == 0 ? "paid" : later != null ? "rolled_forward" : balance < due ? "partial" : "unpaid";
        JSONObject view = new JSONObject(invoice.toString()).put("tenant_name", lease.optString("tenant_name"))
                .put("phone", lease.optString("phone")).put("property", store.properties.get(unit.optString("property_id")).optString("name"))
                .put("house", unit.optString("label")).put("balance_minor", balance).put("status", status)
                .put("overdue", balance > 0 && LocalDate.now(StandInBackend.ZONE).toString().compareTo(invoice.optString("due_date")) > 0);
        if (later != null) view.put("rolled_into_month", later);
        return view;
    }
}
