/*
 * Wraps one OkHttp client and one Retrofit Api proxy. The proxy is built over a base URL that
 * starts as the app's server setting, can be switched with redirect and is restored with
 * returnBaseUrl. Public request methods format their arguments (the platform segment, comma-joined
 * channel ids) and enqueue the Api call with a RetrofitMigrationCallback. Only the blocking getEpg
 * runs on the caller's thread, through execute. The interceptor reads the saved credentials on
 * every request, so the headers follow whichever device is saved when a call is sent.
 */
package com.tordanor.android.core.network;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.TordanorLoginException;
import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.data.ApkOutput;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.utils.UtilsCore;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Front-end of the middleware API, one per application. Asynchronous calls deliver to their
 * callback on the main thread. Every request carries the saved device's MAC and serial.
 */
public class RequestEngine {
    public static final String NETWORK_TAG = "Network";
    private static final String HEADER_MAC = "X-Mac";
    private static final String HEADER_SERIAL = "X-Serial";

    /**
     * Rebuilt whenever it is requested with a different AppTordanor object, so a new application
     * instance never receives an engine that holds the old one.
     */
    private static RequestEngine instance;

    private final AppTordanor app;
    /**
     * One mapper serves both the Jackson converter and LoginReq.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final OkHttpClient client;
    /**
     * httpUrl and api always change together in setBaseUrl, while the client and its interceptor
     * are reused.
     */
    private HttpUrl httpUrl;
    private Api api;

    private RequestEngine(final AppTordanor app) {
        this.app = app;
        // Applies to every call made on this client, whatever base URL the current api uses,
        // because setBaseUrl keeps this client.
        client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                // Before the first successful login no device is saved, and the login bodies
                // name the device themselves.
                LoginData device = UtilsCore.getLoginCredentials(app);
                if (device != null && device.getMacAddress() != null && device.getSerialNumber() != null) {
                    // header() replaces any header of the same name instead of adding a second
                    // one.
                    request.header(HEADER_MAC, device.getMacAddress()).header(HEADER_SERIAL, device.getSerialNumber());
                }
                return chain.proceed(request.build());
            }
        }).build();
        // The server setting must parse as an http or https URL, and Retrofit rejects a base URL
        // that has a path not ending in a slash.
        setBaseUrl(HttpUrl.parse(app.getServerUrl()));
    }

    public static synchronized RequestEngine getInstance(AppTordanor app) {
        // Compares by identity: a different application object always gets a new engine and a new
        // client.
        if (instance == null || instance.app != app) {
            instance = new RequestEngine(app);
        }
        return instance;
    }

    /**
     * Builds a new Api proxy around the same client and mapper; calls created earlier keep the URL
     * they were built with.
     */
    private void setBaseUrl(HttpUrl baseUrl) {
        httpUrl = baseUrl;
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build()
                .create(Api.class);
    }

    public HttpUrl getHttpUrl() {
        return httpUrl;
    }

    /**
     * Sends all later requests to url (a trailing slash is added when missing). Returns false and
     * keeps the current server when url is not a valid HTTP URL.
     */
    public boolean redirect(AppTordanor app, String url) {
        HttpUrl newUrl = HttpUrl.parse(url.endsWith("/") ? url : url + "/");
        // parse returns null for invalid input and for schemes other than http and https.
        if (newUrl == null) {
            return false;
        }
        setBaseUrl(newUrl);
        return true;
    }

    /**
     * Goes back to the server of the application's setting.
     */
    public void returnBaseUrl(AppTordanor app) {
        // Reads the setting again, so a changed server setting takes effect here.
        setBaseUrl(HttpUrl.parse(app.getServerUrl()));
    }

    /**
     * The only source of the platform path segment used by the login calls.
     */
    private static String platform(boolean isDpad) {
        return isDpad ? "stb" : "android";
    }

    public void doLogin(boolean isDpad, LoginData loginData, RetrofitMigrationCallback<UserData> callback) throws TordanorLoginException {
        // Hands this engine to LoginReq, which can then call onLoginSuccessResponse before the
        // callback hears of the login.
        LoginReq.login(isDpad, loginData, api, mapper, this, callback);
    }

    /**
     * Saves the user data of a successful login before the caller hears of it.
     */
    void onLoginSuccessResponse(UserData userData) {
        UtilsCore.saveUserData(app, userData);
    }

    public void postLinkCode(boolean isDpad, LoginData.LoginDataWithCode loginData, RetrofitMigrationCallback<LoginResponseData> callback) {
        api.postLinkCode(platform(isDpad), loginData).enqueue(callback);
    }

    public void postUsrPsw(boolean isDpad, LoginData.LoginDataWithUsrPsw loginData, RetrofitMigrationCallback<LoginResponseData> callback) {
        api.postUsrPsw(platform(isDpad), loginData).enqueue(callback);
    }

    public void postSecurityCode(boolean isDpad, LoginData.LoginDataWithSecurityCode loginData, RetrofitMigrationCallback<LoginResponseData> callback) {
        api.postSecurityCode(platform(isDpad), loginData).enqueue(callback);
    }

    public void getToAMessage(RetrofitMigrationCallback<AnnouncementList> callback) {
        api.getToAMessage().enqueue(callback);
    }

    public void getLatestVersion(RetrofitMigrationCallback<ApkOutput> callback) {
        api.getLatestVersion().enqueue(callback);
    }

    public void getAnnouncements(RetrofitMigrationCallback<AnnouncementList> callback) {
        api.getAnnouncements().enqueue(callback);
    }

    public void getCategories(RetrofitMigrationCallback<List<Category>> callback) {
        api.getCategories().enqueue(callback);
    }

    public void getChannels(long categoryId, int page, int limit, RetrofitMigrationCallback<List<TVChannel>> callback) {
        api.getChannels(categoryId, page, limit).enqueue(callback);
    }

    public void getEpg(List<Long> channelIds, long from, long till, RetrofitMigrationCallback<Map<String, List<Programme>>> callback) {
        // Example: ids [1, 22, 5] are sent as channelIds=1,22,5.
        api.getEpg(TextUtils.join(",", channelIds), from, till).enqueue(callback);
    }

    /**
     * Blocking variant for the pagination engine.
     */
    public Map<String, List<Programme>> getEpg(List<Long> channelIds, long from, long till) throws IOException, TordanorServerException {
        // Same request as above, but a non-2xx reply throws TordanorServerException, a transport
        // failure throws IOException, and the announcement header is never checked.
        return execute(api.getEpg(TextUtils.join(",", channelIds), from, till));
    }

    public void getCatchUpChannels(RetrofitMigrationCallback<List<TVChannel>> callback) {
        api.getCatchUpChannels().enqueue(callback);
    }

    public void getCatchUps(long channelId, RetrofitMigrationCallback<List<CatchupHelper>> callback, String requestId) {
        // requestId is sent as X-Request-ID; Api says callers put the channel id there.
        api.getCatchUps(channelId, requestId).enqueue(callback);
    }

    /**
     * Runs call on this thread; a non-2xx reply becomes a TordanorServerException.
     */
    private static <T> T execute(Call<T> call) throws IOException, TordanorServerException {
        // Blocks the thread, and Android forbids network I/O on the main thread, so this must run
        // in the background.
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            throw new TordanorServerException(response.message(), response);
        }
        // A 2xx reply without a body, such as a 204, returns null.
        return response.body();
    }
}
