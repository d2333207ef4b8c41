// Stand-in for the SDK's web server (sign-in, billing and game server), which can't be had here: not the real service.
// Run: java stubs/sdk-server/SdkServer.java  (HTTP on 127.0.0.1:80, HTTPS on :443; stubs/hosts points the app's hosts here)
// Like a server that takes secrets only over TLS, it refuses a password or an access token sent over plain HTTP.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {

    // The one game it serves: the manifest's JDAppId and JDChannelId.
    static final String GAME_ID = "1001", PACKAGE_ID = "1";
    // The keys that the app's code uses: JDCore's sign key and JDFloatBall's DES key.
    static final String SIGN_KEY = "YOUR_SIGN_KEY", DES_KEY = "DES_KEY_PLACEHOLDER";
    static final String BASE = "http://api.sdk-host.example/index.php?r=";
    static final String KF = "800012345", KF_PHONE = "4001234567";
    static final String PASSWORD = "sdkstub";
    static final long SMS_INTERVAL_MS = 60_000;

    static class User {
        String name, password, phone, gameuserkey;
        boolean certified;
    }

    static class Order {
        String user;
        boolean paid;
    }

    static final SecureRandom random = new SecureRandom();
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();            // token -> user name
    static final Map<String, List<String>> deviceUsers = new HashMap<>(); // device id -> names
    static final Map<String, Long> smsTimes = new HashMap<>();            // phone -> last send
    static final Map<String, String> smsCodes = new HashMap<>();          // phone -> last SMS code
    static final Map<String, String> smsActionKeys = new HashMap<>();     // phone -> msg_action_key
    static final Map<String, String> pictureCodes = new HashMap<>();      // action_key -> code
    static final List<String> checkedPhones = new ArrayList<>();
    static final Map<String, Order> orders = new HashMap<>();
    static final Map<String, String> roles = new HashMap<>();             // user -> last role report
    static String lastPictureCode = "";
    static int counter = 0;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        HttpHandler handler = SdkServer::handle;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.start();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/sdk-server/sdk-server.p12")) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        System.out.println("SDK stand-in listening on 127.0.0.1:80 and :443");
    }

    static void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        Map<String, String> rawParams = new LinkedHashMap<>();
        Map<String, String> p = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            rawParams.put(k, v);
            p.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        String route = p.getOrDefault("r", "").toLowerCase();
        System.out.println(ex.getRequestMethod() + (ex instanceof HttpsExchange ? " https " : " http ") + ex.getRequestURI());
        byte[] body;
        String type = "application/json; charset=utf-8";
        synchronized (SdkServer.class) {
            if (!(ex instanceof HttpsExchange) && (p.containsKey("password") || p.containsKey("access_token"))) {
                body = answer(0, "请使用HTTPS", "{}").getBytes(StandardCharsets.UTF_8);
            } else if (route.equals("img") || route.equals("user/gemkeys")) {
                String code = route.equals("img") ? p.getOrDefault("name", "") : newPictureCode(p.get("action_key"));
                body = png(new Color(code.hashCode() & 0xffffff));
                type = "image/png";
            } else if (route.startsWith("page/") || route.equals("order/pay")) {
                body = page(route, p).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = route(route, p, rawParams).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String route(String route, Map<String, String> p, Map<String, String> rawParams) {
        User user = users.get(tokens.getOrDefault(p.getOrDefault("access_token", ""), ""));
        switch (route) {
            case "game/setting": {
                if (!GAME_ID.equals(p.get("game_id")) || !PACKAGE_ID.equals(p.get("package_id"))) {
                    return answer(0, "游戏不存在", "{}");
                }
                List<String> names = deviceUsers.getOrDefault(p.getOrDefault("idfa", ""), List.of());
                String home = "[" + image("home") + "," + image("home_left") + "," + image("home_right") + "]";
                String group = "[{\"image\":" + q(BASE + "img&name=gift") + ",\"action\":" + q(BASE + "page/gift&data=")
                        + "},{\"image\":" + q(BASE + "img&name=service") + ",\"action\":" + q(BASE + "page/service&data=") + "}]";
                return answer(1, "ok", "{\"userlists\":" + list(names) + ",\"kf\":" + q(KF) + ",\"kf_phone\":" + q(KF_PHONE)
                        + ",\"ImgBtn\":{\"home\":" + home + ",\"group\":" + group + "}}");
            }
            case "user/rand": {
                String name;
                do {
                    name = "jd" + (100000 + random.nextInt(900000));
                } while (users.containsKey(name));
                return answer(1, "ok", "{\"username\":" + q(name) + ",\"password\":" + q(digits(8)) + "}");
            }
            case "user/register":
                return register(p.get("username"), p.get("password"), null, p.getOrDefault("idfa", ""));
            case "auth/authorize": {
                User u = users.get(p.getOrDefault("username", ""));
                if (u == null && "true".equals(p.get("auto_register"))) {
                    String result = register(p.get("username"), p.get("password"), null, p.getOrDefault("xwDeviceId", ""));
                    if (!result.startsWith("{\"code\":1")) return result;
                    u = users.get(p.get("username"));
                }
                if (u == null) return answer(0, "账号不存在", "{}");
                if (!u.password.equals(p.get("password"))) return answer(0, "密码错误", "{}");
                return answer(1, "登录成功", login(u));
            }
            case "auth/checkaccesstoken":
                if (user == null) return answer(0, "登录已过期，请重新登录", "{}");
                return answer(1, "ok", login(user).replaceFirst("\\{", "{\"username\":" + q(user.name) + ","));
            case "user/getphonekey": {
                String phone = p.getOrDefault("phone", "");
                if (!phone.matches("\\d{11}")) return answer(0, "手机号格式错误", "{}");
                Long last = smsTimes.get(phone);
                if (last != null && System.currentTimeMillis() - last < SMS_INTERVAL_MS) {
                    return answer(11004, "请输入图形验证码", "{}");
                }
                return sendSms(phone);
            }
            case "user/phonekey": {
                String expected = pictureCodes.remove(p.getOrDefault("action_key", ""));
                if (expected == null || !expected.equals(p.get("code"))) return answer(0, "图形验证码错误", "{}");
                return sendSms(p.getOrDefault("phone", ""));
            }
            case "user/checkphonekey": {
                String phone = p.getOrDefault("phone", "");
                if (smsCodes.get(phone) == null || !smsCodes.get(phone).equals(p.get("code"))
                        || !smsActionKeys.get(phone).equals(p.get("msg_action_key"))) {
                    return answer(0, "短信验证码错误", "{}");
                }
                smsCodes.remove(phone);
                for (User u : users.values()) {
                    if (phone.equals(u.phone)) return answer(2, "登录成功", login(u));
                }
                checkedPhones.add(phone);
                return answer(1, "验证通过，请注册", "{}");
            }
            case "user/quickregister": {
                String phone = p.getOrDefault("phone", "");
                if (!checkedPhones.contains(phone)) return answer(0, "请先验证手机号", "{}");
                String result = register(p.get("username"), p.get("password"), phone, p.getOrDefault("xwDeviceId", ""));
                if (result.startsWith("{\"code\":1")) checkedPhones.remove(phone);
                return result;
            }
            case "user/realcertification":
                if (user == null) return answer(0, "登录已过期，请重新登录", "{}");
                user.certified = true;
                return answer(1, "认证成功", "{}");
            case "order/ordercreate": {
                if (user == null) return answer(0, "登录已过期，请重新登录", "{}");
                if (!user.certified) return answer(7000001, "请先完成实名认证", "{}");
                String orderNo = "JD" + System.currentTimeMillis() + (++counter);
                Order order = new Order();
                order.user = user.name;
                orders.put(orderNo, order);
                return answer(1, "ok", "{\"order_no\":" + q(orderNo) + ",\"game_user_id\":" + q(user.gameuserkey)
                        + ",\"session\":" + q(BASE + "order/pay&order_no=" + orderNo) + "}");
            }
            case "order/check": {
                Order order = orders.get(p.getOrDefault("order_no", ""));
                if (order == null) return answer(4, "订单不存在", "{}");
                if (user == null || !user.name.equals(order.user)) return answer(3, "登录已过期，请重新登录", "{}");
                return order.paid ? answer(1, "支付成功", "{}") : answer(0, "订单未支付", "{}");
            }
            case "pay/upgradegameroles": {
                Map<String, String> signed = new TreeMap<>(rawParams);
                signed.remove("r");
                if (!sign(signed).equals(rawParams.get("sign"))) return answer(0, "签名错误", "{}");
                if (user == null) return answer(0, "登录已过期，请重新登录", "{}");
                roles.put(user.name, p.get("route") + " " + p.get("player_name") + " Lv" + p.get("player_level"));
                return answer(1, "上报成功", "{}");
            }
            case "stub/sent": {
                String code = p.containsKey("to") ? smsCodes.getOrDefault(p.get("to"), "") : lastPictureCode;
                return answer(1, "ok", "{\"code\":" + q(code) + "}");
            }
            default:
                return answer(0, "unknown route " + route, "{}");
        }
    }

    static String register(String name, String password, String phone, String device) {
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return answer(0, "账号和密码不能为空", "{}");
        }
        if (users.containsKey(name)) return answer(0, "账号已存在", "{}");
        User u = new User();
        u.name = name;
        u.password = password;
        u.phone = phone;
        u.gameuserkey = "gu" + (++counter);
        users.put(name, u);
        deviceUsers.computeIfAbsent(device, d -> new ArrayList<>()).add(name);
        return answer(1, "注册成功", "{}");
    }

    static String login(User u) {
        String token = digits(16);
        tokens.put(token, u.name);
        return "{\"access_token\":" + q(token) + ",\"gameuserkey\":" + q(u.gameuserkey)
                + ",\"is_certificate\":" + (u.certified ? 1 : 0) + "}";
    }

    static String sendSms(String phone) {
        String code = digits(6), key = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(phone, code);
        smsActionKeys.put(phone, key);
        smsTimes.put(phone, System.currentTimeMillis());
        System.out.println("SMS to " + phone + ": " + code);
        return answer(1, "验证码已发送", "{\"msg_action_key\":" + key + "}");
    }

    static String newPictureCode(String actionKey) {
        lastPictureCode = digits(4);
        pictureCodes.put(actionKey, lastPictureCode);
        System.out.println("picture code for " + actionKey + ": " + lastPictureCode);
        return lastPictureCode;
    }

    static String page(String route, Map<String, String> p) {
        if (route.equals("order/pay")) {
            Order order = orders.get(p.getOrDefault("order_no", ""));
            if (order == null) return html("订单不存在");
            order.paid = true;
            return html("订单 " + p.get("order_no") + " 支付成功");
        }
        StringBuilder sb = new StringBuilder("<h3>" + route + "</h3><ul>");
        try {
            byte[] key = Arrays.copyOf(DES_KEY.getBytes(StandardCharsets.UTF_8), 8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key));
            String data = new String(cipher.doFinal(Base64.getDecoder().decode(p.getOrDefault("data", ""))),
                    StandardCharsets.UTF_8);
            for (String pair : data.split("&")) {
                String[] kv = pair.split("=", 2);
                sb.append("<li>").append(kv[0]).append(": ")
                        .append(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "").append("</li>");
            }
        } catch (Exception e) {
            return html("data 无法解密: " + e.getMessage());
        }
        sb.append("</ul>");
        if (route.equals("page/service")) {
            sb.append("<p>客服QQ ").append(KF).append(" <a href=\"tel:").append(KF_PHONE).append("\">拨打客服电话</a></p>");
        }
        return html(sb.toString());
    }

    static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getValue().isEmpty() && !e.getKey().equals("sign")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        return md5(sb + md5(SIGN_KEY));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] png(Color color) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String image(String key) {
        return "{\"key\":" + q(key) + ",\"image\":" + q(BASE + "img&name=" + key) + "}";
    }

    static String html(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    static String answer(int code, String message, String result) {
        return "{\"code\":" + code + ",\"message\":" + q(message) + ",\"result\":" + result + "}";
    }

    static String list(List<String> items) {
        List<String> quoted = new ArrayList<>();
        for (String s : items) quoted.add(q(s));
        return "[" + String.join(",", quoted) + "]";
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }
}
