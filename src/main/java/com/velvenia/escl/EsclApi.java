package com.velvenia.escl;

import com.velvenia.escl.models.ScanSettings;
import com.velvenia.escl.models.ScannerCapabilities;
import com.velvenia.escl.models.ScannerStatus;
import com.velvenia.escl.okhttp.CustomReadTimeoutInterceptor;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The eSCL resources, relative to the scanner's base URL (for example http://host/eSCL/). Job and
 * document URLs are the absolute paths the scanner hands out.
 */
public interface EsclApi {

    @GET("ScannerCapabilities")
    Call<ScannerCapabilities> getCapabilities();

    @GET("ScannerStatus")
    Call<ScannerStatus> getStatus();

    /**
     * The new job's URL comes back in the Location header.
     */
    @POST("ScanJobs")
    Call<Void> scan(@Body ScanSettings settings);

    @DELETE
    Call<Void> deleteJob(@Url String jobUrl);

    @GET
    @Headers(CustomReadTimeoutInterceptor.HEADER + ": 300")
    Call<ResponseBody> getDocument(@Url String documentUrl);
}
