/*
 * Fetches, caches and exposes a server config of type T for each subclass. The constructor
 * restores the last stored config from DataCenter. checkConfigUpdate posts getRequestAction() with
 * getRequestParams() while isExpired() holds, and on success it stores the answer and calls
 * onUpdateConfigSuccess. Every request gets the device identity fields added, and every answer is
 * parsed and delivered on the main thread. Subclasses must extend BaseService with a concrete type
 * argument, and XSBusi.init must have run before the first instance is built.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.network.HttpRequestHelper;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A service whose config T comes from the game's server. The config is kept in DataCenter, so a
 * restart begins with the last one fetched; requests carry the device's identity, and their
 * answers reach the handler on the main thread.
 */
public abstract class BaseService<T> {
    /**
     * One shared Gson serves all services for reading cached configs, writing requests and parsing
     * answers.
     */
    private static final Gson gson = new Gson();
    /**
     * Answers are handed to RequestHandler callbacks through this handler, so callbacks may touch
     * views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Field initializers run before the constructor body, so this is set when the cached JSON is
     * read. For WithdrawServiceV3 it resolves to WithdrawConfig. A subclass without a concrete
     * type argument makes this cast fail at construction.
     */
    private final Type configType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    protected T config;

    public BaseService() {
        // The key is built from the simple class name, for example "CONFIG_WithdrawServiceV3", so
        // renaming a subclass starts it without a cache.
        String json = DataCenter.getString(getConfigKey(), null);
        if (!TextUtils.isEmpty(json)) {
            config = gson.fromJson(json, configType);
        }
    }

    private String getConfigKey() {
        return "CONFIG_" + getClass().getSimpleName();
    }

    /**
     * By default a service fetches only until it holds a config, cached or fetched.
     * WithdrawServiceV3 overrides this to fetch once per process.
     */
    protected boolean isExpired() {
        return config == null;
    }

    /**
     * Called after a fetched config is stored; subclasses mark it fresh here.
     */
    protected void onUpdateConfigSuccess() {
    }

    protected String getRequestAction() {
        return null;
    }

    /**
     * A new map on each call, because post adds the identity fields into the map it receives.
     */
    protected Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    /**
     * A failed fetch leaves config and the expired state as they were, so the next call retries.
     */
    public void checkConfigUpdate() {
        if (!isExpired()) {
            return;
        }
        post(getRequestAction(), getRequestParams(), configType, new RequestHandler<T>() {
            @Override
            public void onPostRequestSuccess(String action, T body, String json) {
                // config is assigned before restoreConfig because that method serializes the
                // field, and subclasses see the stored value in onUpdateConfigSuccess.
                config = body;
                restoreConfig();
                onUpdateConfigSuccess();
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                XSSDKDebug.onError("CONFIG_FAIL:" + action + ":" + msg);
            }

            @Override
            public void onPostRequestServerError(String action, String code, String msg) {
                XSSDKDebug.onError("CONFIG_SERVER_ERROR:" + action + ":" + code);
            }
        });
    }

    protected void restoreConfig() {
        DataCenter.putString(getConfigKey(), gson.toJson(config));
    }

    /**
     * Posts params to action; the answer is read as the type the handler names.
     */
    public <R> void postRequest(String action, Map<String, Object> params, RequestHandler<R> handler) {
        // Reads R from the handler's first implemented interface. The handler must be a class that
        // implements RequestHandler directly with a concrete argument: new
        // RequestHandler<RankBean>() {...} yields RankBean, while a handler with a type variable
        // fails the cast.
        Type type = ((ParameterizedType) handler.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        post(action, params, type, handler);
    }

    private <R> void post(final String action, Map<String, Object> params, final Type type, final RequestHandler<R> handler) {
        // Writes into the caller's map, so the identity fields stay in it after the call.
        params.put("phoneId", UnityNative.getPhoneID());
        params.put("mobileInfo", UnityNative.GetDeviceInfo());
        params.put("flag", UnityNative.GetRandomId());
        params.put("ab", UnityNative.GetUAParam());
        HttpRequestHelper.post(action, gson.toJson(params), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(final String responseText) {
                // HttpRequestHelper's callback thread is not assumed; parsing and delivery both
                // happen on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseRespBean resp;
                        R body;
                        try {
                            // The text is parsed twice: once for the common code and msg, once as
                            // the caller's type. {"code":"1001","msg":"x"} ends in
                            // onPostRequestServerError(action, "1001", "x").
                            resp = gson.fromJson(responseText, BaseRespBean.class);
                            body = gson.fromJson(responseText, type);
                        } catch (Exception e) {
                            // Unparseable text reports code -1, the same code a network error
                            // uses; only the message tells them apart.
                            handler.onPostRequestFail(action, -1, "bad answer: " + e.getMessage());
                            return;
                        }
                        // A JSON literal null parses to a null resp, which is reported as a server
                        // error with null code and msg.
                        if (resp == null || !"0".equals(resp.code)) {
                            handler.onPostRequestServerError(action, resp != null ? resp.code : null, resp != null ? resp.msg : null);
                        } else {
                            handler.onPostRequestSuccess(action, body, responseText);
                        }
                    }
                });
            }

            @Override
            public void onRequestError() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onPostRequestFail(action, -1, "network error");
                    }
                });
            }
        });
    }

    public interface RequestHandler<R> {
        void onPostRequestSuccess(String action, R body, String json);

        void onPostRequestFail(String action, int code, String msg);

        void onPostRequestServerError(String action, String code, String msg);
    }
}
