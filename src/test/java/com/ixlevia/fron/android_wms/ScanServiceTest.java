package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.click;
import static com.ixlevia.fron.android_wms.Support.text;
import static com.ixlevia.fron.android_wms.Support.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest extends WithServer {

    @Before
    public void signIn() throws Exception {
        // The server field comes from WithServer, which starts one server per test class.
        Support.signIn(server);
    }

    @After
    public void stopScanner() {
        // Without this the next test would reuse the old service, since startServices() builds one
        // only while none is held.
        AppHost.stopServices();
    }

    /** The labels the scanner stand-in will read, one per trigger. */
    private static void labels(String... labels) throws Exception {
        // A new temp file each call, so labels from an earlier test never leak into this one.
        Path file = Files.createTempFile("labels", ".txt");
        Files.write(file, String.join("\n", labels).getBytes("UTF-8"));
        // Read when the scanner port is opened, so every test writes its labels before it starts
        // the service.
        System.setProperty("scanner.labels", file.toString());
    }

    @Test
    public void aScanFillsTheBoxOfThePressedButtonWithABeepAndAVibration() throws Exception {
        labels("ASN001");
        CheckInActivity activity = Robolectric.setupActivity(CheckInActivity.class);
        // Must follow setupActivity: startServices() only drains services already started, so with
        // no screen yet nothing would be built.
        AppHost.startServices();
        click(activity, R.id.asnBtn);
        // The code arrives asynchronously, so the test polls instead of asserting at once.
        until(() -> "ASN001".equals(text(activity, R.id.asnId)));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The expected vibration pattern of a scan.
        assertArrayEquals(new long[] {100, 200}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void eachScreenPutsTheCodeInTheBoxOfItsLastPressedScanButton() throws Exception {
        // Three labels, used in order: the first by the check screen, the second and third by the
        // query screen.
        labels(CheckActivityTest.WATER, "WH01-C-01-01", "6902");
        CheckActivity check = CheckActivityTest.open("ASN009");
        AppHost.startServices();
        ((EditText) check.findViewById(R.id.prodDate1)).setText("2026-11-30");
        click(check, R.id.scanSkuBarCodeBtn);
        until(() -> CheckActivityTest.WATER.equals(text(check, R.id.barCodeText)));
        assertEquals("", text(check, R.id.prodDate1));
        // The scanned barcode gives list1 one row.
        assertEquals(1, ((ListView) check.findViewById(R.id.list1)).getAdapter().getCount());
        click(check, R.id.addStarForBarCodeBtn);
        // Pressing addStarForBarCodeBtn after that still leaves one row.
        assertEquals(1, ((ListView) check.findViewById(R.id.list1)).getAdapter().getCount());

        // A second screen opens while the first is alive and the service is already running.
        QueryShelfInventoryActivity query = Robolectric.setupActivity(QueryShelfInventoryActivity.class);
        click(query, R.id.scanQueryWsIdBtn);
        until(() -> "WH01-C-01-01".equals(text(query, R.id.queryWsIdEdit)));
        click(query, R.id.scanQueryBarCodeBtn);
        until(() -> "6902".equals(text(query, R.id.queryBarCodeEdit)));
        // The earlier box keeps its value: a code goes only to the box of the last pressed button.
        assertEquals("WH01-C-01-01", text(query, R.id.queryWsIdEdit));
    }

    @Test
    public void aScreenWhoseScanButtonWasNotPressedTakesNoCode() throws Exception {
        labels("ASN001");
        CheckInActivity checkIn = Robolectric.setupActivity(CheckInActivity.class);
        QueryShelfInventoryActivity query = Robolectric.setupActivity(QueryShelfInventoryActivity.class);
        AppHost.startServices();
        click(query, R.id.scanQueryBarCodeBtn);
        until(() -> "ASN001".equals(text(query, R.id.queryBarCodeEdit)));
        // checkIn was set up, but its button was never pressed, so its box stays empty.
        assertEquals("", text(checkIn, R.id.asnId));
        // The query screen's other box stays empty too.
        assertEquals("", text(query, R.id.queryWsIdEdit));
    }

    @Test
    public void aClosedScreenTakesNoMoreCodes() {
        // Each screen is set up, then destroyed.
        Robolectric.buildActivity(CheckInActivity.class).setup().destroy();
        Robolectric.buildActivity(QueryShelfInventoryActivity.class).setup().destroy();
        // No receiver may remain for the scan broadcast once both screens are gone.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.zkc.scancode")).isEmpty());
    }
}
