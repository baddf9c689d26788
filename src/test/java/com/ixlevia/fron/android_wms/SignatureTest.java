/*
 * Plain JVM tests of request signing: the line MainActivity.main prints, HttpUtils.getUrlParams
 * parsing and Md5Util.md5Signature are checked against an MD5 computed here on its own.
 */
package com.ixlevia.fron.android_wms;

import static org.junit.Assert.assertEquals;

import com.ixlevia.fron.android_wms.util.HttpUtils;
import com.ixlevia.fron.android_wms.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/** Plain JVM: the signature of the sorted parameters with the secret. */
public class SignatureTest {

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Upper-case hex padded to 32 digits; signum 1 keeps the value positive so a leading high
        // bit gives no minus sign.
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void mainPrintsTheSignedWarehouseRequest() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures console output; the finally block restores it even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            MainActivity.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String param = "namespace=thirdClient&method=findUserWarehouseByUserId&accessToken=YOUR_ACCESS_TOKEN&userId=YOUR_USER_ID";
        // Secret, then each key and value in key order (accessToken, method, namespace, userId),
        // then secret again.
        String sign = md5("YOUR_SECRET_KEYaccessTokenYOUR_ACCESS_TOKENmethodfindUserWarehouseByUserId"
                + "namespacethirdClientuserIdYOUR_USER_IDYOUR_SECRET_KEY");
        assertEquals("参数为-->" + param + "&sign=" + sign, out.toString("UTF-8").trim());
    }

    @Test
    public void parametersAreSortedByKeyAndEmptyPiecesSkipped() throws Exception {
        // Keys come out sorted; the leading "&" and the "&&" pieces are skipped, "b=x=y" is split
        // at its first "=", and "c=" keeps an empty value.
        assertEquals("{a=1, b=x=y, c=}", HttpUtils.getUrlParams("&c=&b=x=y&&a=1").toString());
        // "s" + "a1" + "b2" + "s": the params are sorted before signing.
        assertEquals(md5("sa1b2s"), Md5Util.md5Signature(HttpUtils.getUrlParams("&b=2&a=1"), "s"));
    }
}
