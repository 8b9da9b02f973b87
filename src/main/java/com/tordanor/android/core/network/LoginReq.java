/*
 * Sends the device login request asynchronously and routes the outcome to a callback. login first
 * requires a MAC address and serial number. It then builds the call with a platform value chosen
 * by isDpad and enqueues it. The Retrofit callback sorts the reply into success or one of several
 * failure shapes. On success the RequestEngine receives the user data before onLogin does.
 */
package com.tordanor.android.core.network;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordanor.android.core.TordanorLoginException;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.utils.ErrorHandler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LoginReq {

    public static void login(boolean isDpad,
                             LoginData loginData,
                             Api api,
                             ObjectMapper mapper,
                             RequestEngine requestEngine,
                             RetrofitMigrationCallback<UserData> onLogin) throws TordanorLoginException {
        String macAddress = loginData.getMacAddress();
        String sn = loginData.getSerialNumber();

        // This check throws synchronously, before any request is built, so the caller gets an
        // exception here rather than a failure callback.
        if (macAddress == null || sn == null) {
            throw new TordanorLoginException("macAddress == null || serialNumber == null");
        }

        // isDpad true sends "stb", otherwise "android", as the first argument of Api.login.
        final Call<LoginResponseData> call = api.login(isDpad ? "stb" : "android", loginData);
        Log.d("LoginReq", "asyncRequest  request body = " + call.request() + call.request().headers());

        call.enqueue(new Callback<LoginResponseData>() {
            @Override
            public void onResponse(Call<LoginResponseData> callObj, Response<LoginResponseData> response) {
                Log.d("LoginReq", "asyncRequest onResp request body = " + response.code() + callObj.request() + callObj.request().headers() + " " + response.body());
                Log.d("LoginReq", " response" + response);
                Log.d("LoginReq", " response.raw() == " + response.raw() + response.message() + response.headers());
                // Only status 200 is examined further; any other code reaches onLogin.failure with
                // a null throwable and the response, leaving the caller to read the status.
                if (response.code() == 200) {
                    final LoginResponseData loginResponseData = response.body();
                    // When internalErrorCheck returns true the body counts as an error reply, and
                    // failure gets a null throwable plus the response.
                    if (!ErrorHandler.internalErrorCheck(loginResponseData)) {
                        Log.d("LoginReq", " loginResponseData.getPayload() == " + (loginResponseData.getPayload()));
                        UserData payloadData = loginResponseData.getPayload().getUserData();
                        // A 200 reply with no user data is reported as a TordanorServerException
                        // and carries the response.
                        if (payloadData == null) {
                            Log.d("LoginReq", " payloadData == null");
                            onLogin.failure(new TordanorServerException("", response), null);
                            return;
                        }
                        Log.d("LoginReq", " userData == " + payloadData);
                        // The engine is told before the caller's success callback, so whatever it
                        // keeps from the user data is in place when onLogin.success runs.
                        requestEngine.onLoginSuccessResponse(payloadData);
                        onLogin.success(payloadData, response);
                    } else {
                        onLogin.failure(null, response);
                    }
                } else {
                    onLogin.failure(null, response);
                }
            }

            @Override
            public void onFailure(Call<LoginResponseData> call, Throwable t) {
                Log.d("LoginReq", "asyncRequest onFail request body = " + call.request() + call.request().headers());
                Log.d("LoginReq", " onFailure" + t.getMessage());
                // Transport failures pass the throwable with a null response, the reverse of the
                // HTTP-error cases above.
                onLogin.failure(t, null);
            }
        });
    }
}
