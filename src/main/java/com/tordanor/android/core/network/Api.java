/*
 * Retrofit interface that RequestEngine turns into its HTTP client. Each method names a path
 * relative to the current base URL and returns a Call that has not run yet; RequestEngine either
 * enqueues it or executes it. Listing calls take paging or time-range query parameters.
 */
package com.tordanor.android.core.network;

import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.data.ApkOutput;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The middleware API. The platform segment is "stb" or "android". Each login body is declared
 * with its own type, because the converter writes the declared type's fields.
 */
interface Api {

    /**
     * Takes the plain LoginData body. RequestEngine never calls this itself; doLogin hands the
     * whole Api to LoginReq.
     */
    @POST("api/{platform}/login")
    Call<LoginResponseData> login(@Path("platform") String platform, @Body LoginData loginData);

    /**
     * This method and the next two all reply with LoginResponseData and are enqueued directly by
     * RequestEngine.
     */
    @POST("api/{platform}/linkcode")
    Call<LoginResponseData> postLinkCode(@Path("platform") String platform, @Body LoginData.LoginDataWithCode loginData);

    @POST("api/{platform}/usrpsw")
    Call<LoginResponseData> postUsrPsw(@Path("platform") String platform, @Body LoginData.LoginDataWithUsrPsw loginData);

    @POST("api/{platform}/securitycode")
    Call<LoginResponseData> postSecurityCode(@Path("platform") String platform, @Body LoginData.LoginDataWithSecurityCode loginData);

    /**
     * Shares its AnnouncementList reply type with getAnnouncements.
     */
    @GET("api/toa")
    Call<AnnouncementList> getToAMessage();

    /**
     * Has no parameters; the device is identified only by the X-Mac and X-Serial headers that
     * RequestEngine's interceptor adds once a device is saved.
     */
    @GET("api/version")
    Call<ApkOutput> getLatestVersion();

    @GET("api/announcements")
    Call<AnnouncementList> getAnnouncements();

    @GET("api/categories")
    Call<List<Category>> getCategories();

    /**
     * One page (0-based) of a category's channels, without programmes.
     */
    @GET("api/channels")
    Call<List<TVChannel>> getChannels(@Query("categoryId") long categoryId, @Query("page") int page, @Query("limit") int limit);

    /**
     * Programmes between from and till (epoch ms) of the comma-separated channels, keyed by channel id.
     */
    @GET("api/epg")
    Call<Map<String, List<Programme>>> getEpg(@Query("channelIds") String channelIds, @Query("from") long from, @Query("till") long till);

    /**
     * Has no paging parameters, so the whole list of catch-up channels arrives in one reply.
     */
    @GET("api/catchups/channels")
    Call<List<TVChannel>> getCatchUpChannels();

    /**
     * The X-Request-ID header carries the channel id, so an empty reply can still be matched to its channel.
     */
    @GET("api/catchups/{channelId}")
    Call<List<CatchupHelper>> getCatchUps(@Path("channelId") long channelId, @Header("X-Request-ID") String requestId);
}
