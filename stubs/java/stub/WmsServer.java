/*
 * Stand-in for the warehouse server, which can't be had here. It listens where the app's
 * settings asset (wmsRootUrl) points, checks each request's sign with the client's secret and,
 * beyond sign-in, that the accessToken is one it issued. Sign-in is a plain stand-in: the SMS
 * code is printed instead of sent. The warehouse calls work on the data in stubs/wms-data.json,
 * kept in memory. Run alone: see README.md.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers warehouse API calls over HTTP at the address and path given by wmsRootUrl in the
 * settings file, working on the JSON data file loaded into memory. Each request body is split into
 * form parameters; `answer` removes `sign` and compares it with an MD5 computed over the secret,
 * the remaining keys and values in key order, and the secret again. After that check, `getMsgCode`
 * and `token` are answered without an access token. Every other method needs an accessToken that
 * `token` issued, and `token` accepts only the last code stored for that phone, then discards it.
 * `receive` checks all staged entries before it lowers any line or adds stock. A JSON or runtime
 * error in `answer` becomes a "参数错误" reply, and every reply is sent with status 200.
 */
public class WmsServer {
    public static final String SETTINGS = "src/main/assets/config.properties";
    public static final String DATA = "stubs/wms-data.json";

    private final String clientId;
    private final String secret;
    private final JSONArray users;
    private final JSONArray notices;
    private final JSONArray stock;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Random random = new Random();
    private final HttpServer http;

