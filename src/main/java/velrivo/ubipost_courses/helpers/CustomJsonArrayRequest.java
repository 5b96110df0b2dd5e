/*
 * Volley request that sends a JSON object as the body and parses the reply as a JSON array. It
 * turns charset or JSON failures into ParseError for the error listener.
 */
package velrivo.ubipost_courses.helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Volley request that posts a JSONObject body and reads the answer as a JSONArray.
 */
public class CustomJsonArrayRequest extends JsonRequest<JSONArray> {

    public CustomJsonArrayRequest(int method, String url, JSONObject jsonRequest,
                                  Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null object sends no body; otherwise its text is the body, which JsonRequest encodes
        // in UTF-8.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when the header gives none.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // The cache headers let Volley's cache keep the reply.
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both kinds of failure go to the error listener, not the success listener.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
