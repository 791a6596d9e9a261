// Stand-in for the publisher's content server (not available): a small HTTP server on localhost that
// serves a data folder (default sample: stubs/server/data) with the endpoints and formats the app's
// R.string.url_* templates name: kiosk listings, teasers, authenticate/validate against users.json,
// catalog XML and page files per issue, search, RSS, playlist, template package, app settings,
// products, orders, share tokens, pull notifications, push registrations and ads. Every answer is computed from the issues
// (issues/<customer>/<catalog>/content.xml) and the JSON files of the data folder.
// Start in-process with ContentServer.start(dataDir), or alone: java ContentServer [dataDir] [port]
// (java ContentServer --images dataDir writes the missing placeholder JPEGs).
package com.velrotor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves the issue list read and sorted once at start: newest publication date first, then
 * customer ascending, then catalog number descending. The JSON files are read again on each
 * request, so edits to them show without a restart. Orders and push registrations are kept only in
 * memory. Page, vector and share access depends on tokens made from the first 32 hex digits of a
 * SHA-256 hash of the users file's secret joined to the item. An exception thrown while handling a
 * request becomes a 500 reply carrying the exception text.
 */
public final class ContentServer {
    /** The host the app's URL resources name; runs point them here through the config settings. */
    public static final String PUBLIC_BASE = "https://content.velrotor.example";
    private static final int PAGE_SIZE = 10;

    private final File dataDir;
    private final HttpServer http;
    private final List<Issue> issues = new ArrayList<>();
    private final Set<String> orders = ConcurrentHashMap.newKeySet();
    private final Map<String, String> pushRegistrations = new ConcurrentHashMap<>();

