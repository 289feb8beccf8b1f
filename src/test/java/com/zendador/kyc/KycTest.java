/*
 * Exercises the KYC plugin end to end through CordovaHost and a local VerifyServer. One test
 * checks that a verification brings the server's success JSON back to the page. Another checks
 * argument problems that fail before any request. A third covers refusals from a denied
 * permission, a blank the server rejects and expired tokens. Each test gets a new server and host,
 * and the server is stopped after each.
 */
package com.zendador.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CordovaHost;
import stubs.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class KycTest {
    private VerifyServer server;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        server = new VerifyServer();
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * doKycFun takes a JSON array whose single element is the argument object serialised as a
     * string, with keys url, grqch and zjhm.
     */
    private String args(String url, String name, String id) throws Exception {
        return new JSONArray().put(new JSONObject().put("url", url).put("grqch", name).put("zjhm", id).toString()).toString();
    }

    /** the page's error callback gets a text that starts with this */
    private static void assertFails(String expected, String answer) {
        // \Q...\E makes the expected text literal, so braces and quotes in the server's messages
        // are not read as regex.
        assertTrue(answer, answer.matches("\\d+ F09 KYC\\d+ s\\Q" + expected + "\\E.*"));
    }

    @Test
    public void verificationReachesThePage() throws Exception {
        String answer = host.kyc(args(server.url(), "张伟", "110101199001011234"));
        // A success answer carries S01 and KYC1 and ends with the server's JSON from the first
        // '{'.
        assertTrue(answer, answer.contains(" S01 KYC1 s{"));
        JSONObject verified = new JSONObject(answer.substring(answer.indexOf('{')));
        assertEquals("success", verified.getString("type"));
        assertEquals("110101199001011234", verified.getJSONObject("data").getString("zjhm"));
    }

    @Test
    public void missingFieldsAndBadJsonFail() throws Exception {
        // A URL of only a space counts as empty, as does an empty name.
        assertFails("URL，姓名,身份证不能为空", host.kyc(args(" ", "张伟", "110101199001011234")));
        assertFails("URL，姓名,身份证不能为空", host.kyc(args(server.url(), "", "110101199001011234")));
        // Here the zjhm key is missing altogether.
        assertFails("URL，姓名,身份证不能为空", host.kyc("[\"{\\\"url\\\":\\\"" + server.url() + "\\\",\\\"grqch\\\":\\\"张伟\\\"}\"]"));
        // An element that is not JSON fails with the JSON parser's error text.
        assertFails("statusCode=Value not of type java.lang.String", host.kyc("[\"not json\"]"));
    }

    @Test
    public void refusalsReachThePageAsErrors() throws Exception {
        // exec stores the callback before Main2Activity is launched; denying the permission sends
        // the error back through returnResult.
        host.exec("KYC", "doKycFun", args(server.url(), "张伟", "110101199001011234"));
        Activity verification = host.launch(Main2Activity.class);
        host.answerPermission(verification, false);
        assertFails("拒绝了权限申请", host.returnResult(verification));

        // a full-width blank passes the app's check, and the server refuses it
        assertFails("姓名和身份证号不能为空", host.kyc(args(server.url(), "张伟", "\u3000")));

        verification = host.startKyc(args(server.url(), "张伟", "110101199001011234"));
        // Expiring the tokens between start and finish makes the verify step fail, and the
        // server's error JSON reaches the page unchanged.
        server.expireTokens();
        assertFails("{\"type\":\"error\",\"msg\":\"biz_token 或 sign 无效\"}", host.finishKyc(verification));
    }
}
