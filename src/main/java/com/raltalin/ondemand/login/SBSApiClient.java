/*
 * Wraps a set of HTTP login and membership endpoints behind methods that return RxJava Singles,
 * for use by classes in the same package. The constructor builds one Retrofit proxy for the
 * private endpoint interface. It also stores the context, device and host-app version, which every
 * request sends along with the fixed login version. Each public method forwards its arguments to
 * one interface method. Where the server nests its answer as JSON objects under an
 * endpoint-specific key and then "response", a map step unpacks that nesting. Each returned Single
 * is cold: nothing is sent until it is subscribed, and each subscription sends its own request.
 */
package com.raltalin.ondemand.login;

import com.raltalin.ondemand.login.data.model.AuthResponse;
import com.raltalin.ondemand.login.data.model.CreateAccountData;
import com.raltalin.ondemand.login.data.model.ProfileCheckResponse;
import com.raltalin.ondemand.login.data.model.SocialInfo;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * All four instance fields are assigned only in the constructor and then read by every request
 * method.
 */
class SBSApiClient {

    /**
     * Retrofit-generated implementation of SBSAPI; each call builds a fresh HTTP request from the
     * annotations on the matching interface method.
     */
    private SBSAPI mApi;
    /**
     * Sent as the "context" value on every endpoint, next to the device and host-app version
     * stored below.
     */
    private String mAPIContext;
    private String mDevice;
    private String mHostAppVersion;
    /**
     * Sent as "loginVersion" on every request, independent of the host app version passed to the
     * constructor.
     */
    private static final String sLoginVersion = "1.1.6";

    /**
     * baseUrl is resolved against the relative "v3/..." paths in SBSAPI. Retrofit rejects a base
     * URL whose path does not end in "/", so such a URL throws here at construction rather than on
     * the first request.
     */
    SBSApiClient(String baseUrl, String apiContext, String device, String hostAppVersion) {

        // Connection setup may take up to 30 seconds and each read up to 60. When either limit
        // passes, the request fails with an IOException that reaches the subscriber as an error.
        OkHttpClient okhttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // The call adapter created with Schedulers.io() subscribes every call on the IO scheduler,
        // so callers need not add subscribeOn, and the map steps below run there unless the caller
        // moves them with observeOn. The Gson converter fills the declared top-level HashMap, but
        // it builds nested JSON objects as Gson's own AbstractMap subclass, not HashMap. That is
        // why nested values are cast to AbstractMap or Map; JSON numbers arrive as Double and
        // arrays as ArrayList.
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .client(okhttpClient)
                .build();

        // A non-2xx response makes any of these Singles fail with Retrofit's HttpException, so the
        // unpacking steps only ever see a parsed success body.
        mApi = retrofit.create(SBSAPI.class);
        mAPIContext = apiContext;
        mDevice = device;
        mHostAppVersion = hostAppVersion;
    }

    /**
     * Returns the object under "changepassword" as it stands, without descending into "response"
     * as most other methods do. If that key is absent the mapper returns null, which RxJava 2's
     * map rejects with a NullPointerException delivered as an error.
     */
    Single<AbstractMap<String, Object>> changePassword(String code, String password) {
        return mApi.changePassword(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, code, password)
                .map(new Function<HashMap<String,Object>, AbstractMap<String, Object>>() {
                    @Override
                    public AbstractMap<String, Object> apply(HashMap<String, Object> stringObjectHashMap) {
                        return (AbstractMap<String, Object>)stringObjectHashMap.get("changepassword");
                    }
                });
    }

