package com.melsano.couple.photo.suit.editor.altymarketing;

import com.melsano.couple.photo.suit.editor.altymodels.CheckUpdatedRecordsData;
import com.melsano.couple.photo.suit.editor.altymodels.GetAppUrlData;
import com.melsano.couple.photo.suit.editor.altymodels.GetBackGroundData;
import com.melsano.couple.photo.suit.editor.altymodels.GetEmojiData;
import com.melsano.couple.photo.suit.editor.altymodels.GetFontsData;
import com.melsano.couple.photo.suit.editor.altymodels.GetSuitData;
import com.melsano.couple.photo.suit.editor.altymodels.altyGetAppListBackData;

import j.i0;

import java.util.HashMap;

import l.a0.a;
import l.a0.f_2;
import l.a0.i_2;
import l.a0.o;
import l.a0.t;
import l.a0.w;
import l.d_2;

/**
 * Every path starts at the host root. All calls except the app-list and app-URL ones sit under
 * /Suit_App/CouplePhotoSuitEditor.
 */
public interface WebAPI {

    /**
     * Unlike the other apiTest calls, this one takes no Authorization value.
     */
    @o("/Suit_App/CouplePhotoSuitEditor/apiTest/GetFonts.php")
    d_2<GetFontsData> GetFonts();

    @o("/Suit_App/CouplePhotoSuitEditor/apiTest/GetEmoji.php")
    d_2<GetEmojiData> GetEmoji(
            @i_2("Authorization") String authToken
    );

    @o("/Suit_App/CouplePhotoSuitEditor/apiTest/GetBackGround.php")
    d_2<GetBackGroundData> GetBackGround(
            @i_2("Authorization") String authToken
    );

    @o("/Suit_App/CouplePhotoSuitEditor/apiTest/GetSuit.php")
    d_2<GetSuitData> GetSuit(
            @i_2("Authorization") String authToken
    );

    @o("/Suit_App/CouplePhotoSuitEditor/apiTest/CheckUpdatedRecords.php")
    d_2<CheckUpdatedRecordsData> CheckUpdatedRecords(
            @i_2("Authorization") String authToken
    );

    /**
     * The token is passed under the name "id", not "Authorization", and the path lies outside
     * /Suit_App.
     */
    @f_2("/playstore/json_file_my_app.php")
    d_2<altyGetAppListBackData> GetAppListBack(@t("id") String Token);

    /**
     * The four download calls each fetch a whole zip archive for one asset kind, and none of them
     * takes a token.
     */
    @w
    @f_2("/Suit_App/CouplePhotoSuitEditor/font/font.zip")
    d_2<i0> DownloadFonts();

    @w
    @f_2("/Suit_App/CouplePhotoSuitEditor/emoji/emoji.zip")
    d_2<i0> DownloadEmoji();

    @w
    @f_2("/Suit_App/CouplePhotoSuitEditor/background/background.zip")
    d_2<i0> DownloadBackground();

    @w
    @f_2("/Suit_App/CouplePhotoSuitEditor/suit/suit.zip")
    d_2<i0> DownloadSuits();


    /**
     * Takes its inputs as one map rather than as named parameters, so key names are not checked
     * here.
     */
    @o("/App_Url/GetAppUrl.php")
    d_2<GetAppUrlData> GetAppUrl(
            @a HashMap<String,String> params
    );
}
