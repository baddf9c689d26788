/*
 * Robolectric tests of the receipt-check screen, run against the stub server that WithServer
 * supplies. Helpers open the screen with a notice passed as JSON extras, pick rows by barcode and
 * stage counts. The tests cover the local count checks, the confirmation before leaving, a full
 * submission read back through the shelf query, and a submission the server refuses.
 */
package com.ixlevia.fron.android_wms;

import static com.ixlevia.fron.android_wms.Support.click;
import static com.ixlevia.fron.android_wms.Support.text;
import static com.ixlevia.fron.android_wms.Support.toast;
import static com.ixlevia.fron.android_wms.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest extends WithServer {

    /**
     * Barcodes of the two notice lines; select and openCount find rows by them.
     */
    static final String MILK = "6901000000011";
    static final String WATER = "6901000000028";

    /** A notice with a batch line of 10 (milk) and a plain line of 5 (water), as CheckInActivity hands it on;
     * the server holds only 8 open on ASN002's first line, as if another handheld had received some. */
    static CheckActivity open(String asnId) {
        // Line template, filled in order with id, skuId, barcode, name, expected count and the
        // isBatch flag. A flag of "1" marks the batch line, which needs a production date.
        String line = "{\"id\":\"%s\",\"skuId\":\"%s\",\"skuBarcode\":\"%s\",\"skuZhName\":\"%s\",\"skuSpec\":\"1\","
                + "\"unit\":\"箱\",\"nums\":%d,\"properties\":{\"isBatch\":\"%s\"}}";
        // The header and the line list travel as two JSON string extras. Each line id is the
        // notice id plus the line's position, such as ASN009-1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckActivity.class)
                .putExtra("whinAsnJsonStr", "{\"id\":\"" + asnId + "\",\"vendorId\":\"V\",\"logisticId\":\"L\",\"vendorPid\":\"P\","
                        + "\"wareinType\":\"1\",\"remark\":\"\",\"whinWay\":\"1\",\"properties\":{\"companyName\":\"绿源\","
                        + "\"defaultWsId\":\"WH01-A-01-01\",\"prodCount\":2}}")
                .putExtra("whinAsnProdListJsonStr", "[" + String.format(line, asnId + "-1", "SKU01", MILK, "纯牛奶", 10, "1")
                        + "," + String.format(line, asnId + "-2", "SKU02", WATER, "矿泉水", 5, "0") + "]");
        // setup runs the screen through create, start and resume, and then settle lets the work it
        // posted run.
        return settle(Robolectric.buildActivity(CheckActivity.class, intent).setup().get());
    }

    /** Lets the screen lay out and its dialogs' buttons act. */
    static <T> T settle(T activity) {
        // Advances the paused main looper's clock by 100 ms and runs whatever the screen posted in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    static void select(CheckActivity activity, String barcode) {
        ListView list = activity.findViewById(R.id.list1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (barcode.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("skuBarcode"))) {
                // Every row with a matching barcode is clicked. If no row matches, the selection
                // stays as it was.
                shadowOf(list).performItemClick(i);
            }
        }
    }

    private static String openCount(CheckActivity activity, String barcode) {
        ListView list = activity.findViewById(R.id.list1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so the count read is the one the adapter
            // holds now. A return of null means no row has the barcode.
            View row = list.getAdapter().getView(i, null, list);
            if (barcode.equals(((TextView) row.findViewById(R.id.skuBarCodeText)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.remainNumText)).getText().toString();
            }
        }
        return null;
    }

    private static void stage(CheckActivity activity, String received, String rejected) {
        ((EditText) activity.findViewById(R.id.actualNum)).setText(received);
        ((EditText) activity.findViewById(R.id.rejectNum)).setText(rejected);
        // Both counts are typed before the stage button is pressed. The one-second idle lets its
        // result, a toast or a refreshed list, arrive before the caller checks.
        click(activity, R.id.temporaryAndNextBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aSelectedRowFillsItsOpenCountAndThePlusMinusButtonsStayWithinIt() {
        CheckActivity activity = open("ASN009");
        // Water's open count is 5, so the count field starts at 5 and plus cannot raise it. Minus
        // at 0, and both reject buttons, stay within 0 and 5 in the same way.
        select(activity, WATER);
        assertEquals("5", text(activity, R.id.actualNum));
        click(activity, R.id.addActualNumBtn);
        assertEquals("5", text(activity, R.id.actualNum));
        ((EditText) activity.findViewById(R.id.actualNum)).setText("0");
        click(activity, R.id.subActualNumBtn);
        assertEquals("0", text(activity, R.id.actualNum));
        click(activity, R.id.subRejectNumBtn);
        assertEquals("0", text(activity, R.id.rejectNum));
        ((EditText) activity.findViewById(R.id.rejectNum)).setText("5");
        click(activity, R.id.addRejectNumBtn);
        assertEquals("5", text(activity, R.id.rejectNum));
    }

    @Test
    public void stagingIsRefusedWithoutARowADateForABatchCountsOrBeyondTheOpenCount() {
        CheckActivity activity = open("ASN009");
        // The checks come in this order: no selected row, then a batch line with no date, then
        // empty counts, then counts over the open count.
        click(activity, R.id.temporaryAndNextBtn);
        assertEquals("请先选中商品再进行核检操作", toast());
        select(activity, MILK);
        click(activity, R.id.temporaryAndNextBtn);
        assertEquals("该商品需批次管理,请填写生产日期", toast());
        ((EditText) activity.findViewById(R.id.prodDate1)).setText("2026-11-30");
        stage(activity, "", "");
        assertEquals("请填写实收数量或应收数量", toast());
        // 8 received plus 3 rejected is 11, which is over milk's 10.
        stage(activity, "8", "3");
        assertEquals("实收数量和拒收数量之和不能多于应收数量", toast());
    }

    @Test
    public void aGoodStagingLowersTheOpenCountAndSavingWaitsForEveryLine() {
        CheckActivity activity = open("ASN009");
        Spinner reasons = activity.findViewById(R.id.reasonSpinner);
        // Position 6 of the reason list shows the free-text reason field.
        reasons.setSelection(6, false);
        settle(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otherReason).getVisibility());
        select(activity, WATER);
        // 3 received and 1 rejected use 4 of water's 5, leaving 1 open. The screen puts that 1
        // back into the count field.
        stage(activity, "3", "1");
        assertEquals("1", openCount(activity, WATER));
        assertEquals("1", text(activity, R.id.actualNum));
        // Milk has not been staged yet, so saving is refused.
        click(activity, R.id.saveReceiptBtn);
        assertEquals("您还有商品未操作,无法核检完成", toast());
    }

    @Test
    public void leavingByTheBackKeyOrTheReturnButtonAsksFirst() {
        CheckActivity activity = open("ASN009");
        // The back key opens a confirmation instead of leaving, and its negative button keeps the
        // screen open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("如果要退出，暂存的数据将被清除，确定要退出吗", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(activity);
        assertFalse(activity.isFinishing());
        click(activity, R.id.returnMainToAsnId);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(settle(activity).isFinishing());
    }

    @Test
    public void everyLineStagedIsSubmittedAndTheGoodsStandOnTheDefaultLocation() throws Exception {
        Support.signIn(server);
        // This notice comes from the stub server through the check-in screen, not from open. Its
        // lines and counts are therefore the ones the server serves for ASN001.
        Intent check = CheckInActivityTest.findNotice(Robolectric.setupActivity(CheckInActivity.class), "ASN001");
        CheckActivity activity = settle(Robolectric.buildActivity(CheckActivity.class, check).setup().get());
        select(activity, MILK);
        click(activity, R.id.checkDateBtn);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 10 is November and the field shows 2026-11-30.
        picker.updateDate(2026, 10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("2026-11-30", text(activity, R.id.prodDate1));
        stage(activity, "10", "0");
        ((Spinner) activity.findViewById(R.id.reasonSpinner)).setSelection(6, false);
        settle(activity);
        ((EditText) activity.findViewById(R.id.otherReason)).setText("箱角破损&受潮=1%");
        select(activity, WATER);
        // 4 received and 1 rejected use up water's 5, so every line is now staged and saving can
        // go ahead.
        stage(activity, "4", "1");
        click(activity, R.id.saveReceiptBtn);
        until(activity::isFinishing);
        assertEquals(CheckInActivity.class.getName(), Support.started());

        QueryShelfInventoryActivity query = Robolectric.setupActivity(QueryShelfInventoryActivity.class);
        ((EditText) query.findViewById(R.id.queryWsIdEdit)).setText("WH01-A-01-01");
        ListView rows = query.findViewById(R.id.queryList);
        // The default location then holds the goods of both lines, as two rows, until the barcode
        // field narrows them to milk.
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        ((EditText) query.findViewById(R.id.queryBarCodeEdit)).setText(MILK);
        Map<?, ?> milk = (Map<?, ?>) rows.getAdapter().getItem(0);
        // Milk stands at the location with its received 10 and the production date that was
        // picked.
        assertEquals("10", milk.get("num"));
        assertEquals("2026-11-30", milk.get("prodDate"));
    }

    @Test
    public void aSubmitTheServerRefusesKeepsTheStagedScreen() throws Exception {
        Support.signIn(server);
        CheckActivity activity = open("ASN002");
        select(activity, MILK);
        ((EditText) activity.findViewById(R.id.prodDate1)).setText("2026-11-30");
        // Staging 10 passes the local check against the notice's 10; the refusal comes only at
        // save.
        stage(activity, "10", "0");
        select(activity, WATER);
        stage(activity, "5", "0");
        click(activity, R.id.saveReceiptBtn);
        until(() -> "实收与拒收之和超出应收数量".equals(toast()));
        assertFalse(activity.isFinishing());
    }
}
