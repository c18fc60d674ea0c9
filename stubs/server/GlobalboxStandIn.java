/*
 * A small stand-in for the parcel-forwarding server that the app calls. It serves the requests of
 * the app's server API (the form API /gbox/lib/ajaxQuery.class.php, the JSON endpoints /gbox/app/*,
 * the version page /check_version.php) from seed.txt beside it, computing every reply from that data
 * and the request. What it is sent is kept in memory for the rest of its run; each stored record is
 * logged to stdout. It listens on 127.0.0.1 only, over HTTPS with the self-signed certificate of
 * standin.p12 beside it (made for this stand-in alone), which a client must trust. JDK 17, no
 * libraries.
 *
 * Program, from the repo root: java stubs/server/GlobalboxStandIn.java [port]   (default 8080)
 * In-process (JUnit):        GlobalboxStandIn s = GlobalboxStandIn.start(port); ... s.reset(); s.stop();
 * Seed file: system property standin.seed, default stubs/server/seed.txt (relative to the working dir).
 * Key store: system property standin.keystore, default stubs/server/standin.p12, password standin-only.
 */

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GlobalboxStandIn {

    static final List<String> KINDS = List.of("save_encuesta", "upload_token", "save_token_app",
            "autorizaciones", "delivery", "updGbForPartner");
    static final List<String> PAQUETE_COLUMNS = List.of(("contenido peso costo tracking estado fecha_recepcion"
            + " fecha_estimado fecha_arribo fecha_entregado track_gbox exce_peso precio_volumetrico costo_total")
            .split(" "));
    /** Form parameter of updGbForPartner = cliente column. */
    static final String[] UPDATE_FIELDS = ("sucu=emp_id nroDoc=nro_documento nombre=nombre correo=email"
            + " direccion=direccion telefono=telefono celular=celular ciudad=ciudad barrio=barrio ruc=ruc"
            + " genero=genero fechaNac=fecha_nacimiento tipoDoc=tipo_documento").split(" ");
    static final String JSON_STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    static final Pattern JSON_PAIR = Pattern.compile(JSON_STRING + "\\s*:\\s*(" + JSON_STRING + "|[^,}\\s]+)");

    /** The newest version name of the app, loaded from the seed; tests may change it. */
    public volatile String version;

    private final Path seed = Paths.get(System.getProperty("standin.seed", "stubs/server/seed.txt"));
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final HttpsServer server;
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> stored = new LinkedHashMap<>();

    private GlobalboxStandIn(int port) throws IOException {
        reset();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        GlobalboxStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in listening on https://127.0.0.1:" + s.port() + "/ (seed " + s.seed + ")");
    }

    /** Binds 127.0.0.1:port (0 picks a free port), loads the seed and starts serving. */
    public static GlobalboxStandIn start(int port) throws IOException {
        GlobalboxStandIn s = new GlobalboxStandIn(port);
        s.server.start();
        return s;
    }

    /** A TLS context that presents the key store's certificate. */
    public static SSLContext tls() throws IOException {
        char[] password = "standin-only".toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", "stubs/server/standin.p12")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Reloads the seed and forgets every stored record. */
    public synchronized void reset() {
        List<String> lines;
        try {
            lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seed.toAbsolutePath(), e);
        }
        tables.clear();
        String section = "";
        String[] header = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            } else if (line.trim().matches("\\[.+]")) {
                section = line.trim().substring(1, line.trim().length() - 1);
                header = null;
                tables.put(section, new ArrayList<>());
            } else if (section.equals("version")) {
                version = line.trim();
            } else if (header == null) {
                header = line.split("\t", -1);
            } else {
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) {
                    row.put(header[i].trim(), i < cells.length ? cells[i] : "");
                }
                tables.get(section).add(row);
            }
        }
        stored.clear();
        KINDS.forEach(kind -> stored.put(kind, new ArrayList<>()));
    }

    /** Copies of the stored records of a kind (see KINDS), oldest first. */
    public synchronized List<Map<String, String>> stored(String kind) {
        return stored.getOrDefault(kind, List.of()).stream()
                .map(r -> (Map<String, String>) new LinkedHashMap<>(r)).collect(Collectors.toList());
    }

    /** A copy of the current record of the client with this gb (password included), or null. */
    public synchronized Map<String, String> cliente(String gb) {
        Map<String, String> c = find("clientes", "gb", gb);
        return c == null ? null : new LinkedHashMap<>(c);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher cs = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(type);
            Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
            String body = new String(ex.getRequestBody().readAllBytes(), charset);
            Map<String, List<String>> params = parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            if (!body.trim().startsWith("{")) {
                params.putAll(parseForm(body, charset));
            }
            Path image = seed.toAbsolutePath().getParent().resolve("img").resolve(path.replaceAll(".*/", ""));
            if (path.matches("/gbox/app/img/[\\w.-]+") && Files.isRegularFile(image)) {
                String mime = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                reply(ex, 200, Files.readAllBytes(image), mime);
            } else if (path.equals("/check_version.php")) {
                reply(ex, 200, "<html><body>" + version + "</body></html>");
            } else if (path.equals("/gbox/lib/ajaxQuery.class.php") || path.matches("/gbox/app/\\w+")) {
                String answer;
                synchronized (this) {
                    answer = path.startsWith("/gbox/lib/") ? ajax(params) : app(path.substring(10), params, body);
                }
                reply(ex, 200, answer);
            } else {
                reply(ex, 404, "No existe " + path);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            reply(ex, 400, "Consulta no válida: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "Error: " + e);
        } finally {
            ex.close();
        }
    }

    private String ajax(Map<String, List<String>> p) {
        if (p.containsKey("getPaqGbox")) {
            return paquetes(one(p, "getPaqGbox"));
        } else if (p.containsKey("loginGbox")) {
            return login(one(p, "loginGbox"), one(p, "password"));
        } else if (p.containsKey("getListGboxSucu")) {
            return json(table("sucursales"));
        } else if (p.containsKey("getFpGbox")) {
            return json(table("formas").stream().map(f -> {
                Map<String, Object> m = pick(f, List.of("id", "v_valor"));
                m.put("id", Integer.parseInt(f.get("id").trim()));
                return m;
            }).collect(Collectors.toList()));
        } else if (p.containsKey("updGbForPartner")) {
            return updateCliente(p);
        } else if ("autorizaciones".equals(one(p, "scheduleOrdersPartner"))) {
            return autorizacion(p);
        } else if ("delivery".equals(one(p, "scheduleOrdersPartner"))) {
            return delivery(p);
        }
        throw new IllegalArgumentException("ninguna consulta conocida en " + p.keySet());
    }

    private String app(String name, Map<String, List<String>> p, String body) {
        switch (name) {
            case "get_sucursales_app":
                return json(table("sucursales"));
            case "banner_app":
                return json(table("banner").isEmpty() ? Map.of() : table("banner").get(0));
            case "cupones_app":
                return json(table("cupones").stream().filter(c -> c.get("gb").equals(one(p, "gb")))
                        .map(c -> pick(c, List.of("codigo", "descripcion")))
                        .collect(Collectors.toList()));
            case "save_encuesta":
            case "upload_token":
            case "save_token_app":
                store(name, body.trim().startsWith("{") ? parseJson(body) : joined(p));
                return "guardado";
            default:
                throw new IllegalArgumentException("servicio desconocido " + name);
        }
    }

    private String paquetes(String gb) {
        if (find("clientes", "gb", gb) == null) {
            return "false";
        }
        return json(table("paquetes").stream().filter(row -> row.get("gb").equals(gb.trim()))
                .map(row -> pick(row, PAQUETE_COLUMNS)).collect(Collectors.toList()));
    }

    private String login(String user, String password) {
        for (Map<String, String> c : table("clientes")) {
            boolean match = user != null
                    && (c.get("gb").equals(user.trim()) || c.get("email").equalsIgnoreCase(user.trim()));
            if (match && c.get("password").equals(password)) {
                Map<String, String> m = new LinkedHashMap<>(c);
                m.remove("password");
                return json(m);
            }
        }
        return "false";
    }

    private String updateCliente(Map<String, List<String>> p) {
        String gb = one(p, "updGbForPartner");
        String sucu = one(p, "sucu");
        Map<String, String> c = find("clientes", "gb", gb);
        if (c == null) {
            return "Cliente GB" + gb + " no encontrado";
        } else if (p.containsKey("sucu") && find("sucursales", "emp_id", sucu) == null) {
            return "Sucursal " + sucu + " no existe";
        }
        for (String field : UPDATE_FIELDS) {
            String[] f = field.split("=");
            if (p.containsKey(f[0])) {
                c.put(f[1], one(p, f[0]));
            }
        }
        store("updGbForPartner", joined(p));
        return "Se ha modificado el cliente GB" + gb;
    }

    private String autorizacion(Map<String, List<String>> p) {
        if (find("clientes", "id", one(p, "casilla")) == null) {
            return "Error: la casilla " + one(p, "casilla") + " no existe";
        }
        store("autorizaciones", joined(p));
        return "Autorización " + one(p, "tipoAut") + " registrada para " + one(p, "nombre");
    }

    private String delivery(Map<String, List<String>> p) {
        Map<String, String> c = find("clientes", "id", one(p, "casilla"));
        List<String> trackings = p.getOrDefault("listTrk[]", List.of());
        if (c == null) {
            return "Error: la casilla " + one(p, "casilla") + " no existe";
        } else if (trackings.isEmpty()) {
            return "No se pudo registrar el pedido: no se eligió ningún paquete";
        }
        String notReady = trackings.stream().filter(trk -> table("paquetes").stream().noneMatch(row ->
                row.get("gb").equals(c.get("gb")) && row.get("tracking").equals(trk)
                && row.get("estado").matches("sucursal|facturado"))).findFirst().orElse(null);
        if (notReady != null) {
            return "No se pudo registrar el pedido: el paquete " + notReady + " no está en la sucursal";
        }
        store("delivery", joined(p));
        return "Pedido de delivery registrado correctamente (" + trackings.size() + " paquetes)";
    }

    private List<Map<String, String>> table(String name) {
        return tables.getOrDefault(name, List.of());
    }

    private Map<String, String> find(String table, String column, String value) {
        return table(table).stream().filter(row -> value != null && value.trim().equals(row.get(column)))
                .findFirst().orElse(null);
    }

    /** The given columns of a seed row, in that order. */
    private static Map<String, Object> pick(Map<String, String> row, List<String> columns) {
        Map<String, Object> m = new LinkedHashMap<>();
        columns.forEach(col -> m.put(col, row.getOrDefault(col, "")));
        return m;
    }

    private synchronized void store(String kind, Map<String, String> record) {
        stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(record);
        System.out.println("[stand-in] stored " + kind + " #" + stored.get(kind).size() + ": " + json(record));
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        String type = text.startsWith("<html>") ? "text/html"
                : text.matches("(?s)[\\[{].*") ? "application/json" : "text/plain";
        reply(ex, status, text.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    private static void reply(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Parses a form-encoded string; a repeated key keeps all its values in order. */
    static Map<String, List<String>> parseForm(String s, Charset charset) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
                out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return out;
    }

    private static String one(Map<String, List<String>> p, String key) {
        return p.containsKey(key) ? p.get(key).get(0) : null;
    }

    /** One entry per key; a repeated key's values are joined by commas. */
    private static Map<String, String> joined(Map<String, List<String>> p) {
        Map<String, String> out = new LinkedHashMap<>();
        p.forEach((k, v) -> out.put(k, String.join(",", v)));
        return out;
    }

    /** Reads a flat JSON object whose values are strings, numbers, booleans or null. */
    static Map<String, String> parseJson(String s) {
        if (!s.trim().startsWith("{") || !s.trim().endsWith("}")) {
            throw new IllegalArgumentException("JSON no válido: " + s);
        }
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = JSON_PAIR.matcher(s);
        while (m.find()) {
            out.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
        }
        return out;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '\\') {
                int k = "ntrbf".indexOf(s.charAt(++i));
                b.append(k >= 0 ? "\n\t\r\b\f".charAt(k) : s.charAt(i));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        } else if (o instanceof Map<?, ?> m) {
            return m.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        } else if (o instanceof List<?> l) {
            return l.stream().map(GlobalboxStandIn::json).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            int k = "\"\\\n\r\t".indexOf(c);
            if (k >= 0) {
                b.append('\\').append("\"\\nrt".charAt(k));
            } else {
                b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }
}
