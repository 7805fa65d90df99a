/*
 * Stand-in for the game's server (api.bfgame.example, api.scores.example, joke.bfgame.example),
 * which cannot be had here: nicknames, scores and comments kept in memory, on 127.0.0.1. The app
 * reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so the URLs in the code stay.
 */
package bfserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final String KEY = "-bfgame.example-387389208";

    private static class Score {
        int id, money, mode;
        String name;
        final List<String> comments = new ArrayList<String>();
    }

    private final HttpServer server;
    private final Map<String, String> users = new HashMap<String, String>();
    /** Best first; an equal score goes below the ones already held. */
    private final List<Score> scores = new ArrayList<Score>();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on port, or on a free one with 0. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = ex.getRequestURI().getPath();
        String type = "application/json";
        String body;
        try {
            if (path.equals("/bfcomment.php")) {
                type = "text/html";
                body = commentPage(find(q.get("id")));
            } else if (path.equals("/regimei/")) {
                body = register(q.get("u"), q.get("imei")).toString();
            } else if (path.equals("/bfpostscore/")) {
                body = postScore(q).toString();
            } else if (path.equals("/bfhero/")) {
                body = answer(0, null).put("list", list()).toString();
            } else if (path.equals("/postbfct/")) {
                body = postComment(find(q.get("id")), q.get("u"), q.get("ct")).toString();
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(int code, String info) throws JSONException {
        return new JSONObject().put("code", code).put("info", info);
    }

    private JSONObject register(String user, String imei) throws JSONException {
        String holder = users.get(user);
        if (holder != null && !holder.equals(imei)) {
            return answer(1, "昵称“" + user + "”已被别人使用");
        }
        users.put(user, imei);
        return answer(0, "注册成功");
    }

    private JSONObject postScore(Map<String, String> q) throws JSONException {
        String user = q.get("u");
        if (user == null || !md5(user + "-" + q.get("m") + "-" + q.get("mode") + KEY).equals(q.get("v"))) {
            return answer(2, "成绩校验失败");
        }
        Score s = new Score();
        s.id = scores.size() + 1;
        s.name = user;
        s.money = Integer.parseInt(q.get("m"));
        s.mode = Integer.parseInt(q.get("mode"));
        int rank = 0;
        while (rank < scores.size() && scores.get(rank).money >= s.money) {
            rank++;
        }
        scores.add(rank, s);
        return answer(0, null).put("rank", rank + 1).put("list", list());
    }

    private JSONArray list() throws JSONException {
        JSONArray ja = new JSONArray();
        for (Score s : scores) {
            ja.put(new JSONObject().put("u", s.name).put("m", s.money).put("mo", s.mode)
                    .put("id", s.id).put("cct", s.comments.size()));
        }
        return ja;
    }

    private Score find(String id) {
        for (Score s : scores) {
            if (String.valueOf(s.id).equals(id)) {
                return s;
            }
        }
        return null;
    }

    private JSONObject postComment(Score s, String user, String ct) throws JSONException {
        if (s == null) {
            return answer(1, "没有这个成绩");
        }
        s.comments.add(user + "：" + ct);
        return answer(0, "评论成功");
    }

    private static String commentPage(Score s) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        if (s == null) {
            sb.append("<p>没有这个成绩</p>");
        } else {
            sb.append("<h3>").append(escape(s.name)).append(' ').append(s.money).append("¥</h3>");
            for (String c : s.comments) {
                sb.append("<p>").append(escape(c)).append("</p>");
            }
            sb.append("<input id=\"ct\"/><button onclick=\"joke.postComment(document.getElementById('ct').value)\">评论</button>");
        }
        return sb.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
