/*
 * Declares the app's HTTP endpoints as a Retrofit service interface; Retrofit generates the
 * implementation and maps each method to a request. Asset-list calls return JSON parsed into the
 * model classes, and the four zip downloads return the raw body as a stream. Every method gives
 * back a Call that sends nothing until execute or enqueue is invoked, and each Call runs at most
 * once, so retries need clone().
 */
package com.melsano.couple.photo.suit.editor.altymarketing;

import com.melsano.couple.photo.suit.editor.altymodels.CheckUpdatedRecordsData;
import com.melsano.couple.photo.suit.editor.altymodels.GetAppUrlData;
import com.melsano.couple.photo.suit.editor.altymodels.GetBackGroundData;
import com.melsano.couple.photo.suit.editor.altymodels.GetEmojiData;
import com.melsano.couple.photo.suit.editor.altymodels.GetFontsData;
import com.melsano.couple.photo.suit.editor.altymodels.GetSuitData;
import com.melsano.couple.photo.suit.editor.altymodels.altyGetAppListBackData;

import okhttp3.ResponseBody;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface WebAPI {

    /**
     * Sends a POST with no body and no Authorization header, unlike the other list calls. Each
     * path begins with a slash, so Retrofit resolves it against the base URL's host and drops any
     * path on that base URL.
     */
    @POST("/Suit_App/CouplePhotoSuitEditor/apiTest/GetFonts.php")
    Call<GetFontsData> GetFonts();

    /**
     * The token is sent verbatim as the Authorization header value; Retrofit omits the header
     * entirely when the value is null.
     */
    @POST("/Suit_App/CouplePhotoSuitEditor/apiTest/GetEmoji.php")
    Call<GetEmojiData> GetEmoji(
            @Header("Authorization") String authToken
    );

    @POST("/Suit_App/CouplePhotoSuitEditor/apiTest/GetBackGround.php")
    Call<GetBackGroundData> GetBackGround(
            @Header("Authorization") String authToken
    );

    @POST("/Suit_App/CouplePhotoSuitEditor/apiTest/GetSuit.php")
    Call<GetSuitData> GetSuit(
            @Header("Authorization") String authToken
    );

    @POST("/Suit_App/CouplePhotoSuitEditor/apiTest/CheckUpdatedRecords.php")
    Call<CheckUpdatedRecordsData> CheckUpdatedRecords(
            @Header("Authorization") String authToken
    );

    /**
     * Plain GET whose token becomes the "id" query parameter; a null token drops the parameter
     * from the URL.
     */
    @GET("/playstore/json_file_my_app.php")
    Call<altyGetAppListBackData> GetAppListBack(@Query("id") String token);

    @Streaming
    @GET("/Suit_App/CouplePhotoSuitEditor/font/font.zip")
    Call<ResponseBody> DownloadFonts();

    @Streaming
    @GET("/Suit_App/CouplePhotoSuitEditor/emoji/emoji.zip")
    Call<ResponseBody> DownloadEmoji();

    @Streaming
    @GET("/Suit_App/CouplePhotoSuitEditor/background/background.zip")
    Call<ResponseBody> DownloadBackground();

    @Streaming
    @GET("/Suit_App/CouplePhotoSuitEditor/suit/suit.zip")
    Call<ResponseBody> DownloadSuits();


    /**
     * The map is written as the request body by the converter configured on the Retrofit instance,
     * one entry per key.
     */
    @POST("/App_Url/GetAppUrl.php")
    Call<GetAppUrlData> GetAppUrl(
            @Body HashMap<String,String> params
    );
}