    /**
     * type and data are passed unchanged as query parameters; nothing here checks them.
     */
    Single<Boolean> checkAvailability(String type, String data) {
        return mApi.checkAvailability(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, type, data)
                .map(new Function<HashMap<String, Object>, Boolean>() {
                    @Override
                    public Boolean apply(HashMap<String, Object> stringObjectHashMap) {
                        // A missing "availability" or "response" key leaves a null here, and the
                        // next get throws NullPointerException. The same happens with a non-object
                        // value, which throws ClassCastException. map catches whatever apply
                        // throws and emits it as an error, so the subscriber sees onError rather
                        // than a crash; this holds for every unpacking function in this class.
                        AbstractMap<String, Object> authenticate = (AbstractMap<String, Object>)stringObjectHashMap.get("availability");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)authenticate.get("response");
                        // Emits the server's "available" flag. If it is absent or JSON null, the
                        // mapper returns null and RxJava 2 turns that into an error; a non-boolean
                        // value fails the cast the same way.
                        return ((Boolean)response.get("available"));
                    }
                });
    }

    Single<String> completeLogin(String authToken) {
        return mApi.completeLogin(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, authToken)
                .map(new Function<HashMap<String, Object>, String>() {
                    @Override
                    public String apply(HashMap<String, Object> stringObjectHashMap) {
                        AbstractMap<String, Object> authenticate = (AbstractMap<String, Object>)stringObjectHashMap.get("completelogin");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)authenticate.get("response");
                        // The session id must be a JSON string: a numeric value would arrive as
                        // Double and fail this cast.
                        return ((String)response.get("sessionid"));
                    }
                });
    }

    /**
     * The policy body comes back raw, with no JSON parsing, so the subscriber has to read and
     * close the ResponseBody to release its connection.
     */
    Single<ResponseBody> displayPolicy(String policyName) {
        return mApi.displayPolicy(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, policyName);
    }

    /**
     * Authenticates based on the result key and provider given by the social service.
     */
    Single<AuthResponse> expressSocialAuth(String token, String provider) {
        // Same endpoint as socialAuth, but with express set to 1 and a Map-typed interface method.
        // The unwrapped response is converted through AuthResponse's companion fromMap instead of
        // being returned as a raw map.
        return mApi.socialAuthMapped(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, token, provider, 1)
                .map(new Function<Map<String, Object>, AuthResponse>() {
                    @Override
                    public AuthResponse apply(Map<String, Object> stringObjectMap) {
                        Map<String, Object> authenticate = (Map<String, Object>)stringObjectMap.get("social_authenticate");
                        Map<String, Object> response = (Map<String, Object>)authenticate.get("response");
                        return AuthResponse.Companion.fromMap(response);
                    }
                });
    }

    /**
     * Express counterpart of socialProcess. It sends express=1 and the device language, and
     * returns the whole parsed body without unwrapping "social_process", so the caller has to do
     * that.
     */
    Single<Map<String, Object>> expressSocialProcess(String token, String provider, String email) {
        return mApi.socialProcessMapped(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, token, provider, email, 1, getUserLanguage());
    }

    /**
     * The body is parsed by Gson straight into AuthResponse, with no envelope unwrapping here.
     * express=1 selects the express flow, while traditionalAuth below sends 0.
     */
    Single<AuthResponse> expressTraditionalAuth(String email, String password) {
        return mApi.traditionalAuth(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, email, password, 1);
    }

    /**
     * detail is forwarded as a query parameter, and the whole parsed body is returned without
     * unwrapping.
     */
    Single<HashMap<String, Object>> forgotPassword(String detail) {
        return mApi.forgotPassword(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, detail);
    }

    Single<ProfileCheckResponse> profileCheck(String authToken) {
        return mApi.profileCheck(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, authToken)
                .map(new Function<HashMap<String, Object>, ProfileCheckResponse>() {
                    @Override
                    public ProfileCheckResponse apply(HashMap<String, Object> map) {
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)map.get("profilestatus");
                        AbstractMap<String, Object> data = (AbstractMap<String, Object>)response.get("response");
                        // "complete" must be a JSON boolean and "missing" a JSON array. Gson
                        // yields ArrayList for arrays, so the cast holds, but its elements are
                        // only assumed to be strings: a non-string element fails later where it is
                        // read as a String, not here.
                        return new ProfileCheckResponse((Boolean)data.get("complete"), (ArrayList<String>) data.get("missing"));
                    }
                });
    }

    Single<HashMap<String, Object>> profileUpdate(String authToken, String gender, String yearOfBirth, boolean optIntoNewsletter) {
        // The boolean becomes 1 or 0 in the "newsletter" form field, and yearOfBirth is sent under
        // the field name "birthday".
        return mApi.profileUpdate(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, authToken, gender, yearOfBirth, optIntoNewsletter ? 1 : 0);
    }

    Single<HashMap<String, Object>> registerAccount(CreateAccountData createAccountData) {
        // Maps the account fields onto the server's names: firstName to givenName, lastName to
        // familyName, displayName to username and yearOfBirth to birthday. The language comes from
        // the device locale, not from createAccountData, which must not be null.
        return mApi.registerAccount(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, createAccountData.firstName, createAccountData.lastName,
                createAccountData.displayName, createAccountData.password, createAccountData.emailAddress, createAccountData.gender,
                createAccountData.yearOfBirth, getUserLanguage());
    }

    /**
     * Both resend methods hit the same resendverification endpoint. This one identifies the
     * account by email, the next by auth token.
     */
    Single<HashMap<String, Object>> resendVerification(String email) {
        return mApi.resendVerification(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, email);
    }

    Single<HashMap<String, Object>> resendVerificationWithToken(String authToken) {
        return mApi.resendVerificationWithToken(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, authToken);
    }

    /**
     * express is 0 here. flatMap over Single.just gives the same result map would, emitting the
     * response map as is. Single.just rejects null, so a missing "response" key fails the Single
     * with a NullPointerException.
     */
    Single<AbstractMap<String, Object>> socialAuth(String token, String provider) {
        return mApi.socialAuth(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, token, provider, 0)
                .flatMap(new Function<HashMap<String, Object>, SingleSource<? extends AbstractMap<String, Object>>>() {
                    @Override
                    public SingleSource<? extends AbstractMap<String, Object>> apply(HashMap<String, Object> map) {
                        AbstractMap<String, Object> authenticate = (AbstractMap<String, Object>)map.get("social_authenticate");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)authenticate.get("response");
                        return Single.just(response);
                    }
                });
    }

    /**
     * token and provider are final because the anonymous mapper captures them.
     */
    Single<SocialInfo> socialInformation(final String token, final String provider) {
        return mApi.socialInformation(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, token, provider)
                .map(new Function<HashMap<String, Object>, SocialInfo>() {
                    @Override
                    public SocialInfo apply(HashMap<String, Object> map) {
                        AbstractMap<String, Object> info = (AbstractMap<String, Object>)map.get("social_info");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)info.get("response");
                        AbstractMap<String, Object> data = (AbstractMap<String, Object>)response.get("data");
                        // The caller's token and provider are echoed into SocialInfo alongside the
                        // server's tokenvalid flag and email, which sit one level deeper, under
                        // "data".
                        return new SocialInfo(token, provider, (Boolean)data.get("tokenvalid"), (String)data.get("email"));
                    }
                });
    }

    Single<Boolean> socialLink(String socialToken, String provider, String access_token) {
        return mApi.socialLink(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, socialToken, provider, access_token)
                .map(new Function<HashMap<String, Object>, Boolean>() {
                    @Override
                    public Boolean apply(HashMap<String, Object> map) {
                        AbstractMap<String, Object> link = (AbstractMap<String, Object>) map.get("social_link");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>) link.get("response");
                        // A missing link_result fails the Single, because RxJava 2's map rejects a
                        // null result.
                        return (Boolean) response.get("link_result");
                    }
                });
    }

    /**
     * Sends express=0 with the device language, and the email goes out as "override_email". Emits
     * the map under social_process, then response, unchanged.
     */
    Single<AbstractMap<String, Object>> socialProcess(String token, String provider, String email) {
        return mApi.socialProcess(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, token, provider, email, 0, getUserLanguage())
                .map(new Function<HashMap<String, Object>, AbstractMap<String, Object>>() {
                    @Override
                    public AbstractMap<String, Object> apply(HashMap<String, Object> stringObjectHashMap) {
                        AbstractMap<String, Object> authenticate = (AbstractMap<String, Object>)stringObjectHashMap.get("social_process");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)authenticate.get("response");
                        return response;
                    }
                });
    }

    /**
     * Same endpoint and parsing as expressTraditionalAuth; the only difference is express=0.
     */
    Single<AuthResponse> traditionalAuth(String email, String password) {
        return mApi.traditionalAuth(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, email, password, 0);
    }

    /**
     * Posts the code to verifyaccount and emits the map under verifyaccount, then response,
     * unchanged.
     */
    Single<AbstractMap<String, Object>> validateAccount(String code) {
        return mApi.validateAccount(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, code)
                .map(new Function<HashMap<String, Object>, AbstractMap<String, Object>>() {
                    @Override
                    public AbstractMap<String, Object> apply(HashMap<String, Object> stringObjectHashMap) {
                        AbstractMap<String, Object> authenticate = (AbstractMap<String, Object>)stringObjectHashMap.get("verifyaccount");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)authenticate.get("response");
                        return response;
                    }
                });
    }

    /**
     * Emits the emailVerified flag from verificationstatus, then response. A null or missing value
     * ends as an error, as in checkAvailability.
     */
    Single<Boolean> verificationCheck(String authToken) {
        return mApi.verificationCheck(mAPIContext, mDevice, mHostAppVersion, sLoginVersion, authToken)
                .map(new Function<HashMap<String, Object>, Boolean>() {
                    @Override
                    public Boolean apply(HashMap<String, Object> stringObjectHashMap) {
                        AbstractMap<String, Object> authenticate = (AbstractMap<String, Object>)stringObjectHashMap.get("verificationstatus");
                        AbstractMap<String, Object> response = (AbstractMap<String, Object>)authenticate.get("response");
                        return (Boolean)response.get("emailVerified");
                    }
                });
    }

    /**
     * Produces the "lang" value for registration and social processing. Locale.toString renders a
     * script as "_#" plus the script code, so Chinese in China with Hans script yields
     * "zh_CN_#Hans" and maps to "zh-Hans"; Taiwan with Hant maps to "zh-Hant".
     */
    private String getUserLanguage() {
        if (Locale.getDefault().toString().equalsIgnoreCase("zh_CN_#Hans")) {
            return "zh-Hans";
        } else if (Locale.getDefault().toString().equalsIgnoreCase("zh_TW_#Hant")) {
            return "zh-Hant";
        } else {
            // Any other locale falls back to the bare language code: en_AU gives "en", and zh_CN
            // without a script, or zh_HK_#Hant, gives "zh".
            return Locale.getDefault().getLanguage();
        }
    }

    private interface SBSAPI {

        /**
         * The code and new password travel in the form body rather than the URL, as do all POST
         * fields here.
         */
        @FormUrlEncoded
        @POST("v3/member/changepassword")
        Single<HashMap<String, Object>> changePassword(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("code") String code,
                @Field("password") String password);

        @GET("v3/member/availability")
        Single<HashMap<String, Object>> checkAvailability(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("type") String type,
                @Query("data") String data);

        @GET("v3/member/completelogin")
        Single<HashMap<String, Object>> completeLogin(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("auth_token") String token);

        /**
         * Declared with ResponseBody so the Gson converter leaves the body unparsed.
         */
        @GET("v3/video_policy/display")
        Single<ResponseBody> displayPolicy(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("policy") String policy);

        @GET("v3/member/forgotpassword")
        Single<HashMap<String, Object>> forgotPassword(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("detail") String detail);

        @GET("v3/member/profilestatus")
        Single<HashMap<String, Object>> profileCheck(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("auth_token") String token);

        @FormUrlEncoded
        @POST("v3/member/profileupdate")
        Single<HashMap<String, Object>> profileUpdate(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("auth_token") String token,
                @Field("gender") String gender,
                @Field("birthday") String birthday,
                @Field("newsletter") int newsletter);

        @FormUrlEncoded
        @POST("v3/member/register")
        Single<HashMap<String, Object>> registerAccount(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("givenName") String first,
                @Field("familyName") String last,
                @Field("username") String username,
                @Field("password") String password,
                @Field("email") String email,
                @Field("gender") String gender,
                @Field("birthday") String birthday,
                @Field("lang") String lang);

        /**
         * Two declarations share this path; each sends a different identifier, email here and
         * auth_token below.
         */
        @GET("v3/member/resendverification")
        Single<HashMap<String, Object>> resendVerification(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("email") String email);

        @GET("v3/member/resendverification")
        Single<HashMap<String, Object>> resendVerificationWithToken(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("auth_token") String token);

        /**
         * Used by socialAuth, which sends express=0 and reads the result as HashMap.
         */
        @FormUrlEncoded
        @POST("v3/janrain/social_authenticate")
        Single<HashMap<String, Object>> socialAuth(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("token") String token,
                @Field("social") String social,
                @Field("express") int express);

        /**
         * Same path and fields as socialAuth; only the declared return type differs, Map instead
         * of HashMap, matching the Map-based unpacking in expressSocialAuth.
         */
        @FormUrlEncoded
        @POST("v3/janrain/social_authenticate")
        Single<Map<String, Object>> socialAuthMapped(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("token") String token,
                @Field("social") String social,
                @Field("express") int express);

        @GET("v3/janrain/social_info")
        Single<HashMap<String, Object>> socialInformation(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("token") String token,
                @Query("social") String social);

        @FormUrlEncoded
        @POST("v3/janrain/social_link")
        Single<HashMap<String, Object>> socialLink(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("social_token") String socialToken,
                @Field("social") String social,
                @Field("access_token") String access_token);

        @FormUrlEncoded
        @POST("v3/janrain/social_process")
        Single<HashMap<String, Object>> socialProcess(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("token") String token,
                @Field("social") String social,
                @Field("override_email") String email,
                @Field("express") int express,
                @Field("lang") String lang);

        /**
         * Same path and fields as socialProcess, declared with Map for the express path, which
         * returns the body untouched.
         */
        @FormUrlEncoded
        @POST("v3/janrain/social_process")
        Single<Map<String, Object>> socialProcessMapped(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("token") String token,
                @Field("social") String social,
                @Field("override_email") String email,
                @Field("express") int express,
                @Field("lang") String lang);

        /**
         * Gson maps the JSON body straight onto AuthResponse's fields, so both the express and
         * non-express callers receive a typed object.
         */
        @FormUrlEncoded
        @POST("v3/janrain/auth_native_traditional")
        Single<AuthResponse> traditionalAuth(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("user") String email,
                @Field("pass") String password,
                @Field("express") int express);

        /**
         * verifyaccount is POSTed with the code, whereas verificationstatus below is a GET keyed
         * by auth_token.
         */
        @FormUrlEncoded
        @POST("v3/member/verifyaccount")
        Single<HashMap<String, Object>> validateAccount(
                @Field("context") String context,
                @Field("device") String device,
                @Field("version") String appVersion,
                @Field("loginVersion") String loginVersion,
                @Field("code") String code);

        @GET("v3/member/verificationstatus")
        Single<HashMap<String, Object>> verificationCheck(
                @Query("context") String context,
                @Query("device") String device,
                @Query("version") String appVersion,
                @Query("loginVersion") String loginVersion,
                @Query("auth_token") String token);

    }

}
