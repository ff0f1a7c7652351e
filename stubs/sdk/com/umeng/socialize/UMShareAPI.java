// Stand-in for Umeng's share SDK (WeChat sign-in): there is no WeChat here, so doOauthVerify answers at once with
// an openid that belongs to this device (from ANDROID_ID, or an id kept for this install when the device has none).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    /** 回调里的 action：授权 */
    private static final int ACTION_AUTHORIZE = 0;

    private static UMShareAPI instance;

    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<>();
        // The map holds only openid, without the access_token and other keys the real SDK passes
        // back; the id is "o" plus the 32-digit hex MD5 of the platform name and device id, so it
        // stays the same for one platform on one device or install.
        data.put("openid", openid(platform));
        listener.onComplete(platform, ACTION_AUTHORIZE, data);
    }

    /** 授权已在 doOauthVerify 中完成，没有要接收的结果 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private String openid(SHARE_MEDIA platform) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            SharedPreferences prefs = context.getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE);
            deviceId = prefs.getString("install_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("install_id", deviceId).commit();
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((platform.name() + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            return "o" + String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
