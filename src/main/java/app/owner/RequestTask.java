/*
 * Packs one of three deferred jobs into a Runnable, chosen by the constructor that built it and
 * recorded in kind. Kind 0 makes an HTTP call and posts a UiAction carrying either the parsed JSON
 * or an ApiException to the RequestBuilder's handler. Kinds 1 and 2 read form widgets and pass a
 * JSON body to an ActionDialog's submitRequest: kind 1 posts a charge and kind 2 patches a unit.
 * The fields are untyped slots whose meaning depends on kind, so run must cast each one the way
 * the matching constructor filled it.
 */
package app.owner;

import android.os.Handler;
import android.widget.EditText;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import app.pribeto.RentDocuments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class RequestTask implements Runnable {

    /**
     * Holds 0, 1 or 2. It picks the branch in run, and with it how every other field is cast.
     */
    public final int kind;
    public final Object context;
    public final Object payload;

    public final Object sink;

    public final JSONObject params;

    public final Object spinner;

    public final Object amountInput;

    public final Object dateInput;

    public final Object noteInput;

    /**
     * Kind 0: the slots hold the HTTP method, path, JSON payload, idempotency key, base URL, token
     * and the ResultCallback. context is the RequestBuilder, whose body and headers fields run reads.
     */
    public RequestTask(RequestBuilder context, String payload, String sink,
            JSONObject params, String spinner, String amountInput,
            String dateInput, ResultCallback noteInput) {
        this.kind = 0;
        this.context = context;
        this.payload = payload;
        this.sink = sink;
        this.params = params;
        this.spinner = spinner;
        this.amountInput = amountInput;
        this.dateInput = dateInput;
        this.noteInput = noteInput;
    }

    /**
     * Kind 1 swaps two slots: the ActionDialog goes into sink and the request id string into
     * payload, which is how run casts them.
     */
    public RequestTask(FManageActivity context, ActionDialog payload,
            String sink, JSONObject params,
            Spinner spinner, EditText amountInput,
            EditText dateInput, EditText noteInput) {
        this.kind = 1;
        this.context = context;
        this.sink = payload;
        this.payload = sink;
        this.params = params;
        this.spinner = spinner;
        this.amountInput = amountInput;
        this.dateInput = dateInput;
        this.noteInput = noteInput;
    }

    /**
     * Kind 2: sink holds the property list, indexed by the position of the Spinner in spinner.
     * dateInput holds the house-type list, indexed by the position of the Spinner in noteInput.
     */
    public RequestTask(FManageActivity context, ActionDialog payload,
            JSONObject params, ArrayList sink,
            Spinner spinner, EditText amountInput,
            List dateInput, Spinner noteInput) {
        this.kind = 2;
        this.context = context;
        this.payload = payload;
        this.params = params;
        this.sink = sink;
        this.spinner = spinner;
        this.amountInput = amountInput;
        this.dateInput = dateInput;
        this.noteInput = noteInput;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Performs the HTTP call and hands the outcome to the callback on the handler's thread.
                String method = (String) payload;
                String path = (String) sink;
                String idempotencyKey = (String) spinner;
                String baseUrl = (String) amountInput;
                String token = (String) dateInput;
                RequestBuilder builder = (RequestBuilder) context;
                // A new random id is made for each call and passed into the request.
                String requestId = UUID.randomUUID().toString();
                NetworkEventLogger listener = new NetworkEventLogger();
                JSONObject result = null;
                ApiException error = null;
                try {
                    OkHttpClient client = (OkHttpClient) builder.body;
                    Request request = RequestBuilder.newApiRequest(method, path, params, idempotencyKey, baseUrl,
                            token, requestId, listener);
                    Response response = client.newCall(request).execute();
                    // This inner try closes the response on every path, including the ApiException
                    // thrown for a bad status. A failure from close is attached as suppressed so
                    // it does not hide the original error.
                    try {
                        String text = RequestBuilder.readBody(response);
                        int status = response.code();
                        // Any status outside 200–299, for example 404, becomes an ApiException.
                        // The detail comes from a string "detail" field in a JSON body and stays
                        // empty if the body is not JSON or the field is not a string.
                        if (200 > status || status >= 300) {
                            String detail = "";
                            try {
                                Object value = new JSONObject(text).opt("detail");
                                if (value instanceof String) {
                                    detail = (String) value;
                                }
                            } catch (Exception e) {
                            }
                            throw new ApiException(status, RentDocuments.userFacingError(status, path, detail));
                        }
                        // An empty success body gives an empty object, so a successful call never
                        // delivers a null result.
                        if (text.isEmpty()) {
                            result = new JSONObject();
                        } else {
                            result = new JSONObject(text);
                        }
                    } catch (Throwable failure) {
                        try {
                            response.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                        throw failure;
                    }
                    response.close();
                } catch (ApiException e) {
                    error = e;
                } catch (Exception e) {
                    error = new ApiException(0,
                            "Couldn\u2019t connect. Check your internet connection and try again.");
                }
                ((Handler) builder.headers).post(new UiAction((ResultCallback) noteInput, result, error, 0));
                break;
            }
            case 1: {
                // jsonOf takes alternating keys and values, so the array is twice the number of
                // fields.
                Object[] values = new Object[12];
                values[0] = "request_id";
                values[1] = (String) payload;
                values[2] = "lease_id";
                values[3] = params.optString("id");
                values[4] = "kind";
                values[5] = ((Spinner) spinner).getSelectedItem().toString()
                        .toLowerCase(Locale.ROOT);
                values[6] = "amount_minor";
                // The amount is converted to minor units by moving the point two places: "1500.5"
                // gives 150050. "12.345" makes longValueExact throw ArithmeticException, and
                // non-numeric text throws NumberFormatException; either one escapes run before
                // anything is submitted.
                values[7] = Long.valueOf(new BigDecimal(FManageActivity.textOf((EditText) amountInput))
                        .movePointRight(2).longValueExact());
                values[8] = "charge_month";
                values[9] = NullChecks.trimmedText((EditText) dateInput);
                values[10] = "note";
                values[11] = NullChecks.trimmedText((EditText) noteInput);
                JSONObject body = FManageActivity.jsonOf(values);
                ((ActionDialog) sink).submitRequest("POST", "/charges", body);
                break;
            }
            default: {
                String path = "/units/" + params.optString("id");
                Object[] values = new Object[6];
                values[0] = "property_id";
                // The spinner position must index the property list. With nothing selected the
                // position is -1 and get throws.
                values[1] = ((JSONObject) ((ArrayList) sink).get(
                        ((Spinner) spinner).getSelectedItemPosition())).optString("id");
                values[2] = "label";
                values[3] = NullChecks.trimmedText((EditText) amountInput);
                values[4] = "house_type";
                // The house-type list must line up with the second spinner's entries, position for
                // position.
                values[5] = ((List) dateInput).get(((Spinner) noteInput).getSelectedItemPosition());
                JSONObject body = FManageActivity.jsonOf(values);
                ((ActionDialog) payload).submitRequest("PATCH", path, body);
                break;
            }
        }
    }
}
