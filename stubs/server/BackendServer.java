package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's backend server (accounts, runs, pictures, sync and the two community
 * pages), which cannot be reached here. A plain JDK HTTP server on 127.0.0.1 keeping users, tokens,
 * runs and pictures in memory. Start it with {@code main [port]} (default 8090, the app's
 * backend_url), or from a test with {@link #start(int)} (0: a free port), then put {@link #getUrl()}
 * under "backend_url" in the app's "JalvonexPreferences", and {@link #stop()} it after.
 *
 * Where a token is needed it is read from "Authorization: Bearer <token>"; a missing or unknown
 * one answers 401. Bodies are JSON, and every answer but a picture and a page is a JSON object
 * (errors: {"message": ...}).
 * <ul>
 * <li>POST /api/users {country, firstName, lastName, email, password}: {token, sf} (sf: the user's
 * contact key); 400 {"errors":{field:{...}}} for a missing field, 422 {"errors":{"email":{...}}}
 * for an email already registered.</li>
 * <li>POST /auth/local {email, password}: {token, sf}; 401 for a wrong pair.</li>
 * <li>POST /auth/local/forget {email}: 200 {email} for a local account; 404 unknown; 403 for an
 * account made with Facebook.</li>
 * <li>GET /api/users/me (token): {_id, email, firstName, lastName, country, provider ("local" or
 * "facebook"), facebook: {id} once attached}.</li>
 * <li>POST /auth/facebook {access_token}: {token, sf}. Facebook cannot be asked here, so the access
 * token is taken as the Facebook identity (and its email); an unknown one makes a "facebook" user.</li>
 * <li>POST /auth/facebook-attach {access_token} (token): attaches that identity to the user and
 * answers the user; 409 when another user has it.</li>
 * <li>DELETE /auth/facebook-attach/revoke (token): detaches it and answers the user; 403 for a
 * "facebook" user (its only sign-in), 404 when none is attached.</li>
 * <li>POST /api/runs/ (token) with a run (fields as the app's RunBackendModel, coords included):
 * the run with its new _id. GET /api/runs/{id}: the run with coords; GET /api/runs/{id}/infos:
 * without coords; PUT /api/runs/{id}: the given fields replace the stored ones, answers the run;
 * DELETE /api/runs/{id}: {_id}. Another user's or an unknown run: 404.</li>
 * <li>POST /api/runs/utils/synchro/ (token) with [{id, deleted, lastModification}]: deletes the runs
 * marked deleted, then answers {toUpdate (newer here), toDownload (only here), toPost (newer on
 * the client), toDelete (gone from here)}, lists of run ids.</li>
 * <li>POST /api/runs/{id}/picture (token), the picture's bytes as the body: {pictureId}, recorded
 * on the run in place of its previous picture. GET /api/pictures/{id} (token): the bytes
 * (image/jpeg).</li>
 * <li>GET /community?lang=fr|en: a page of the latest runs; GET /challenges-wv?lang=..: a page
 * ranking the users by distance.</li>
 * </ul>
 */
public class BackendServer {
    public static final int DEFAULT_PORT = 8090;

    private static class User {
        String id = newId();
        String contactKey = newId();
        String email;
        String firstName;
        String lastName;
        String country;
        String provider;
        String facebookId;
        String salt;
        String passwordHash;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("_id", id);
            json.addProperty("email", email);
            json.addProperty("firstName", firstName);
            json.addProperty("lastName", lastName);
            json.addProperty("country", country);
            json.addProperty("provider", provider);
            if (facebookId != null) {
                JsonObject facebook = new JsonObject();
                facebook.addProperty("id", facebookId);
                json.add("facebook", facebook);
            }
            return json;
        }
    }

    private static class Picture {
        final String userId;
        final byte[] bytes;

        Picture(String userId, byte[] bytes) {
            this.userId = userId;
            this.bytes = bytes;
        }
    }

    private static class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JsonObject> runs = new LinkedHashMap<>();
    private final Map<String, Picture> pictures = new HashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    /**
     * Starts a server with empty state on 127.0.0.1; port 0 takes a free port.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * The base URL for the app's "backend_url" setting, e.g. http://127.0.0.1:8090.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in listening on " + server.getUrl());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (HttpError error) {
            answer = json(error.status, message(error.getMessage()));
        } catch (RuntimeException error) {
            answer = json(400, message("Bad request: " + error.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.body);
        out.close();
    }

    private Answer route(HttpExchange exchange) throws IOException, HttpError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] parts = path.substring(1).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String lang = "lang=fr".equals(exchange.getRequestURI().getQuery()) ? "fr" : "en";

        switch (method + " " + path) {
            case "POST /api/users":
                return register(object(body));
            case "POST /auth/local":
                return loginLocal(object(body));
            case "POST /auth/local/forget":
                return forget(object(body));
            case "POST /auth/facebook":
                return loginFacebook(object(body));
            case "GET /community":
                return html(communityPage(lang));
            case "GET /challenges-wv":
                return html(challengesPage(lang));
        }
        User user = authenticate(exchange);
        switch (method + " " + path) {
            case "GET /api/users/me":
                return json(200, user.toJson());
            case "POST /auth/facebook-attach":
                return attachFacebook(user, object(body));
            case "DELETE /auth/facebook-attach/revoke":
                return revokeFacebook(user);
            case "POST /api/runs":
                return createRun(user, object(body));
            case "POST /api/runs/utils/synchro":
                return synchro(user, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray());
        }
        if (parts.length == 3 && parts[0].equals("api") && parts[1].equals("pictures") && method.equals("GET")) {
            Picture picture = pictures.get(parts[2]);
            if (picture == null || !picture.userId.equals(user.id)) throw new HttpError(404, "Unknown picture");
            return new Answer(200, "image/jpeg", picture.bytes);
        }
        if (parts.length >= 3 && parts.length <= 4 && parts[0].equals("api") && parts[1].equals("runs")) {
            JsonObject run = runs.get(parts[2]);
            if (run == null || !run.get("userId").getAsString().equals(user.id)) throw new HttpError(404, "Unknown run");
            String action = method + (parts.length == 4 ? " " + parts[3] : "");
            switch (action) {
                case "GET":
                    return json(200, run);
                case "GET infos":
                    JsonObject infos = run.deepCopy();
                    infos.remove("coords");
                    return json(200, infos);
                case "PUT":
                    for (Map.Entry<String, JsonElement> field : object(body).entrySet()) {
                        if (!field.getKey().equals("_id") && !field.getKey().equals("userId") && !field.getKey().equals("pictureId"))
                            run.add(field.getKey(), field.getValue());
                    }
                    return json(200, run);
                case "DELETE":
                    deleteRun(parts[2]);
                    return json(200, idOnly(parts[2]));
                case "POST picture":
                    return uploadPicture(user, run, body);
            }
        }
        throw new HttpError(404, "Not found: " + method + " " + path);
    }

    private User authenticate(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (userId == null) throw new HttpError(401, "Not logged in");
        return users.get(userId);
    }

    private Answer register(JsonObject body) throws HttpError {
        JsonObject errors = new JsonObject();
        for (String field : new String[]{"country", "firstName", "lastName", "email", "password"}) {
            if (text(body, field) == null || text(body, field).isEmpty()) errors.add(field, message(field + " is required"));
        }
        if (errors.size() > 0) return json(400, errorsBody(errors));
        String email = text(body, "email").trim().toLowerCase();
        if (findByEmail(email) != null) {
            errors.add("email", message("This email is already registered"));
            return json(422, errorsBody(errors));
        }
        User user = new User();
        user.email = email;
        user.firstName = text(body, "firstName");
        user.lastName = text(body, "lastName");
        user.country = text(body, "country");
        user.provider = "local";
        user.salt = newId();
        user.passwordHash = hash(user.salt, text(body, "password"));
        users.put(user.id, user);
        return json(200, session(user));
    }

    private Answer loginLocal(JsonObject body) throws HttpError {
        String email = text(body, "email");
        User user = email == null ? null : findByEmail(email.trim().toLowerCase());
        String password = text(body, "password");
        if (user == null || user.passwordHash == null || password == null || !user.passwordHash.equals(hash(user.salt, password)))
            throw new HttpError(401, "Wrong email or password");
        return json(200, session(user));
    }

    private Answer forget(JsonObject body) throws HttpError {
        String email = text(body, "email");
        User user = email == null ? null : findByEmail(email.trim().toLowerCase());
        if (user == null) throw new HttpError(404, "Unknown email");
        if (!"local".equals(user.provider)) throw new HttpError(403, "This account signs in with Facebook");
        JsonObject answer = new JsonObject();
        answer.addProperty("email", user.email);
        return json(200, answer);
    }

    private Answer loginFacebook(JsonObject body) throws HttpError {
        String facebookId = facebookIdentity(body);
        User user = findByFacebook(facebookId);
        if (user == null) {
            user = new User();
            user.provider = "facebook";
            user.facebookId = facebookId;
            user.email = facebookId.toLowerCase();
            users.put(user.id, user);
        }
        return json(200, session(user));
    }

    private Answer attachFacebook(User user, JsonObject body) throws HttpError {
        String facebookId = facebookIdentity(body);
        User owner = findByFacebook(facebookId);
        if (owner != null && owner != user) throw new HttpError(409, "This Facebook account belongs to another user");
        user.facebookId = facebookId;
        return json(200, user.toJson());
    }

    private Answer revokeFacebook(User user) throws HttpError {
        if ("facebook".equals(user.provider)) throw new HttpError(403, "Facebook is this account's only sign-in");
        if (user.facebookId == null) throw new HttpError(404, "No Facebook account attached");
        user.facebookId = null;
        return json(200, user.toJson());
    }

    private Answer createRun(User user, JsonObject body) {
        String id = newId();
        body.addProperty("_id", id);
        body.addProperty("userId", user.id);
        body.remove("pictureId");
        runs.put(id, body);
        return json(200, body);
    }

    private Answer synchro(User user, JsonArray clientRuns) {
        JsonArray toUpdate = new JsonArray();
        JsonArray toDownload = new JsonArray();
        JsonArray toPost = new JsonArray();
        JsonArray toDelete = new JsonArray();
        Set<String> known = new HashSet<>();
        for (JsonElement element : clientRuns) {
            JsonObject clientRun = element.getAsJsonObject();
            String id = text(clientRun, "id");
            if (id == null) continue;
            known.add(id);
            JsonObject run = runs.get(id);
            if (run != null && !run.get("userId").getAsString().equals(user.id)) run = null;
            boolean deleted = clientRun.has("deleted") && clientRun.get("deleted").getAsBoolean();
            if (deleted) {
                if (run != null) deleteRun(id);
            } else if (run == null) {
                toDelete.add(id);
            } else {
                double serverTime = number(run, "lastModification");
                double clientTime = number(clientRun, "lastModification");
                if (serverTime > clientTime) toUpdate.add(id);
                else if (serverTime < clientTime) toPost.add(id);
            }
        }
        for (JsonObject run : runs.values()) {
            String id = run.get("_id").getAsString();
            if (run.get("userId").getAsString().equals(user.id) && !known.contains(id)) toDownload.add(id);
        }
        JsonObject answer = new JsonObject();
        answer.add("toUpdate", toUpdate);
        answer.add("toDownload", toDownload);
        answer.add("toPost", toPost);
        answer.add("toDelete", toDelete);
        return json(200, answer);
    }

    private Answer uploadPicture(User user, JsonObject run, byte[] bytes) throws HttpError {
        if (bytes.length == 0) throw new HttpError(400, "No picture sent");
        String pictureId = newId();
        pictures.put(pictureId, new Picture(user.id, bytes));
        if (run.has("pictureId")) pictures.remove(run.get("pictureId").getAsString());
        run.addProperty("pictureId", pictureId);
        JsonObject answer = new JsonObject();
        answer.addProperty("pictureId", pictureId);
        return json(200, answer);
    }

    private void deleteRun(String id) {
        JsonObject run = runs.remove(id);
        if (run.has("pictureId")) pictures.remove(run.get("pictureId").getAsString());
    }

    private String communityPage(String lang) {
        StringBuilder page = new StringBuilder(lang.equals("fr") ? "<h1>Derni\u00e8res sorties</h1><ul>" : "<h1>Latest runs</h1><ul>");
        List<JsonObject> latest = new ArrayList<>(runs.values());
        latest.sort((a, b) -> Double.compare(number(b, "date"), number(a, "date")));
        for (JsonObject run : latest.subList(0, Math.min(20, latest.size()))) {
            page.append("<li>").append(escape(text(run, "name"))).append(" \u2013 ").append(escape(text(run, "locationName")))
                    .append(" \u2013 ").append(String.format("%.1f km", number(run, "distance") / 1000.0)).append("</li>");
        }
        return page.append("</ul>").toString();
    }

    private String challengesPage(String lang) {
        Map<String, Double> distances = new HashMap<>();
        for (JsonObject run : runs.values()) {
            distances.merge(run.get("userId").getAsString(), number(run, "distance"), Double::sum);
        }
        List<User> ranking = new ArrayList<>(users.values());
        ranking.sort((a, b) -> Double.compare(distances.getOrDefault(b.id, 0.0), distances.getOrDefault(a.id, 0.0)));
        StringBuilder page = new StringBuilder(lang.equals("fr") ? "<h1>Classement</h1><ol>" : "<h1>Ranking</h1><ol>");
        for (User user : ranking) {
            String name = user.firstName != null ? user.firstName + " " + user.lastName : "Facebook user";
            page.append("<li>").append(escape(name)).append(" \u2013 ")
                    .append(String.format("%.1f km", distances.getOrDefault(user.id, 0.0) / 1000.0)).append("</li>");
        }
        return page.append("</ol>").toString();
    }

    private User findByEmail(String email) {
        for (User user : users.values()) {
            if (email.equals(user.email)) return user;
        }
        return null;
    }

    private User findByFacebook(String facebookId) {
        for (User user : users.values()) {
            if (facebookId.equals(user.facebookId)) return user;
        }
        return null;
    }

    private static String facebookIdentity(JsonObject body) throws HttpError {
        String accessToken = text(body, "access_token");
        if (accessToken == null || accessToken.isEmpty()) throw new HttpError(400, "No access_token");
        return accessToken;
    }

    private JsonObject session(User user) {
        String token = newId();
        tokens.put(token, user.id);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("sf", user.contactKey);
        return answer;
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JsonObject object(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double number(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json;
    }

    private static JsonObject errorsBody(JsonObject errors) {
        JsonObject json = new JsonObject();
        json.add("errors", errors);
        return json;
    }

    private static JsonObject idOnly(String id) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", id);
        return json;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Answer json(int status, JsonObject body) {
        return new Answer(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer html(String body) {
        return new Answer(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
