// Stand-in for the company's MobiClock API server (and an SNTP time server), used because the
// real server is not available here. All state is kept in memory; employees are loaded from
// a JSON file at start. Settings come from system properties (see the constants below).
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiStubServer {

    public static final String PROP_PORT = "stub.port";
    public static final String PROP_SNTP_PORT = "stub.sntpPort";
    public static final String PROP_FORCE_UPDATE_VERSION = "stub.forceUpdateVersion";
    public static final String PROP_EMPLOYEES = "stub.employees";
    public static final String PROP_LOG_FILE = "stub.logFile";

    private static final int MAX_INVALID_LOGINS = 5;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** One employee as the app's Gson model reads it. */
    public static class Employee {
        int id;
        String employeeId;
        String pin;
        String fullname;
        String enabled;
        String expire;
        @SerializedName("max_login")
        String maxLogin;
        @SerializedName("api_token")
        String apiToken;
        @SerializedName("user_id")
        String userId;
        @SerializedName("created_at")
        String createdAt;
        @SerializedName("updated_at")
        String updatedAt;
        @SerializedName("invalid_log_count")
        int invalidLogCount;
        // Device that logged in last; transient so it is never sent in answers.
        transient String lastDeviceId;
    }

    private final Gson gson = new Gson();
    private final Map<String, Employee> employees = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> punches = new HashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private final int port = Integer.getInteger(PROP_PORT, 8089);
    private final int sntpPort = Integer.getInteger(PROP_SNTP_PORT, 1123);
    private final String forceUpdateVersion = System.getProperty(PROP_FORCE_UPDATE_VERSION, "1118");
    private final String employeesFile = System.getProperty(PROP_EMPLOYEES, "stubs/employees.json");
    private final String logFile = System.getProperty(PROP_LOG_FILE, "target/stub-api-logs.txt");

    private HttpServer httpServer;
    private ExecutorService executor;
    private DatagramSocket sntpSocket;

    private ApiStubServer() {
    }

    public static ApiStubServer start() throws IOException {
        ApiStubServer server = new ApiStubServer();
        server.loadEmployees();
        server.startHttp();
        server.startSntp();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ApiStubServer server = start();
        System.out.println("ApiStubServer: http://127.0.0.1:" + server.port + "/, SNTP udp 127.0.0.1:"
                + server.sntpPort);
        server.stopped.await();
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        if (sntpSocket != null) {
            sntpSocket.close();
        }
        stopped.countDown();
    }

    private void loadEmployees() throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(employeesFile)), StandardCharsets.UTF_8);
        List<Employee> list = gson.fromJson(json, new TypeToken<List<Employee>>() { }.getType());
        for (Employee employee : list) {
            employees.put(employee.employeeId, employee);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void startHttp() throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        httpServer = HttpServer.create(address, 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "api-stub-http");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + path);
        try {
            String body = readBody(exchange.getRequestBody());
            JsonObject answer = route(method, path, body);
            if (answer == null) {
                send(exchange, 404, error("Not found"));
            } else {
                send(exchange, 200, answer);
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException e) {
            send(exchange, 400, error("Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, error("Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private JsonObject route(String method, String path, String body) throws IOException {
        if ("GET".equals(method)) {
            if ("/api/data".equals(path)) {
                return data();
            }
            return null;
        }
        if (!"POST".equals(method)) {
            return null;
        }
        switch (path) {
            case "/api/login":
                return login(parseJson(body));
            case "/api/employee":
                return refreshEmployee(parseForm(body));
            case "/api/employee/status":
                return employeeStatus(parseForm(body));
            case "/api/log":
                return log(body);
            case "/api/clock-in-out":
                return clockInOut(parseJson(body));
            default:
                return null;
        }
    }

    private JsonObject data() {
        JsonObject data = new JsonObject();
        data.addProperty("force_update_version", forceUpdateVersion);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.add("data", data);
        return answer;
    }

    private synchronized JsonObject login(JsonObject body) {
        Employee employee = employees.get(string(body, "employeeId"));
        if (employee == null) {
            return error("Employee number not found");
        }
        if ("no".equals(employee.enabled)) {
            return error("Employee Is Disabled");
        }
        if (employee.invalidLogCount >= MAX_INVALID_LOGINS) {
            return error("Employee has exceeded 5 invalid login attemps");
        }
        if (employee.pin == null || !employee.pin.equals(string(body, "pin"))) {
            employee.invalidLogCount++;
            return error("Invalid PIN");
        }
        employee.invalidLogCount = 0;
        employee.lastDeviceId = string(body, "device_id");
        return result("success", "Login successful", employee);
    }

    private synchronized JsonObject refreshEmployee(Map<String, String> form) {
        Employee employee = employees.get(form.get("employeeId"));
        if (employee == null) {
            return error("Employee not found");
        }
        String deviceId = form.get("device_id");
        if (employee.lastDeviceId != null && !employee.lastDeviceId.equals(deviceId)) {
            return result("employee is logged in to another device",
                    "Employee is logged in to another device", employee);
        }
        return result("success", "Employee found", employee);
    }

    private synchronized JsonObject employeeStatus(Map<String, String> form) {
        Employee employee = employees.get(form.get("employeeId"));
        if (employee == null) {
            return error("Employee not found");
        }
        employee.invalidLogCount = Integer.parseInt(form.get("invalid_log_count").trim());
        return result("success", "Employee status updated", employee);
    }

    private synchronized JsonObject log(String body) throws IOException {
        JsonElement element = gson.fromJson(body, JsonElement.class);
        String line = element == null ? "" : gson.toJson(element);
        Path file = Paths.get(logFile);
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(file, (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        return answer;
    }

    private synchronized JsonObject clockInOut(JsonObject body) {
        String employeeId = string(body, "employeeId");
        Employee employee = employees.get(employeeId);
        boolean rejectAll = employee == null || "no".equals(employee.enabled);
        Date maxLogin = employee == null ? null : parseDate(employee.maxLogin);

        JsonArray rejected = new JsonArray();
        JsonElement list = body.get("clock_in_out");
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                JsonObject punch = item.getAsJsonObject();
                long performedAt = punch.get("performed_at").getAsLong();
                if (rejectAll || (maxLogin != null && performedAt * 1000L > maxLogin.getTime())) {
                    rejected.add(performedAt);
                } else {
                    punches.computeIfAbsent(employeeId, key -> new ArrayList<>()).add(punch.deepCopy());
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.add("rejected", rejected);
        return answer;
    }

    private JsonObject result(String status, String message, Employee employee) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        if (employee != null) {
            answer.add("data", gson.toJsonTree(employee));
        }
        return answer;
    }

    private JsonObject error(String message) {
        return result("error", message, null);
    }

    private void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private JsonObject parseJson(String body) {
        JsonElement element = gson.fromJson(body, JsonElement.class);
        return element == null ? new JsonObject() : element.getAsJsonObject();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- SNTP

    private void startSntp() throws IOException {
        sntpSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), sntpPort));
        Thread thread = new Thread(this::serveSntp, "api-stub-sntp");
        thread.setDaemon(true);
        thread.start();
    }

    private void serveSntp() {
        while (!sntpSocket.isClosed()) {
            try {
                NtpV3Impl request = new NtpV3Impl();
                DatagramPacket requestPacket = request.getDatagramPacket();
                sntpSocket.receive(requestPacket);
                if (request.getMode() != NtpV3Packet.MODE_CLIENT) {
                    continue;
                }
                TimeStamp now = TimeStamp.getCurrentTime();
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setStratum(1);
                reply.setVersion(NtpV3Packet.VERSION_3);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                reply.setReferenceTime(now);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket replyPacket = reply.getDatagramPacket();
                replyPacket.setAddress(requestPacket.getAddress());
                replyPacket.setPort(requestPacket.getPort());
                sntpSocket.send(replyPacket);
            } catch (IOException e) {
                if (!sntpSocket.isClosed()) {
                    System.out.println("SNTP error: " + e);
                }
            }
        }
    }
}