    private ContentServer(File dataDir, int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        this.dataDir = dataDir;
        if (!new File(dataDir, "users.json").isFile()) throw new IOException("Not a data folder: " + dataDir.getAbsolutePath());
        File[] customers = new File(dataDir, "issues").listFiles();
        for (File customer : customers != null ? customers : new File[0]) {
            File[] catalogs = customer.listFiles();
            for (File catalog : catalogs != null ? catalogs : new File[0]) {
                if (new File(catalog, "content.xml").isFile()) issues.add(new Issue(new File(catalog, "content.xml")));
            }
        }
        Collections.sort(issues, (a, b) -> a.published.equals(b.published)
                ? (a.customer.equals(b.customer) ? b.catalog - a.catalog : a.customer.compareTo(b.customer))
                : b.published.compareTo(a.published));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server on a free localhost port. */
    public static ContentServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    public static ContentServer start(File dataDir, int port) throws IOException {
        try {
            return new ContentServer(dataDir, port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to read data folder " + dataDir, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1 && args[0].equals("--images")) {
            ContentServer server = start(new File(args[1]));
            for (Issue issue : server.issues) Pages.writePlaceholders(issue);
            for (Map<String, Object> video : server.videos(null)) {
                Pages.jpeg(new File(server.dataDir, "videos/" + video.get("video_id") + ".jpg"), new Color(0x3A5A7A), 160, 120);
            }
            server.stop();
            return;
        }
        ContentServer server = start(new File(args.length > 0 ? args[0] : "stubs/server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Content server stand-in on " + server.baseUrl());
    }

    /** Like http://127.0.0.1:PORT, no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The URL resources of src/main/res/values/urls.xml, rewritten to this server. */
    public Map<String, String> urlSettings() {
        return urlSettings(new File(System.getProperty("contentserver.urls", "src/main/res/values/urls.xml")));
    }

    /** Every string of the given resource file that names the public host, rewritten to this server. */
    public Map<String, String> urlSettings(File urlsXml) {
        Map<String, String> settings = new LinkedHashMap<>();
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlsXml).getElementsByTagName("string");
            for (int n = 0; n < strings.getLength(); n++) {
                Element s = (Element) strings.item(n);
                String value = s.getTextContent();
                String local = value.replace(PUBLIC_BASE, baseUrl()).replace("https://{HOSTNAME}", baseUrl());
                if (!local.equals(value)) settings.put(s.getAttribute("name"), local);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read " + urlsXml, e);
        }
        return settings;
    }

    /** urlSettings() as a JSON object, for the "settings" map of the app config. */
    public String settingsJson() {
        return Json.write(urlSettings());
    }

    /** The data folder's config.json with urlSettings() added to its "settings": the app config a run uses. */
    @SuppressWarnings("unchecked")
    public String configJson() {
        Map<String, Object> config = (Map<String, Object>) data("config.json");
        Map<String, Object> settings = (Map<String, Object>) config.get("settings");
        if (settings == null) config.put("settings", settings = new LinkedHashMap<>());
        settings.putAll(urlSettings());
        return Json.write(config);
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object o) {
        return json(200, o);
    }

    private static Reply text(int status, String type, String text) {
        return new Reply(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply file(File f) throws IOException {
        return f.isFile() ? new Reply(200, f.getName().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream",
                Files.readAllBytes(f.toPath())) : notFound();
    }

    private static Reply notFound() {
        return text(404, "text/plain", "Not found");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            List<String> path = new ArrayList<>();
            for (String p : ex.getRequestURI().getPath().split("/")) if (!p.isEmpty()) path.add(p);
            reply = path.isEmpty() ? notFound() : route(path, q);
        } catch (Exception e) {
            reply = text(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(List<String> path, Map<String, String> q) throws Exception {
        switch (path.get(0)) {
            case "settings": return appSettings(q);
            case "kiosk": return kiosk(q);
            case "item": return item(q);
            case "demo": return demo(q);
            case "related": return related(q);
            case "titles": return titles(q);
            case "teasers": return teasers(q);
            case "authenticate": return authenticate(q);
            case "validate": return validate(q);
            case "content": return content(path, q);
            case "search": return search(q);
            case "dates": return dates(q);
            case "rss": return rss(q);
            case "youtube": return youtube(path, q);
            case "templates": return templates(path, q);
            case "notification": return notification(q);
            case "share": return share(path, q);
            case "article": return article(path);
            case "products": return products(q);
            case "order": return order(q);
            case "info": return info();
            case "push": return push(path, q);
            case "ads": return ads(q);
            default: return notFound();
        }
    }

    // ---- data ----

    private String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object data(String name) {
        return Json.parse(read(name));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> users() {
        return (List<Map<String, Object>>) ((Map<String, Object>) data("users.json")).get("users");
    }

    @SuppressWarnings("unchecked")
    private List<String> list(Object o) {
        return o instanceof List ? (List<String>) o : Collections.<String>emptyList();
    }

    private static String param(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v.trim();
    }

    private static List<String> csv(String s) {
        List<String> l = new ArrayList<>();
        for (String p : s.split(",")) if (!p.trim().isEmpty()) l.add(p.trim());
        return l;
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Issue issue(String customer, String catalog) {
        for (Issue i : issues) if (i.customer.equals(customer) && String.valueOf(i.catalog).equals(catalog)) return i;
        return null;
    }

    private List<Issue> inTitles(List<String> titles) {
        List<Issue> l = new ArrayList<>();
        for (Issue i : issues) if (titles.isEmpty() || i.inTitles(titles)) l.add(i);
        return l;
    }

    private String url(Issue i, String rest) {
        return baseUrl() + "/content/" + i.customer + "/" + i.catalog + "/" + rest;
    }

    private static Map<String, Object> image(String url, int w, int h) {
        return Json.obj("url", url, "width", w, "height", h);
    }

    /** A kiosk item, as Provisional(JSONObject) reads it. */
    private Map<String, Object> item(Issue i) {
        List<Object> sections = new ArrayList<>();
        for (Issue.Section s : i.sections) {
            sections.add(Json.obj("front_page", s.first, "name", s.name, "page_teaser_image_alternatives",
                    Collections.singletonList(image(url(i, "thumb/{PAGE}.jpg"), 100, 140))));
        }
        return Json.obj("customer", i.customer, "publication_date", i.published, "catalog", i.catalog, "pages", i.pages,
                "spread_version", i.contentVersion, "content_version", i.contentVersion, "folder_id", i.folder,
                "archive", String.valueOf(i.isArchive()), "title", i.title,
                "image_alternatives", Arrays.asList(image(url(i, "cover.jpg"), 200, 280), image(url(i, "thumb/1.jpg"), 100, 140)),
                "sections", sections);
    }

    private Reply items(List<Issue> list) {
        List<Object> items = new ArrayList<>();
        for (Issue i : list) items.add(item(i));
        return json(Json.obj("items", items));
    }

    // ---- listings ----

    /** DATE (yyyy-MM-dd, "tomorrow" or "today"): direction <= 0 lists issues of that day and older, newest first,
     * direction > 0 that day and newer; DATE_OFFSET skips the issues already loaded from that end; LIMIT caps. */
    private Reply kiosk(Map<String, String> q) {
        String date = param(q, "date");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        if (date.isEmpty() || date.equals("tomorrow")) date = day.format(new Date(System.currentTimeMillis() + 86400000L));
        else if (date.equals("today")) date = day.format(new Date());
        boolean newer = number(param(q, "dir"), 0) > 0;
        List<Issue> found = new ArrayList<>();
        for (Issue i : inTitles(csv(param(q, "titles")))) {
            int c = i.published.compareTo(date);
            if (newer ? c >= 0 : c <= 0) found.add(i);
        }
        if (newer) Collections.reverse(found);
        int offset = Math.min(found.size(), Math.max(0, number(param(q, "offset"), 0)));
        int limit = number(param(q, "limit"), 8);
        found = new ArrayList<>(found.subList(offset, Math.min(found.size(), offset + (limit > 0 ? limit : 8))));
        if (newer) Collections.reverse(found);
        return items(found);
    }

    private Reply item(Map<String, String> q) {
        Issue i = issue(param(q, "customer"), param(q, "catalog"));
        return items(i == null ? Collections.<Issue>emptyList() : Collections.singletonList(i));
    }

    /** The free issues of the titles. */
    private Reply demo(Map<String, String> q) {
        List<Issue> found = new ArrayList<>();
        for (Issue i : inTitles(csv(param(q, "titles")))) if (isFree(i)) found.add(i);
        return items(found);
    }

    /** Issues of other titles: those out the same day as the given publications (customer/catalog), or else the
     * latest issue of each other title. */
    private Reply related(Map<String, String> q) {
        List<String> titles = csv(param(q, "titles"));
        List<String> dates = new ArrayList<>();
        for (String p : csv(param(q, "publications"))) {
            int slash = p.lastIndexOf('/');
            Issue i = slash > 0 ? issue(p.substring(0, slash), p.substring(slash + 1)) : null;
            if (i != null) dates.add(i.published);
        }
        List<Issue> found = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Issue i : issues) {
            if (i.inTitles(titles)) continue;
            if (dates.isEmpty() ? !seen.contains(i.titleKey()) : dates.contains(i.published)) found.add(i);
            seen.add(i.titleKey());
        }
        return items(found);
    }

    /** The latest issue of each title asked for, as kiosk items with the title key as "id". */
    private Reply titles(Map<String, String> q) {
        List<Object> titles = new ArrayList<>();
        for (String t : csv(param(q, "titles"))) {
            List<Issue> l = inTitles(Collections.singletonList(t));
            if (l.isEmpty()) continue;
            Map<String, Object> item = item(l.get(0));
            item.put("id", l.get(0).titleKey());
            titles.add(item);
        }
        return json(Json.obj("titles", titles));
    }

    private Reply teasers(Map<String, String> q) {
        Issue i = issue(param(q, "customer"), param(q, "catalog"));
        if (i == null) return notFound();
        List<Object> sections = new ArrayList<>();
        for (Issue.Section s : i.sections) {
            sections.add(Json.obj("first", s.first, "last", s.last, "width", Issue.PAGE_WIDTH, "height", Issue.PAGE_HEIGHT, "name", s.name));
        }
        List<Object> articles = new ArrayList<>();
        for (Issue.Article a : i.articles) {
            articles.add(Json.obj("page", a.page, "refid", a.refid, "title", a.title, "blurb", a.blurb, "external_id", a.externalId,
                    "category", a.category, "priority", a.priority,
                    "image", Json.obj("source", url(i, "thumb/" + a.page + ".jpg"), "width", 100, "height", 140)));
        }
        return json(Json.obj("content_version", i.contentVersion, "catalog", i.catalog, "customer", i.customer,
                "published", i.published, "folder", i.folder, "sections", sections, "articles", articles));
    }

    private Reply dates(Map<String, String> q) {
        List<Issue> l = inTitles(csv(param(q, "titles")));
        return json(Json.obj("aggregates", Json.obj("min_date", l.isEmpty() ? "" : l.get(l.size() - 1).published,
                "max_date", l.isEmpty() ? "" : l.get(0).published)));
    }

    // ---- users and entitlement ----

    @SuppressWarnings("unchecked")
    private boolean isFree(Issue i) {
        return list(((Map<String, Object>) data("users.json")).get("free")).contains(i.customer + "/" + i.catalog);
    }

    /** The user the credentials name: email and password, else subscription number, else voucher code.
     * Null without credentials; throws SecurityException on credentials that match no user. */
    private Map<String, Object> user(Map<String, String> q) {
        String email = param(q, "email"), subscription = param(q, "subscription"), voucher = param(q, "voucher");
        if (email.isEmpty() && subscription.isEmpty() && voucher.isEmpty()) return null;
        for (Map<String, Object> u : users()) {
            boolean match = !email.isEmpty()
                    ? email.equalsIgnoreCase((String) u.get("email")) && param(q, "password").equals(u.get("password"))
                    : !subscription.isEmpty() ? subscription.equals(u.get("subscription")) : voucher.equals(u.get("voucher"));
            if (match) return u;
        }
        throw new SecurityException();
    }

    private static Map<String, Object> refusal(String reason, String message) {
        return Json.obj("error", reason, "message", message, "reason", reason);
    }

    /** The access type the credentials give to the issue ("free", "subscriber", "single"), or a refusal. */
    private Object access(Map<String, String> q, Issue i) {
        Map<String, Object> u;
        try {
            u = user(q);
        } catch (SecurityException e) {
            return refusal("invalid_credentials", "The login details are not correct.");
        }
        if (isFree(i)) return "free";
        if (u == null) return refusal("login_required", "Please log in to read this issue.");
        if (list(u.get("customers")).contains(i.customer) || list(u.get("titles")).contains(i.titleKey())) return "subscriber";
        if (list(u.get("catalogs")).contains(i.customer + "/" + i.catalog)) return "single";
        return refusal("not_entitled", "Your account does not include this issue.");
    }

    private Reply authenticate(Map<String, String> q) {
        Issue i = issue(param(q, "customer"), param(q, "catalog"));
        if (i == null) return json(refusal("unknown_issue", "This issue is not available."));
        Object access = access(q, i);
        if (access instanceof Map) return json(access);
        Map<String, Object> u = user(q);
        String token = "?token=" + sign(i.customer + "/" + i.catalog);
        return json(Json.obj("user_id", u != null ? u.get("user_id") : "",
                "user_data", Json.obj("access_type", access, "name", u != null ? u.get("name") : ""),
                "urls", Json.obj("teaser", url(i, "thumb/{PAGE}.jpg"), "vector", url(i, "vector/{PAGE}.vec" + token),
                        "backdrop", url(i, "page/{PAGE}.jpg" + token), "archive", url(i, "page/{PAGE}.jpg" + token))));
    }

    private Reply validate(Map<String, String> q) {
        Map<String, Object> u;
        try {
            u = user(q);
        } catch (SecurityException e) {
            u = null;
        }
        if (u == null) {
            return json(Json.obj("access_granted", false, "reason", "invalid_credentials", "message", "The login details are not correct.",
                    "user_id", ""));
        }
        boolean subscriber = !list(u.get("customers")).isEmpty() || !list(u.get("titles")).isEmpty();
        return json(Json.obj("access_granted", true, "reason", subscriber ? "subscriber" : "registered", "message", "",
                "user_data", Json.obj("access_type", subscriber ? "subscriber" : "registered", "name", u.get("name")), "user_id", u.get("user_id")));
    }

    /** A signature only this server (holding the users file's secret) can make. */
    private String sign(String what) {
        try {
            @SuppressWarnings("unchecked")
            String secret = String.valueOf(((Map<String, Object>) data("users.json")).get("secret"));
            return hex(MessageDigest.getInstance("SHA-256").digest((secret + ":" + what).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    // ---- issue files ----

    /** /content/{customer}/{catalog}/ content.xml | cover.jpg | thumb/{p}.jpg | page/{p}.jpg | vector/{p}.vec */
    private Reply content(List<String> path, Map<String, String> q) throws Exception {
        Issue i = path.size() > 3 ? issue(path.get(1), path.get(2)) : null;
        if (i == null) return notFound();
        boolean signed = sign(i.customer + "/" + i.catalog).equals(param(q, "token"));
        String what = path.get(3);
        if (what.equals("content.xml")) {
            if (!signed && access(q, i) instanceof Map) return json(403, access(q, i));
            return text(200, "text/xml", i.contentXml(baseUrl()));
        }
        if (what.equals("cover.jpg")) return file(i.file("page_1.jpg"));
        if (path.size() != 5) return notFound();
        int page = number(path.get(4).replaceAll("\\..*", ""), 0);
        if (page < 1 || page > i.pages) return notFound();
        if (what.equals("thumb")) return file(i.file("thumb_" + page + ".jpg"));
        if (!signed) return json(403, refusal("invalid_token", "Authenticate for this issue first."));
        if (what.equals("page")) return file(i.file("page_" + page + ".jpg"));
        if (what.equals("vector")) return text(200, "text/plain", Pages.vector(i, page));
        return notFound();
    }

    // ---- search ----

    /** Articles holding every query word, newest issue first, PAGE_SIZE a page from OFFSET. */
    private Reply search(Map<String, String> q) {
        List<String> words = new ArrayList<>();
        for (String w : param(q, "q").toLowerCase().split("\\s+")) if (!w.isEmpty()) words.add(w);
        String from = param(q, "from"), to = param(q, "to"), customer = param(q, "customer"), catalog = param(q, "catalog");
        List<Object> hits = new ArrayList<>();
        for (Issue i : inTitles(csv(param(q, "titles")))) {
            if ((!from.isEmpty() && i.published.compareTo(from) < 0) || (!to.isEmpty() && i.published.compareTo(to) > 0)) continue;
            if ((!customer.isEmpty() && !customer.equals(i.customer)) || (!catalog.isEmpty() && !catalog.equals(String.valueOf(i.catalog)))) continue;
            for (Issue.Article a : i.articles) {
                String text = a.text();
                boolean all = !words.isEmpty();
                for (String w : words) all &= text.toLowerCase().contains(w);
                if (!all) continue;
                hits.add(Json.obj("customer", i.customer, "catalog", i.catalog, "page", a.page, "date", i.published,
                        "headline", a.title, "snippet", snippet(a.body().toLowerCase().contains(words.get(0)) ? a.body() : text, words), "thumb", url(i, "thumb/" + a.page + ".jpg"), "refid", a.refid));
            }
        }
        int offset = Math.min(hits.size(), Math.max(0, number(param(q, "offset"), 0)));
        int end = Math.min(hits.size(), offset + PAGE_SIZE);
        return json(Json.obj("total", hits.size(), "next_offset", end < hits.size() ? end : -1, "hits", hits.subList(offset, end)));
    }

    /** Some 160 characters around the first hit, HTML-escaped, each query word in <em>. */
    private static String snippet(String text, List<String> words) {
        int at = text.toLowerCase().indexOf(words.get(0));
        int start = Math.max(0, at - 60), end = Math.min(text.length(), start + 160);
        String s = (start > 0 ? "…" : "") + escape(text.substring(start, end)) + (end < text.length() ? "…" : "");
        for (String w : words) s = s.replaceAll("(?i)(" + Pattern.quote(escape(w)) + ")", "<em>$1</em>");
        return s;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- RSS, articles, share ----

    /** The articles of the latest issue of each title asked for (all titles when none is). */
    private Reply rss(Map<String, String> q) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>Velrotor</title>\n");
        List<String> seen = new ArrayList<>();
        for (Issue i : inTitles(csv(param(q, "customer")))) {
            if (seen.contains(i.titleKey())) continue;
            seen.add(i.titleKey());
            for (Issue.Article a : i.articles) {
                x.append("<item><guid>").append(escape(i.customer + "-" + i.catalog + "-" + a.refid)).append("</guid><title>").append(escape(a.title))
                        .append("</title><category>").append(escape(a.category)).append("</category><source>").append(escape(baseUrl() + "/article/" + i.customer + "/" + i.catalog + "/" + a.refid))
                        .append("</source><url>").append(escape(baseUrl() + "/article/" + i.customer + "/" + i.catalog + "/" + a.refid))
                        .append("</url><published>").append(i.published).append(String.format(" %02d:00", Math.max(0, 12 - a.page)))
                        .append("</published><description>").append(escape(a.blurb)).append("</description><image>")
                        .append(escape(url(i, "thumb/" + a.page + ".jpg"))).append("</image><type>full</type></item>\n");
            }
        }
        return text(200, "application/rss+xml", x.append("</channel></rss>\n").toString());
    }

    private Issue.Article find(Issue i, String refid) {
        for (Issue.Article a : i.articles) if (a.refid.equals(refid)) return a;
        return null;
    }

    /** The article through the template package's root template, its style sheet inlined. */
    private Reply articleHtml(Issue i, Issue.Article a) {
        String html = read("templates/article/article.html").replace("<link rel=\"stylesheet\" href=\"style.css\">",
                "<style>" + read("templates/article/style.css") + "</style>");
        return text(200, "text/html", html.replace("{SUPERTITLE}", escape(a.supertitle)).replace("{TITLE}", escape(a.title))
                .replace("{SUBTITLE}", escape(a.subtitle)).replace("{BYLINE}", escape(a.author)).replace("{CONTENT}", a.content));
    }

    /** /article/{customer}/{catalog}/{refid}: the public article page the RSS items link to. */
    private Reply article(List<String> path) {
        Issue i = path.size() == 4 ? issue(path.get(1), path.get(2)) : null;
        Issue.Article a = i != null ? find(i, path.get(3)) : null;
        return a == null ? notFound() : articleHtml(i, a);
    }

    /** /share/token?customer&article: a token for the article; /share/{customer}/{catalog}/{refid}?token: its page. */
    private Reply share(List<String> path, Map<String, String> q) {
        if (path.size() == 2 && path.get(1).equals("token")) {
            for (Issue i : issues) {
                if (i.customer.equals(param(q, "customer")) && find(i, param(q, "article")) != null) {
                    return text(200, "text/plain", sign("share:" + i.customer + "/" + param(q, "article")));
                }
            }
            return notFound();
        }
        Issue i = path.size() == 4 ? issue(path.get(1), path.get(2)) : null;
        Issue.Article a = i != null ? find(i, path.get(3)) : null;
        if (a == null) return notFound();
        if (!sign("share:" + i.customer + "/" + a.refid).equals(param(q, "token"))) return text(403, "text/plain", "Invalid token");
        return articleHtml(i, a);
    }

    // ---- playlist, templates, settings, products, notifications, info ----

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> videos(String playlist) {
        Map<String, Object> playlists = (Map<String, Object>) ((Map<String, Object>) data("videos.json")).get("playlists");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map.Entry<String, Object> e : playlists.entrySet()) {
            if (playlist == null || playlist.equals(e.getKey())) all.addAll((List<Map<String, Object>>) e.getValue());
        }
        return playlist != null && !playlists.containsKey(playlist) ? null : all;
    }

    /** /youtube/playlistItems?playlistId&maxResults&key (the playlist-items answer of the video API); /youtube/thumb/{id}.jpg */
    private Reply youtube(List<String> path, Map<String, String> q) throws IOException {
        if (path.size() == 3 && path.get(1).equals("thumb")) return file(new File(dataDir, "videos/" + path.get(2)));
        // Any non-empty key is accepted, unlike the YouTube Data API, which rejects a key it does
        // not know.
        if (param(q, "key").isEmpty()) return json(403, Json.obj("error", Json.obj("code", 403, "message", "API key missing")));
        List<Map<String, Object>> videos = videos(param(q, "playlistId"));
        if (videos == null) return json(404, Json.obj("error", Json.obj("code", 404, "message", "Playlist not found")));
        List<Object> items = new ArrayList<>();
        // No page token is returned, so only the first maxResults videos can be reached, and the
        // "high" thumbnail is 160 by 120 instead of the API's 480 by 360.
        for (Map<String, Object> v : videos.subList(0, Math.min(videos.size(), number(param(q, "maxResults"), 5)))) {
            items.add(Json.obj("kind", "youtube#playlistItem", "snippet", Json.obj("publishedAt", v.get("published"), "title", v.get("title"),
                    "description", v.get("description"), "playlistId", param(q, "playlistId"), "position", items.size(),
                    "resourceId", Json.obj("kind", "youtube#video", "videoId", v.get("video_id")),
                    "thumbnails", Json.obj("high", image(baseUrl() + "/youtube/thumb/" + v.get("video_id") + ".jpg", 160, 120)))));
        }
        return json(Json.obj("kind", "youtube#playlistItemListResponse", "pageInfo", Json.obj("totalResults", videos.size()), "items", items));
    }

    /** The data folder's templates/ zipped, entries in name order with a fixed time, so equal files give an equal hash. */
    private byte[] templateZip() throws IOException {
        File root = new File(dataDir, "templates");
        List<String> names = new ArrayList<>();
        collect(root, "", names);
        Collections.sort(names);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(1700000000000L);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(new File(root, name).toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        for (File f : files != null ? files : new File[0]) {
            if (f.isDirectory()) collect(f, prefix + f.getName() + "/", names);
            else names.add(prefix + f.getName());
        }
    }

    /** /templates/provide?customer&folder...: {zip_url, hash}; /templates/{customer}/{folder}.zip: the package. */
    private Reply templates(List<String> path, Map<String, String> q) throws Exception {
        if (path.size() == 2 && path.get(1).equals("provide")) {
            boolean known = false;
            for (Issue i : issues) known |= i.customer.equals(param(q, "customer")) && i.folder.equals(param(q, "folder"));
            if (!known) return notFound();
            return json(Json.obj("zip_url", baseUrl() + "/templates/" + param(q, "customer") + "/" + param(q, "folder") + ".zip",
                    "hash", hex(MessageDigest.getInstance("SHA-1").digest(templateZip()))));
        }
        return path.size() == 3 ? new Reply(200, "application/zip", templateZip()) : notFound();
    }

    /** /ads?titles: the ads of ads.json whose customer is one of the titles' ({"ads":[...]}, AdUtility's format). */
    @SuppressWarnings("unchecked")
    private Reply ads(Map<String, String> q) {
        List<String> customers = new ArrayList<>();
        for (String title : csv(param(q, "titles"))) customers.add(title.split("/")[0]);
        List<Object> ads = new ArrayList<>();
        for (Map<String, Object> ad : (List<Map<String, Object>>) ((Map<String, Object>) Json.parse(read("ads.json").replace(Issue.BASE, baseUrl()))).get("ads")) {
            if (customers.contains(ad.get("customer"))) ads.add(ad);
        }
        return json(Json.obj("ads", ads));
    }

    /** {success, changed (the app's CONFIGURATION differs from this config's version), configuration, status, diff}. */
    private Reply appSettings(Map<String, String> q) throws Exception {
        String config = configJson();
        String version = hex(MessageDigest.getInstance("SHA-1").digest(config.getBytes(StandardCharsets.UTF_8))).substring(0, 10);
        return json(Json.obj("success", true, "changed", !version.equals(param(q, "configuration")), "configuration", version,
                "status", param(q, "version").endsWith("-test") ? "beta" : "live", "diff", Json.obj("changed_settings", Json.parse(config))));
    }

    private Reply products(Map<String, String> q) {
        String customer = param(q, "customer");
        List<Object> singles = new ArrayList<>();
        boolean known = false;
        for (Issue i : issues) {
            known |= i.customer.equals(customer);
            if (i.customer.equals(customer) && String.valueOf(i.catalog).equals(param(q, "catalog")) && !isFree(i)) {
                singles.add(Json.obj("identifier", customer + "_" + i.catalog, "type", "singleissue"));
            }
        }
        if (!known) return notFound();
        return json(Json.obj("products", Json.obj("subscriptions", Collections.singletonList(
                Json.obj("identifier", customer + "_monthly", "type", "subscription")), "singles", singles)));
    }

    /** Records a store order; answers the number of orders of that product by that user. */
    private Reply order(Map<String, String> q) {
        if (param(q, "order_id").isEmpty() || param(q, "product_id").isEmpty()) return json(Json.obj("error", "Order id and product id are needed"));
        String product = param(q, "user") + "|" + param(q, "product_id") + "|";
        orders.add(product + param(q, "order_id"));
        int quantity = 0;
        for (String key : orders) quantity += key.startsWith(product) ? 1 : 0;
        return json(Json.obj("quantity", quantity, "state", param(q, "state")));
    }

    /** The first message of notifications.json newer than the ID the app saw last, else {"id": null}. */
    @SuppressWarnings("unchecked")
    private Reply notification(Map<String, String> q) {
        long seen = number(param(q, "id"), 0);
        for (Map<String, Object> n : (List<Map<String, Object>>) data("notifications.json")) {
            if (((Number) n.get("id")).longValue() > seen) return json(Json.obj("id", n.get("id"), "message", n.get("message")));
        }
        return json(Json.obj("id", null));
    }

    /** The push registrations the app made: token to the comma-joined titles it follows. */
    public Map<String, String> pushRegistrations() {
        return new HashMap<>(pushRegistrations);
    }

    private Reply push(List<String> path, Map<String, String> q) {
        String token = param(q, "token");
        if (token.isEmpty() || path.size() < 2) return json(400, Json.obj("error", "no token"));
        if (path.get(1).equals("register")) pushRegistrations.put(token, param(q, "titles"));
        else if (path.get(1).equals("unregister")) pushRegistrations.remove(token);
        else return notFound();
        return json(Json.obj("success", true));
    }

    private Reply info() {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Info</title></head><body><h1>Velrotor</h1><ul>");
        List<String> seen = new ArrayList<>();
        for (Issue i : issues) {
            if (seen.contains(i.titleKey())) continue;
            seen.add(i.titleKey());
            h.append("<li>").append(escape(i.title)).append(", latest issue ").append(i.published).append("</li>");
        }
        return text(200, "text/html", h.append("</ul></body></html>").toString());
    }
}
