// Part of the backend replacement (see Backend): stands in for Qiniu's storage. qiniu_uptoken issues an
// upload token and a key name; the upload host (up.example, App.uploadManager's fixed zone) takes the
// form upload (token, key, file) as Qiniu's does and keeps the file, served back at http://cdn.example/<key>.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class QiniuApi {

    /** Tokens issued and not yet used, with the key each may write. */
    private static final Map<String, String> tokens = new HashMap<>();
    /** The fields of the token request each key was issued for (the upload policy's callback data). */
    static final Map<String, Map<String, String>> asked = new ConcurrentHashMap<>();

    static void install(Backend b) {
        b.api("upload/upload/qiniu_uptoken", req -> {
            String act = req.need("act");
            String ext = act.equals("movie") || act.equals("authfile") ? ".mp4" : act.equals("error_log") ? ".txt" : ".jpg";
            String key = act + "/" + req.user.getString("user_id") + "_" + UUID.randomUUID().toString().substring(0, 8) + ext;
            JSONObject policy = new JSONObject();
            policy.put("scope", "beework:" + key);
            policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
            Base64.Encoder b64 = Base64.getUrlEncoder();
            String encoded = b64.encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
            String sign = b64.encodeToString(MessageDigest.getInstance("SHA-1").digest(encoded.getBytes(StandardCharsets.UTF_8)));
            String token = "beework:" + sign + ":" + encoded;
            synchronized (tokens) {
                tokens.put(token, key);
            }
            asked.put(key, new HashMap<>(req.form));
            JSONObject data = new JSONObject();
            data.put("uptoken", token);
            data.put("name", key);
            return data;
        });
        b.host("up.example", (exchange, req) -> {
            String key;
            synchronized (tokens) {
                key = tokens.remove(req.get("token"));
            }
            JSONObject answer = new JSONObject();
            exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
            byte[] file = req.files.get("file");
            if (key == null || file == null || req.get("key") != null && !key.equals(req.get("key"))) {
                answer.put("error", key == null ? "invalid token" : "file or key missing");
                Backend.send(exchange, key == null ? 401 : 400, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            b.stored.put("cdn.example/" + key, file);
            MineApi.uploaded(b, key);
            b.log.println("[qiniu] stored " + key + " (" + file.length + " bytes)");
            answer.put("key", key);
            StringBuilder hash = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(file)) {
                hash.append(String.format("%02x", x));
            }
            answer.put("hash", hash.toString());
            Backend.sendJson(exchange, answer);
        });
    }
}
