/*
 * Wraps an image URL in a GlideUrl that sends a Basic Authorization header built from the API
 * credentials in Const, so Glide's requests carry them. An empty or null URL gives null instead of
 * a GlideUrl.
 */
package ch.dalnelin.privatalk.commons.util;

import android.text.TextUtils;
import android.util.Base64;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class GlideUtil {

    private GlideUtil() {

        // Prevents initialization
    }

    /**
     * The bytes of "username:password" come from getBytes(), which uses the platform default
     * charset (UTF-8 on Android).
     */
    private static String getBase64Auth(String username, String password) {

        // NO_WRAP keeps the value on one line, as a header requires. The standard alphabet, with
        // + and /, is used.
        return "Basic " +
                Base64.encodeToString((username + ':' + password).getBytes(),
                        Base64.NO_WRAP);
    }

    public static GlideUrl getUrl(String url) {

        if (TextUtils.isEmpty(url)) {

            return null;
        }

        return new GlideUrl(url, new LazyHeaders.Builder().addHeader(

                                Const.HEADER_AUTHORIZATION,

                                getBase64Auth(

                                        Const.API_USERNAME,
                                        Const.API_PASSWORD
                                )

                        )
                        .build()
        );
    }
}
