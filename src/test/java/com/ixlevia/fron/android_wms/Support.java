package com.ixlevia.fron.android_wms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixlevia.fron.android_wms.util.HttpUtils;
import com.ixlevia.fron.android_wms.util.Md5Util;
import com.ixlevia.fron.android_wms.util.PropertyUtils;
import com.ixlevia.fron.android_wms.util.SPUtils;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.WmsServer;

/** Test helpers: wait for the app's replies, sign in against the server stand-in, read views. */
final class Support {
    /**
     * Must match a user's phone in the server's data: for an unknown phone getMsgCode fails and no
     * code is stored, so the token call fails too.
     */
    static final String PHONE = "13800000001";

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, then idles the main looper to run posted work and sleeps 20
        // ms to let background threads progress; after 10 s it fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Stores a session from the server stand-in, as a login does, and chooses warehouse WH01. */
    static void signIn(WmsServer server) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Properties settings = PropertyUtils.getProperties(app);
        // Both requests share clientId from the app's properties asset, the namespace and the
        // login name.
        String prefix = "clientId=" + settings.getProperty("clientId") + "&namespace=thirdClientValidate&loginName=" + PHONE;
        // Asks the server to store an SMS code for PHONE; the reply is ignored.
        post(settings, prefix + "&method=getMsgCode");
        // The code is read straight from the server and sent as the password; a reply without
        // userId, accessToken or userName throws JSONException.
        JSONObject session = new JSONObject(post(settings, prefix + "&method=token&password=" + server.codeFor(PHONE)));
        SPUtils.put(app, "userId", session.getString("userId"));
        SPUtils.put(app, "accessToken", session.getString("accessToken"));
        SPUtils.put(app, "userName", session.getString("userName"));
        // The warehouse is stored directly, without asking the server.
        SPUtils.put(app, "wareId", "WH01");
    }

    private static String post(Properties settings, String param) {
        // Signs the sorted parameters with secretKey, as the app does, and appends the result as
        // the sign parameter.
        String sign = Md5Util.md5Signature(HttpUtils.getUrlParams(param), settings.getProperty("secretKey"));
        return HttpUtils.doPost(settings.getProperty("wmsRootUrl") + "thirdClientValidate//x", param + "&sign=" + sign);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The class name of the next activity that was started, or null. */
    static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity uses up the intent, so a second call returns the one started
        // after it, or null.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
