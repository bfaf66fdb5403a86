// Stand-in for the cinema portal (BuildConfig.BASE_URL) and the app-status address: a small JDK
// HttpServer written from the app's requests and parsers, serving the demo data of src/main/assets/demo.
package portal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Start with {@link #start(int)} in a test, or from the command line with the port as argument.
 * Every date in the data files moves by the days from {@link #BASE_DAY} to today.
 */
public class PortalServer {

    /** The service user the app sends to externalLogin.php, exactly as it sends it. */
    public static final String SERVICE_USER = "SERVICE_USER";
    public static final String SERVICE_PASSWORD = "SERVICE_PASSWORD";
    /** The member with email and password. */
    public static final String EMAIL = "anna@example.com";
    public static final String PASSWORD = "kino1234";
    /** The member who logs in with a Facebook id. */
    public static final String FACEBOOK_ID = "10200300400";
    /** The day the data files are written for. */
    public static final LocalDate BASE_DAY = LocalDate.of(2020, 11, 23);

    private static final Pattern DATES = Pattern.compile("\\d{4}-\\d{2}-\\d{2}|(?<!\\d)1\\d{12}(?!\\d)");
    private static final String[][] PAGES = {
            {"/mobile/ticketing/", "Ticketing"}, {"/tickets/", "Ticketing (Vista)"}, {"/mobile/tickets/", "Abo purchase (Vista)"},
            {"/ticketing/", "Abo purchase"}, {"/user/buy-reservation/", "Pay reservation"}, {"/bonuscard/", "Club"},
            {"/moj-dratatia/bonuscards/", "My cards"}, {"/user/show/", "User information"}, {"/user/register/", "Registration"},
            {"/user/forgot-password/", "Forgotten password"}, {"/media/me/services/uslovi-poslovanja/", "AGB"},
            {"/Content.Node/me/clanstvo/bonus-kartica/", "Bonus card AGB"}, {"/services/impressum/", "Impressum"},
            {"/media/at/services/datenschutz/", "Data privacy"}};

    /** A member of the portal; the public fields are what the server keeps for her. */
    public static class User {
        public final String userId, email, passwordMd5, nickname, firstname, lastname;
        public String facebookId;
        public long birthdate = 631152000000L;
        /** the VIP (bonus card) id her reservations carry; the app offers to pay them when it is not 0 */
        public long vipId;
        public List<Long> centers = new ArrayList<>();
        public boolean aboMail, reminderServiceMail, reminderServiceSms;
        public final Set<Long> movieWatchlist = new LinkedHashSet<>(), eventWatchlist = new LinkedHashSet<>();
        /** reservation id -> program id */
        public final Map<Long, Long> reservations = new LinkedHashMap<>();
        /** program ids of the bought tickets */
        public final List<Long> tickets = new ArrayList<>();

        User(String userId, String email, String password, String facebookId, String nickname, String firstname, String lastname, long center) {
            this.userId = userId;
            this.email = email;
            this.passwordMd5 = md5(password);
            this.facebookId = facebookId;
            this.nickname = nickname;
            this.firstname = firstname;
            this.lastname = lastname;
            centers.add(center);
        }
    }

    /** One showing of the program file, with its date moved to the current days. */
    private static class Showing {
        long id, center, movie, technology;
        LocalDateTime time;
        String plan;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final String dataDir = System.getProperty("portal.dataDir", "src/main/assets/demo");
    /** session id -> user id, "" while no member is logged in */
    private final Map<String, String> sessions = new HashMap<>();
    /** ticketing session id -> session id */
    private final Map<String, String> ticketingSessions = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, Map<String, Integer>> reviews = new HashMap<>();
    private final List<String> reportedSessionIds = new ArrayList<>();
    /** method and address of each request, since the last reset */
    private final List<String> requests = new ArrayList<>();
    private int safemode, noTicketing;
    private boolean appStart = true;

    private PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        reset();
    }

    public static PortalServer start(int port) throws IOException {
        PortalServer portal = new PortalServer(port);
        portal.server.start();
        return portal;
    }

    public static void main(String[] args) throws Exception {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("portal stand-in at " + portal.getBaseUrl() + " -Ddratatia.baseUrl=" + portal.getBaseUrl()
                + " -Ddratatia.appStatusUrl=" + portal.getBaseUrl() + "/appstatus_me.json");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Back to the start state: the two members with their tickets and reservations, no reviews. Sessions stay. */
    public synchronized void reset() {
        users.clear();
        User anna = new User("501", EMAIL, PASSWORD, null, "anna", "Anna", "Tester", 101);
        anna.aboMail = true;
        anna.reminderServiceMail = true;
        anna.vipId = 7001;
        User marko = new User("502", "marko@example.com", "film5678", FACEBOOK_ID, "marko", "Marko", "Tester", 103);
        for (User user : Arrays.asList(anna, marko)) {
            users.put(user.userId, user);
            // per cinema: a ticket for the first showing of tomorrow, a reservation for the last
            for (long center : new long[] {101, 102, 103}) {
                List<Showing> tomorrow = new ArrayList<>();
                for (Showing showing : showings()) {
                    if (showing.center == center && showing.time.toLocalDate().equals(LocalDate.now().plusDays(1))) {
                        tomorrow.add(showing);
                    }
                }
                tomorrow.sort((a, b) -> a.time.compareTo(b.time));
                user.tickets.add(tomorrow.get(0).id);
                user.reservations.put(900000 + tomorrow.get(tomorrow.size() - 1).id, tomorrow.get(tomorrow.size() - 1).id);
            }
        }
        reviews.clear();
        reportedSessionIds.clear();
        requests.clear();
        ticketingSessions.clear();
        safemode = 0;
        noTicketing = 0;
        appStart = true;
    }

    /** Members by user id. */
    public synchronized Map<String, User> getUsers() {
        return users;
    }

    /** movie id -> (user id -> stars) */
    public synchronized Map<Long, Map<String, Integer>> getReviews() {
        return reviews;
    }

    /** session id -> user id of the logged-in member, "" for none */
    public synchronized Map<String, String> getSessions() {
        return sessions;
    }

    public synchronized List<String> getReportedSessionIds() {
        return reportedSessionIds;
    }

    /** "METHOD address" of each request the portal got since the last reset. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** What safemodeStatus.php answers. */
    public synchronized void setSafeMode(int safemode, int noTicketing) {
        this.safemode = safemode;
        this.noTicketing = noTicketing;
    }

    /** What the app-status address answers. */
    public synchronized void setAppStart(boolean appStart) {
        this.appStart = appStart;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // form parameters in a POST body count as those of the query (the app sends the login credentials so)
        String form = "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        }
        for (String pair : ((rawQuery == null ? "" : rawQuery) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher cookieSid = Pattern.compile("(?:^|;\\s*)SID=([^;]+)").matcher(cookie == null ? "" : cookie);
        String type = "application/json; charset=utf-8";
        byte[] body;
        int status = 200;
        try {
            Object answer;
            synchronized (this) {
                // the SID parameter names the session, else the session cookie
                String sid = query.get("SID");
                if (!sessions.containsKey(sid) && cookieSid.find()) {
                    sid = cookieSid.group(1);
                }
                answer = answer(exchange, path, query, sessions.containsKey(sid) ? sid : null);
            }
            if (answer == null) {
                status = 404;
                answer = error("not found: " + path);
            }
            if (answer instanceof byte[]) {
                type = path.startsWith("/trailer/") ? "video/mp4" : "image/png";
                body = (byte[]) answer;
            } else {
                if (((String) answer).startsWith("<")) {
                    type = "text/html; charset=utf-8";
                }
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer for one request: a String (JSON or HTML), PNG bytes, or null for not found. */
    private Object answer(HttpExchange exchange, String path, Map<String, String> q, String sid) throws Exception {
        User user = sid == null ? null : users.get(sessions.get(sid));
        Matcher m;
        if (path.equals("/service/externalLogin.php")) {
            if (!SERVICE_USER.equals(q.get("username")) || !SERVICE_PASSWORD.equals(q.get("password"))) {
                return error("Unknown service user.");
            }
            String newSid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(newSid, "");
            exchange.getResponseHeaders().add("Set-Cookie", "SID=" + newSid + "; Path=/");
            return "{\"success\":true,\"SID\":\"SID=" + newSid + "\"}";
        } else if (path.equals("/service/safemodeStatus.php")) {
            return "{\"safemode\":" + safemode + ",\"no_ticketing\":" + noTicketing + "}";
        } else if (path.equals("/appstatus_me.json")) {
            return "{\"appStart\":" + appStart + "}";
        } else if (path.equals("/rest/user/reportSessionId")) {
            if (!sessions.containsKey(q.get("reportSession"))) {
                return error("Unknown session.");
            }
            reportedSessionIds.add(q.get("reportSession"));
            return "{\"success\":true}";
        } else if (path.startsWith("/be/prg/all_")) {
            return file("program.json");
        } else if ((m = Pattern.compile("/be/status/(\\d+)_([\\d-]+)\\.json").matcher(path)).matches()) {
            StringBuilder b = new StringBuilder();
            for (Showing showing : showings()) {
                if (showing.center == Long.parseLong(m.group(1)) && showing.time.toLocalDate().toString().equals(m.group(2))) {
                    b.append(b.length() == 0 ? "" : ",").append(q(showing.center + "_" + showing.id)).append(':')
                            .append(q(showing.id % 7 == 0 ? "red" : showing.id % 3 == 0 ? "orange" : "green"));
                }
            }
            return "{\"prgStatus\":{" + b + "}}";
        } else if (path.startsWith("/img/")) {
            return png(new BitMatrix(16, 9), 10);
        } else if (path.startsWith("/trailer/")) {
            return new byte[0];
        }
        // Each web-shop page, matched by address prefix, gives only a small HTML page with its
        // title and the member's email or "not logged in", where the portal serves the shop's own
        // pages.
        for (String[] page : PAGES) {
            if (path.startsWith(page[0])) {
                return "<html><head><title>" + page[1] + "</title></head><body>\n<p>Stand-in for the portal's web shop.</p>\n<h1>"
                        + page[1] + "</h1>\n<p>Member: " + (user == null ? "not logged in" : user.email) + "</p>\n</body></html>\n";
            }
        }
        if (path.equals("/service/logout.php")) {
            if (sid != null) {
                sessions.put(sid, "");
            }
            return "{\"success\":true}";
        }
        if (sid == null) {
            return path.startsWith("/rest/") || path.startsWith("/restV/") || path.startsWith("/service/") ? error("No valid session.") : null;
        }
        switch (path) {
            case "/rest/app/meta":
                return file("meta.json");
            case "/rest/app/movies":
                return file("movies.json");
            case "/rest/app/centers":
                return file("cinemas.json");
            case "/rest/app/top":
                return file("top.json");
            case "/rest/app/events":
                return file("events.json");
            case "/service/alert.php":
            case "/service/centerInfoText.php":
                boolean alert = path.endsWith("alert.php");
                for (Object center : (List<?>) ((Map<?, ?>) new Json(file("cinemas.json")).value()).get("centerList")) {
                    if (String.valueOf(((Number) ((Map<?, ?>) center).get("centerId")).longValue()).equals(q.get("centerId"))) {
                        return "{" + q(alert ? "alert" : "infoText") + ":" + q((String) ((Map<?, ?>) center).get(alert ? "alert" : "infoText")) + "}";
                    }
                }
                return "{" + q(alert ? "alert" : "infoText") + ":\"\"}";
            case "/service/login.php":
                for (User candidate : users.values()) {
                    boolean match = q.containsKey("facebookId")
                            ? q.get("facebookId").equals(candidate.facebookId) && md5(candidate.facebookId + "FACEBOOK_HASH_SALT").equals(q.get("facebookHash"))
                            : candidate.email.equalsIgnoreCase(q.get("email")) && q.get("password") != null
                                    && candidate.passwordMd5.equals("true".equals(q.get("hashed")) ? q.get("password") : md5(q.get("password")));
                    if (match) {
                        sessions.put(sid, candidate.userId);
                        return "{\"success\":true}";
                    }
                }
                return error(q.containsKey("facebookId") ? "This Facebook account is not linked to a member." : "Wrong email or password.");
            case "/service/ticketingSession.php":
                String ticketingSid = UUID.randomUUID().toString().replace("-", "");
                ticketingSessions.put(ticketingSid, sid);
                return "{\"success\":true,\"sessionId\":" + q(ticketingSid) + "}";
            case "/rest/review/getReviewsForMovie":
                Map<String, Integer> rated = reviews.getOrDefault(Long.parseLong(q.get("mainId")), new HashMap<>());
                StringBuilder ids = new StringBuilder();
                for (String userId : rated.keySet()) {
                    ids.append(ids.length() == 0 ? "" : ",").append(q(userId));
                }
                return "{\"success\":true,\"reviews\":{\"count\":" + rated.size() + ",\"UsersRated\":[" + ids + "]}}";
        }
        if (user == null) {
            return path.startsWith("/rest/") || path.startsWith("/restV/") ? error("Not logged in.") : null;
        }
        switch (path) {
            case "/rest/user/user":
                StringBuilder centers = new StringBuilder();
                for (long center : user.centers) {
                    centers.append(centers.length() == 0 ? "" : ",").append("{\"centerId\":").append(center).append('}');
                }
                return "{\"success\":true,\"userId\":" + q(user.userId) + ",\"nickname\":" + q(user.nickname) + ",\"email\":" + q(user.email)
                        + ",\"firstname\":" + q(user.firstname) + ",\"lastname\":" + q(user.lastname) + ",\"birthdate\":" + user.birthdate
                        + ",\"centers\":[" + centers + "],\"aboMail\":" + user.aboMail + ",\"reminderServiceMail\":" + user.reminderServiceMail
                        + ",\"reminderServiceSms\":" + user.reminderServiceSms + "}";
            case "/rest/user/getWatchList":
                StringBuilder movies = new StringBuilder(), events = new StringBuilder();
                for (long id : user.movieWatchlist) {
                    movies.append(movies.length() == 0 ? "" : ",").append("{\"userId\":").append(q(user.userId)).append(",\"mainId\":").append(id).append('}');
                }
                for (long id : user.eventWatchlist) {
                    events.append(events.length() == 0 ? "" : ",").append("{\"userId\":").append(q(user.userId)).append(",\"eventId\":").append(id).append('}');
                }
                return "{\"success\":true,\"movies\":[" + movies + "],\"events\":[" + events + "]}";
            case "/rest/user/addToWatchList":
            case "/rest/user/deleteFromWatchList":
                Set<Long> list = q.containsKey("mainId") ? user.movieWatchlist : user.eventWatchlist;
                long id = Long.parseLong(q.containsKey("mainId") ? q.get("mainId") : q.get("eventId"));
                boolean changed = path.endsWith("addToWatchList") ? list.add(id) : list.remove(id);
                return changed ? "{\"success\":true}" : error(path.endsWith("addToWatchList") ? "Already on the watchlist." : "Not on the watchlist.");
            case "/rest/user/updateUser":
                if (q.containsKey("facebookId")) {
                    user.facebookId = q.get("facebookId");
                }
                if (q.containsKey("centers")) {
                    user.centers = new ArrayList<>();
                    for (String center : q.get("centers").split(",")) {
                        user.centers.add(Long.parseLong(center));
                    }
                }
                user.reminderServiceMail = Boolean.parseBoolean(q.getOrDefault("reminderServiceMail", "" + user.reminderServiceMail));
                user.reminderServiceSms = Boolean.parseBoolean(q.getOrDefault("reminderServiceSms", "" + user.reminderServiceSms));
                user.aboMail = Boolean.parseBoolean(q.getOrDefault("aboMail", "" + user.aboMail));
                return "{\"success\":true}";
            case "/rest/review/addReview":
                reviews.computeIfAbsent(Long.parseLong(q.get("mainId")), k -> new LinkedHashMap<>()).put(user.userId, Integer.parseInt(q.get("stars")));
                return "{\"success\":true}";
            case "/rest/user/ticketAndReservation":
                Map<Long, Showing> byId = new HashMap<>();
                for (Showing showing : showings()) {
                    if (showing.center == Long.parseLong(q.get("centerId"))) {
                        byId.put(showing.id, showing);
                    }
                }
                StringBuilder tickets = new StringBuilder(), reservations = new StringBuilder();
                for (long programId : user.tickets) {
                    if (byId.containsKey(programId)) {
                        tickets.append(tickets.length() == 0 ? "" : ",").append(booking(byId.get(programId), "\"onlineTicketId\":" + q("TK" + user.userId + "-" + programId)));
                    }
                }
                for (Map.Entry<Long, Long> reservation : user.reservations.entrySet()) {
                    if (byId.containsKey(reservation.getValue())) {
                        reservations.append(reservations.length() == 0 ? "" : ",").append(booking(byId.get(reservation.getValue()),
                                "\"reservationId\":" + reservation.getKey() + ",\"vipId\":" + user.vipId + ",\"onlineTicketId\":" + q("RS" + reservation.getKey())));
                    }
                }
                return "{\"success\":true,\"tickets\":[" + tickets + "],\"reservations\":[" + reservations + "]}";
            case "/rest/cinema/deleteReservation":
                return deleteReservation(user, Long.parseLong(q.get("centerId")), Long.parseLong(q.get("resNumber")), false);
            case "/rest/cinema/qrCode":
                BitMatrix matrix = new QRCodeWriter().encode(q.get("id"), BarcodeFormat.QR_CODE, 0, 0);
                byte[] png = png(matrix, q.containsKey("scale") ? Integer.parseInt(q.get("scale")) : 4);
                return "{\"success\":true,\"imageBase64\":" + q(Base64.getEncoder().encodeToString(png)) + "}";
        }
        if ((m = Pattern.compile("/restV/cinemas/(\\d+)/booking/(\\d+)/cancel").matcher(path)).matches()) {
            if (!"POST".equals(exchange.getRequestMethod()) || !sid.equals(ticketingSessions.get(q.get("sessionid")))) {
                return error("No valid ticketing session.");
            }
            return deleteReservation(user, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), true);
        }
        return null;
    }

    /** A Vista cinema's reservations are cancelled through Vista, the other cinemas' through the portal. */
    private String deleteReservation(User user, long center, long reservationId, boolean vista) throws IOException {
        for (Object cinema : (List<?>) ((Map<?, ?>) new Json(file("cinemas.json")).value()).get("centerList")) {
            if (((Number) ((Map<?, ?>) cinema).get("centerId")).longValue() == center && !Boolean.valueOf(vista).equals(((Map<?, ?>) cinema).get("isVista"))) {
                return error(vista ? "Not a Vista cinema." : "This cinema's reservations are cancelled through Vista.");
            }
        }
        Long programId = user.reservations.get(reservationId);
        for (Showing showing : showings()) {
            if (programId != null && showing.id == programId && showing.center == center) {
                user.reservations.remove(reservationId);
                return "{\"success\":true}";
            }
        }
        return error("Unknown reservation.");
    }

    /** The fields that the ticket and reservation parsers share, for two seats of a showing. */
    private String booking(Showing showing, String idFields) throws IOException {
        String title = "";
        for (Object movie : (List<?>) ((Map<?, ?>) new Json(file("movies.json")).value()).get("movieList")) {
            if (((Number) ((Map<?, ?>) movie).get("mainId")).longValue() == showing.movie) {
                title = (String) ((Map<?, ?>) movie).get("title");
            }
        }
        return "{" + idFields + ",\"rows\":\"5\",\"seats\":\"7,8\",\"seatCount\":2,\"price\":\"13.00\",\"plan\":" + q(showing.plan)
                + ",\"prgId\":" + showing.id + ",\"filmId\":" + showing.movie + ",\"movieName\":" + q(title)
                + ",\"startTime\":" + showing.time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                + ",\"technology\":" + q(showing.technology == 2 ? "3D" : "2D")
                + ",\"reductions\":[{\"reductionName\":\"Adult\",\"price\":\"6.50\"},{\"reductionName\":\"Adult\",\"price\":\"6.50\"}]}";
    }

    /** The showings of the program file, dates moved to the current days. */
    private List<Showing> showings() {
        List<Showing> result = new ArrayList<>();
        try {
            Map<?, ?> program = (Map<?, ?>) new Json(file("program.json")).value();
            for (Map.Entry<?, ?> center : program.entrySet()) {
                for (Map.Entry<?, ?> movie : ((Map<?, ?>) center.getValue()).entrySet()) {
                    for (Map.Entry<?, ?> date : ((Map<?, ?>) movie.getValue()).entrySet()) {
                        for (Object entry : (List<?>) date.getValue()) {
                            Map<?, ?> e = (Map<?, ?>) entry;
                            Showing showing = new Showing();
                            showing.id = ((Number) e.get("prgId")).longValue();
                            showing.center = Long.parseLong((String) center.getKey());
                            showing.movie = Long.parseLong((String) movie.getKey());
                            showing.technology = ((Number) e.get("technologyId")).longValue();
                            showing.time = LocalDateTime.parse(((String) date.getKey()).trim() + "T" + e.get("time"));
                            showing.plan = (String) e.get("plan");
                            result.add(showing);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** A data file with its dates (yyyy-MM-dd and epoch milliseconds) moved by the days from BASE_DAY to today. */
    private String file(String name) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataDir, name)), StandardCharsets.UTF_8);
        long days = ChronoUnit.DAYS.between(BASE_DAY, LocalDate.now());
        Matcher m = DATES.matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String date = m.group();
            m.appendReplacement(b, date.contains("-") ? LocalDate.parse(date).plusDays(days).toString()
                    : "" + Instant.ofEpochMilli(Long.parseLong(date)).atZone(ZoneId.systemDefault()).plusDays(days).toInstant().toEpochMilli());
        }
        return m.appendTail(b).toString();
    }

    private static byte[] png(BitMatrix matrix, int scale) throws IOException {
        BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The error form ErrorParser reads. */
    private static String error(String message) {
        return "{\"success\":false,\"error\":" + q(message) + "}";
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the data files: objects become LinkedHashMaps, arrays Lists, numbers Doubles. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            String key = (String) value();
                            space();
                            i++; // ':'
                            object.put(key, value());
                        } else {
                            array.add(value());
                        }
                        space();
                    } while (s.charAt(i++) == ',');
                }
                return c == '{' ? object : array;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                        } else if (c == 'n') {
                            c = '\n';
                        }
                    }
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String token = s.substring(start, i);
            return token.equals("null") ? null : token.equals("true") || token.equals("false") ? (Object) Boolean.valueOf(token) : Double.valueOf(token);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
