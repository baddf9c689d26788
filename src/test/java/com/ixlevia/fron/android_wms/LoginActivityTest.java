/*
 * Tests the code-based login screen, opened through the app's launcher intent, against the stub
 * server. It covers the input checks, the code request and its one-minute button countdown, a
 * login that stores the user and opens the warehouse list, and a failed request.
 */
package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.PHONE;
import static com.ixlevia.fron.android_wms.Support.click;
import static com.ixlevia.fron.android_wms.Support.text;
import static com.ixlevia.fron.android_wms.Support.toast;
import static com.ixlevia.fron.android_wms.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.ixlevia.fron.android_wms.util.SPUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stub.WmsServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends WithServer {

    private static LoginActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This also proves the package's launcher entry is the login screen, because the intent
        // comes from the package manager.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    private static void requestCode(LoginActivity activity) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.userName)).setText(PHONE);
        click(activity, R.id.verifyBtn);
        // Success is read from the log under the tag mylog. Those log lines are polled until one
        // holds the sent message.
        until(() -> ShadowLog.getLogsForTag("mylog").stream().anyMatch(log -> log.msg.contains("验证码已发送")));
    }

    @Test
    public void theLauncherShowsTheRememberedName() {
        // The name saved under userNameText before launch fills the user name field.
        SPUtils.put(RuntimeEnvironment.getApplication(), "userNameText", PHONE);
        assertEquals(PHONE, text(launch(), R.id.userName));
    }

    @Test
    public void aCodeIsRefusedForAnEmptyOrMalformedName() {
        LoginActivity activity = launch();
        click(activity, R.id.verifyBtn);
        assertEquals("请填写用户名...", toast());
        ((EditText) activity.findViewById(R.id.userName)).setText("12800000001");
        click(activity, R.id.verifyBtn);
        assertEquals("用户名格式错误...", toast());
        assertTrue(activity.findViewById(R.id.verifyBtn).isEnabled());
    }

    @Test
    public void theCodeIsSentAndTheButtonCountsDown() throws Exception {
        LoginActivity activity = launch();
        Button verify = activity.findViewById(R.id.verifyBtn);
        requestCode(activity);
        assertFalse(verify.isEnabled());
        // The stub server holds the code it sent, which is six characters long.
        assertEquals(6, server.codeFor(PHONE).length());
        // Idling the main looper advances its clock. After 1 s the button shows 59 seconds left,
        // and after 61 s in all the countdown ends and the button works again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后再发", verify.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", verify.getText().toString());
        assertTrue(verify.isEnabled());
    }

    @Test
    public void theCodeLogsInAndOpensTheWarehouses() throws Exception {
        LoginActivity activity = launch();
        requestCode(activity);
        ((EditText) activity.findViewById(R.id.password)).setText(server.codeFor(PHONE));
        click(activity, R.id.loginBtn);
        // A good code finishes the login screen, starts MainActivity and stores the user's id and
        // name.
        until(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), Support.started());
        assertEquals("u001", SPUtils.get(activity, "userId", ""));
        assertEquals("张三", SPUtils.get(activity, "userName", ""));
        // A fresh launch shows the phone number, so logging in remembers the name.
        assertEquals(PHONE, text(launch(), R.id.userName));
    }

    @Test
    public void loginIsRefusedForEmptyFieldsOrAWrongCode() throws Exception {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.userName)).setText(PHONE);
        click(activity, R.id.loginBtn);
        // An empty code is refused before any request is made. A wrong code gets the server's
        // message, and the screen stays open.
        assertEquals("请填写用户名或验证码...", toast());
        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        click(activity, R.id.loginBtn);
        until(() -> "验证码错误".equals(toast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedLoginRequestClosesTheDialogAndSaysSo() throws Exception {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.userName)).setText(PHONE);
        ((EditText) activity.findViewById(R.id.password)).setText("123456");
        // With the server stopped, the login request fails. The loading dialog must then be
        // closed, not left showing.
        server.stop();
        try {
            click(activity, R.id.loginBtn);
            until(() -> "请求失败,请稍后重试".equals(toast()));
        } finally {
            // The server is restarted in finally, so later tests get a running server.
            server = WmsServer.start();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