    public WmsServer(String settingsFile, String dataFile) throws IOException, JSONException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        clientId = settings.getProperty("clientId");
        secret = settings.getProperty("secretKey");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        users = data.getJSONArray("users");
        notices = data.getJSONArray("notices");
        stock = data.getJSONArray("stock");
        URI root = URI.create(settings.getProperty("wmsRootUrl"));
        http = HttpServer.create(new InetSocketAddress(root.getHost(), root.getPort()), 0);
        http.createContext(root.getPath(), this::handle);
        http.start();
    }

    public static WmsServer start() throws IOException, JSONException {
        return new WmsServer(SETTINGS, DATA);
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to this phone, as its owner would read it. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = answer(body);
        } catch (JSONException | RuntimeException e) {
            reply = "{\"result\":\"0\",\"message\":\"参数错误\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(String body) throws JSONException {
        TreeMap<String, String> params = new TreeMap<>();
        for (String piece : body.split("&")) {
            int eq = piece.indexOf('=');
            if (eq > 0) {
                params.put(piece.substring(0, eq), URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String sign = params.remove("sign");
        if (!sign(params).equals(sign)) {
            return failure("403", "签名错误");
        }
        String method = String.valueOf(params.get("method"));
        if (method.equals("getMsgCode")) {
            return sendCode(params.get("loginName"));
        }
        if (method.equals("token")) {
            return token(params.get("loginName"), params.get("password"));
        }
        if (!tokens.containsKey(params.get("accessToken"))) {
            return failure("401", "访问令牌无效");
        }
        switch (method) {
            case "findUserWarehouseByUserId":
                JSONObject user = find(users, "userId", params.get("userId"));
                return (user == null ? new JSONArray() : user.getJSONArray("warehouses")).toString();
            case "pdaSearchWhinAsnByAsnId":
                return searchNotice(params.get("wareId"), params.get("whinAsnId"));
            case "whinReceiptAndUpShelf":
                return receive(params.get("wareId"), params.get("whinAsnId"), new JSONArray(params.get("sels")));
            case "pdaSearchProShelfByWsIdAndBarCode":
                return searchStock(params.get("wsId"), params.get("barCode"));
            default:
                return failure("404", "未知的方法");
        }
    }

    /** Upper-case hex MD5 of secret, then each key and value in key order, then secret. */
    private String sign(TreeMap<String, String> params) {
        StringBuilder text = new StringBuilder(secret);
        params.forEach((key, value) -> text.append(key).append(value));
        text.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sendCode(String phone) throws JSONException {
        if (find(users, "phone", phone) == null) {
            return failure("404", "用户不存在");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[SMS] " + phone + " 验证码: " + code);
        return new JSONObject().put("msg", "验证码已发送").toString();
    }

    private String token(String phone, String code) throws JSONException {
        JSONObject user = find(users, "phone", phone);
        if (user == null || code == null || !code.equals(codes.get(phone))) {
            return failure("401", "验证码错误");
        }
        codes.remove(phone);
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, user.getString("userId"));
        return new JSONObject().put("clientId", clientId).put("userId", user.getString("userId"))
                .put("accessToken", accessToken).put("expiresIn", 7200)
                .put("userName", user.getString("userName")).put("phone", phone)
                .put("businessName", user.getString("businessName"))
                .put("createDate", java.time.LocalDate.now().toString())
                .put("refreshToken", UUID.randomUUID().toString()).put("refreshExpiresIn", 604800).toString();
    }

    private JSONObject notice(String wareId, String whinAsnId) throws JSONException {
        JSONObject notice = find(notices, "id", whinAsnId);
        return notice != null && notice.getString("wareId").equals(wareId) ? notice : null;
    }

    private String searchNotice(String wareId, String whinAsnId) throws JSONException {
        JSONObject notice = notice(wareId, whinAsnId);
        if (notice == null) {
            return result("0", "未找到该收货通知单").toString();
        }
        JSONArray open = new JSONArray();
        JSONArray lines = notice.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getInt("nums") > 0) {
                open.put(lines.getJSONObject(i));
            }
        }
        JSONObject whinAsn = new JSONObject(notice.toString());
        whinAsn.remove("lines");
        whinAsn.remove("wareId");
        whinAsn.getJSONObject("properties").put("prodCount", open.length());
        return result("1", "查询成功").put("whinAsn", whinAsn).put("whinAsnProdList", open).toString();
    }

    /** Checks every staged entry against its line first; only then lowers the lines and shelves the goods. */
    private String receive(String wareId, String whinAsnId, JSONArray sels) throws JSONException {
        JSONObject notice = notice(wareId, whinAsnId);
        if (notice == null) {
            return result("0", "未找到该收货通知单").toString();
        }
        Map<String, JSONObject> lines = new HashMap<>();
        Map<String, Integer> open = new HashMap<>();
        String[][] entries = new String[sels.length()][];
        for (int i = 0; i < sels.length(); i++) {
            String[] sel = entries[i] = sels.getString(i).split("_");
            JSONObject line = find(notice.getJSONArray("lines"), "id", sel[0]);
            if (line == null) {
                return result("0", "通知单没有该商品行").toString();
            }
            lines.put(sel[0], line);
            int left = open.getOrDefault(sel[0], line.getInt("nums")) - Integer.parseInt(sel[2]) - Integer.parseInt(sel[3]);
            if (left < 0) {
                return result("0", "实收与拒收之和超出应收数量").toString();
            }
            open.put(sel[0], left);
        }
        String wsId = notice.getJSONObject("properties").getString("defaultWsId");
        for (String[] sel : entries) {
            JSONObject line = lines.get(sel[0]);
            line.put("nums", open.get(sel[0]));
            shelve(wsId, line, sel.length > 7 ? sel[7] : "", Integer.parseInt(sel[2]));
        }
        return result("1", "核检上架成功").toString();
    }

    private void shelve(String wsId, JSONObject line, String prodDate, int amount) throws JSONException {
        if (amount == 0) {
            return;
        }
        for (int i = 0; i < stock.length(); i++) {
            JSONObject row = stock.getJSONObject(i);
            if (row.getString("wsId").equals(wsId) && row.getString("skuId").equals(line.getString("skuId"))
                    && row.getString("prodDate").equals(prodDate)) {
                row.put("amount", row.getInt("amount") + amount);
                return;
            }
        }
        stock.put(new JSONObject().put("skuBarCood", line.getString("skuBarcode")).put("skuZhName", line.getString("skuZhName"))
                .put("skuSpec", line.getString("skuSpec")).put("unit", line.getString("unit")).put("prodDate", prodDate)
                .put("amount", amount).put("wsId", wsId).put("skuId", line.getString("skuId")));
    }

    private String searchStock(String wsId, String barCode) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < stock.length(); i++) {
            JSONObject row = stock.getJSONObject(i);
            if (row.getString("wsId").equals(wsId) && row.getString("skuBarCood").startsWith(barCode.replace("*", "")) && row.getInt("amount") > 0) {
                rows.put(row);
            }
        }
        if (rows.length() == 0) {
            return result("0", "该货位没有库存").toString();
        }
        return result("1", "查询成功").put("proSheInventory", rows).toString();
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject result(String result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    private static String failure(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Warehouse server stand-in listening; SMS codes are printed here. Ctrl-C stops it.");
    }
}
