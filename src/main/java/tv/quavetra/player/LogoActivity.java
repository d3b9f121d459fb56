/*
 * Runs the startup screen. It checks for a network connection, posts the device model, OS,
 * language and app index to the init endpoint, and copies the parsed answer into static fields on
 * ApplicationImpl: the user, the supported languages, the banners and the menus. It then registers
 * a push tag and opens HomeActivity. With no connection, or a body that parses to null, it opens
 * CloseActivity instead. The activity finishes itself in every path, so it is not kept on the back
 * stack.
 */
package tv.quavetra.player;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.baidu.Utils;
import tv.quavetra.player.data.UserData;

public class LogoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        // Returning here means no request is sent when there is no connection.
        if (isInternetAvailable() == false) {
            Intent intent = new Intent(this, CloseActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        httpUserAccess();
    }

    private void httpUserAccess() {
        RequestParams params = new RequestParams();
        params.put("model", Build.MODEL);
        params.put("os", "android");
        params.put("language", Locale.getDefault().getLanguage());
        params.put("app_idx", ApplicationImpl.APP_IDX);
        // The activity stays open until one of the two callbacks below calls finish.
        ApplicationImpl.mHttpClient.post("https://service.example/player/playerInit.action", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);

                Gson gson = new Gson();
                // Gson maps JSON objects to Map and arrays to List, and it turns JSON numbers into
                // Double. The fields cast to String below must therefore arrive as JSON strings.
                Map result = gson.fromJson(text, HashMap.class);
                // Gson gives null for an empty body, which leads to CloseActivity.
                if (result != null) {
                    if (result.containsKey("DATA")) {
                        Map data = (Map) result.get("DATA");
                        Map userMap = (Map) data.get("USER");
                        List<Map> languageList = (List<Map>) data.get("LANGUAGE");
                        List<Map> bannerList = (List<Map>) data.get("BANNER");
                        List<Map> menuList = (List<Map>) data.get("MENU");

                        // A missing USER object clears any user that was stored before, so the app
                        // treats the session as logged out.
                        if (userMap != null) {
                            String userIdx = (String) userMap.get("USER_IDX");
                            String userId = (String) userMap.get("USER_ID");
                            String userName = (String) userMap.get("USER_NAME");
                            String userEmail = (String) userMap.get("USER_EMAIL");
                            String profileImage = (String) userMap.get("PHOTO_URL");
                            ApplicationImpl.mUserData = new UserData(userIdx, userId, userName, userEmail, profileImage);
                        } else {
                            ApplicationImpl.mUserData = null;
                        }

                        // The language list is replaced, not appended. Push work starts only when
                        // the answer carries a LANGUAGE list.
                        if (languageList != null) {
                            ApplicationImpl.SUPPORT_LANGUAGES.clear();
                            for (Map language : languageList) {
                                String langCode = (String) language.get("LANGUAGE");
                                ApplicationImpl.SUPPORT_LANGUAGES.add(langCode);
                            }
                            // The push service starts with the api_key value that
                            // Utils.getMetaValue reads for this activity.
                            PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(LogoActivity.this, "api_key"));
                            List<String> tags = new ArrayList<String>();
                            // Falls back to "en" when the device language is not supported. For
                            // example, nowLanguage "fr" with the list [en, zh] gives the tag
                            // "9-en", the app_idx and the language.
                            String topicLang = "en";
                            if (ApplicationImpl.SUPPORT_LANGUAGES.contains(ApplicationImpl.nowLanguage)) {
                                topicLang = ApplicationImpl.nowLanguage;
                            }
                            tags.add(ApplicationImpl.APP_IDX + "-" + topicLang);
                            PushManager.setTags(getApplicationContext(), tags);
                        }

                        // An absent BANNER or MENU key keeps the lists from an earlier answer,
                        // while a present one replaces them in full.
                        if (bannerList != null) {
                            ApplicationImpl.mBannerList.clear();
                            ApplicationImpl.mBannerList.addAll(bannerList);
                        }

                        if (menuList != null) {
                            ApplicationImpl.mMenuList.clear();
                            ApplicationImpl.mMenuList.addAll(menuList);
                        }
                    }

                    // HomeActivity opens whenever the body parses, even when DATA is missing.
                    Intent intent = new Intent(LogoActivity.this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LogoActivity.this, CloseActivity.class);
                    startActivity(intent);
                }

                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request closes the app's entry screen without opening any other
                // activity.
                finish();
            }
        });
    }
}
