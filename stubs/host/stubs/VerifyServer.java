// Stand-in for the verification server behind the page's url (not in this repository): an HTTP
// server on 127.0.0.1 with /appfaceication/getBizToken, which issues a biz token and sign for a name
// and ID number that are not blank, and /appfaceication/verify, which accepts only a token and sign
// it issued, once, with liveness data present.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyServer implements HttpHandler {
    private final HttpServer server;
    /** biz token: sign, name, ID number */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public VerifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appfaceication/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Tokens run out, as they do on the real server after a while. */
    public void expireTokens() {
        issued.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String name = form.getOrDefault("name", "");
        String zjhm = form.getOrDefault("zjhm", "");
        String token = form.getOrDefault("biz_token", "");
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (exchange.getRequestURI().getPath().endsWith("/getBizToken")) {
                if (name.isBlank() || zjhm.isBlank()) {
                    answer.put("type", "error").put("msg", "姓名和身份证号不能为空");
                } else {
                    token = UUID.randomUUID().toString();
                    String sign = Long.toHexString(random.nextLong());
                    issued.put(token, new String[]{sign, name, zjhm});
                    answer.put("type", "success").put("msg", "")
                            .put("data", new JSONObject().put("biz_token", token).put("sign", sign));
                }
            } else {
                String[] grant = issued.remove(token);
                if (grant == null || !grant[0].equals(form.get("sign"))) {
                    status = 403;
                    answer.put("type", "error").put("msg", "biz_token 或 sign 无效");
                } else if (form.getOrDefault("meglive_data", "").isEmpty()) {
                    status = 400;
                    answer.put("type", "error").put("msg", "缺少活体数据");
                } else {
                    answer.put("type", "success").put("msg", "认证通过")
                            .put("data", new JSONObject().put("name", grant[1]).put("zjhm", grant[2]));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
