/*
 * Sends a JSON body by POST to Constant.BASE_URL plus an action on a new background thread each
 * call, and reports the outcome through RequestCallback. Before sending, getSign turns the body
 * and the current millisecond timestamp into a sign header, and the same timestamp goes out in its
 * own header. Both callbacks run on that worker thread, not the caller's, so UI work inside them
 * must be posted back.
 */
package com.valrera.android.xsbusi.network;

import com.valrera.android.sdk.utils.Panda;
import com.valrera.android.xsbusi.service.Constant;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class HttpRequestHelper {


	
    /**
     * Returns at once. Exactly one callback fires per call: onRequestOk for an HTTP 200 with a
     * non-null callback, otherwise onRequestError. A non-200 status, any thrown exception or a 200
     * with no callback all reach the error block, which does nothing when callback is null.
     */
    public static void post(final String action,final String reqData, final RequestCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String userAgent = "";
                    try {
                        // The agent value is read but not used further below.
                        userAgent = System.getProperty("http.agent");
                    } catch (Exception e) {
                    }
                    String url = Constant.BASE_URL+action;
                    URL httpurl = new URL(url);
                    HttpURLConnection httpConn = (HttpURLConnection) httpurl.openConnection();
                    httpConn.setRequestMethod("POST");
                    // Both the connect and read timeouts are 45 seconds, so a stalled server
                    // delays the error callback by up to that long per phase.
                    httpConn.setReadTimeout(1000 * 45);
                    httpConn.setConnectTimeout(1000 * 45);
                    httpConn.setRequestProperty("Connection", "keep-alive");
                    httpConn.setRequestProperty("X-Online-Host", httpurl.getHost());
                    httpConn.setRequestProperty("x-ct-ETag", Constant.REQUEST_HEADER_FLAG);
                    // The sign is computed from this same timestamp, so the timestamp header and
                    // the sign must come from one value or the two would not match.
                    long timestamp = System.currentTimeMillis();
                    httpConn.setRequestProperty("timestamp", timestamp+"");
                    httpConn.setRequestProperty("sign", getSign(reqData,timestamp));

                    httpConn.setRequestProperty("Content-Type", "application/json");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    DataOutputStream os = new DataOutputStream(httpConn.getOutputStream());
                    // Uses the platform default charset, and the response below is decoded the
                    // same way.
                    os.write(reqData.getBytes());
                    os.close();

                    // Any status other than 200, including other 2xx codes, skips reading the body
                    // and falls through to onRequestError.
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 有响应数据产生
                        InputStream is = httpConn.getInputStream();
                        ByteArrayOutputStream bit = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int length = 0;
                        while ((length = is.read(buffer)) != -1) {
                            bit.write(buffer, 0, length);
                        }
                        is.close();
                        bit.close();
                        final String responseText = new String(bit.toByteArray());
                        if(callback != null){
                            try {
                                callback.onRequestOk(responseText);
                            } catch (Exception e) {
                            }
                            // Returning here keeps the error callback from also firing after a
                            // success, even one whose callback threw.
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                // Reached on failure, or after a 200 with a null callback, where the null check
                // makes it a no-op.
                try {
                    if(callback != null){
                        callback.onRequestError();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }
	/**
	 * Builds the sign input by putting the timestamp and every top-level key of the JSON body into
	 * a TreeMap. It then joins them in key order as key+value with no separators and passes the
	 * string to Panda.panda2. For example, body {"b":1,"a":"x"} with timestamp 5 yields
	 * "axb1timestamp5". A body key named "timestamp" replaces the header value in the map. Nested
	 * objects add their JSON text. A body that is not a JSON object makes it return the fixed
	 * fallback string instead.
	 */
	public static String getSign(String input,long timestamp) {
		try {
			JSONObject root = new JSONObject(input);
			// The TreeMap sorts keys, so the result does not depend on the order of keys in the
			// body.
			Map<String, Object> maps = new TreeMap<String, Object>();
			maps.put("timestamp",timestamp);
			Iterator<String> keysItr = root.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = root.get(key);
				maps.put(key,value);
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> entry : maps.entrySet()) {
				sb.append(entry.getKey()+entry.getValue());
			}
			return Panda.panda2(sb.toString());
		} catch (Exception e) {
			return "wszbd";
		}
	}
	/**
	 * Receives the outcome of post on the worker thread. Exceptions thrown inside either method
	 * are swallowed.
	 */
	public interface RequestCallback {
        void onRequestOk(String responseText);
        void onRequestError();
    }
}
