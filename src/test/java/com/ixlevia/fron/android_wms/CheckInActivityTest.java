/*
 * Tests the notice search screen against the stub server. Typing a notice id starts a search on
 * its own. A found notice shows its vendor and lets the check start, while a missing notice or a
 * failed request clears the notice found before.
 */
package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.click;
import static com.ixlevia.fron.android_wms.Support.text;
import static com.ixlevia.fron.android_wms.Support.toast;
import static com.ixlevia.fron.android_wms.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixlevia.fron.android_wms.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.WmsServer;

@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest extends WithServer {

    private CheckInActivity activity;

    @Before
    public void open() throws Exception {
        // Each test signs in on the stub server before the screen opens.
        Support.signIn(server);
        activity = Robolectric.setupActivity(CheckInActivity.class);
    }

    /** Searches a notice as the screen does when its id is typed, and opens the check with it. */
    static Intent findNotice(CheckInActivity activity, String asnId) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.asnId)).setText(asnId);
        // An empty vendor name means no reply has arrived yet; the wait ends once a name is shown.
        until(() -> !text(activity, R.id.vendorNameText).isEmpty());
        click(activity, R.id.startCheckBtn);
        // This is null when the start button started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startingTheCheckNeedsAFoundNotice() {
        click(activity, R.id.startCheckBtn);
        assertEquals("请先搜索确认通知单号", toast());
        assertNull(Support.started());
    }

    @Test
    public void aFoundNoticeShowsItsVendorAndOpensTheCheck() throws Exception {
        Intent check = findNotice(activity, "ASN001");
        assertEquals("绿源食品有限公司", text(activity, R.id.vendorNameText));
        // Finding the notice also stores its default location under defaultWsId.
        assertEquals("WH01-A-01-01", SPUtils.get(activity, "defaultWsId", ""));
        assertEquals(CheckActivity.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getStringExtra("whinAsnProdListJsonStr").contains("ASN001-2"));
    }

    @Test
    public void aNoticeNotFoundClearsTheVendorAndShowsTheMessage() throws Exception {
        findNotice(activity, "ASN001");
        ((EditText) activity.findViewById(R.id.asnId)).setText("ASN003");
        // The server does not know ASN003. ASN001's vendor must be cleared, so that notice can no
        // longer be started.
        until(() -> "未找到该收货通知单".equals(toast()));
        assertEquals("", text(activity, R.id.vendorNameText));
        click(activity, R.id.startCheckBtn);
        assertEquals("请先搜索确认通知单号", toast());
    }

    @Test
    public void aFailedSearchForgetsTheNoticeFoundBefore() throws Exception {
        findNotice(activity, "ASN001");
        // Stopping the server makes the next search fail at the request.
        server.stop();
        try {
            ((EditText) activity.findViewById(R.id.asnId)).setText("ASN002");
            until(() -> "请求失败,请稍后重试".equals(toast()));
        } finally {
            // The server is restarted in finally, so the server field holds a running server even
            // when the wait fails.
            server = WmsServer.start();
        }
        assertEquals("", text(activity, R.id.vendorNameText));
        click(activity, R.id.startCheckBtn);
        assertEquals("请先搜索确认通知单号", toast());
    }
}
