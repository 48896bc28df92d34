// Stand-in for the app's two HTTP backends and the connectivity-check host; it is not the real service.
// It answers from its own data file stubs/backend/data.tsv (users, vehicles, positions, events) and keeps
// what the app sends to the sync endpoints in memory. The app reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=80 (requests arrive in absolute form and are routed by the
// file name at the end of the path, whatever the host) and -Djdk.net.hosts.file=stubs/hosts (the
// connectivity check's plain socket to port 80 is just accepted).
// Start from the project root: java stubs/backend/BackendStandIn.java [port]   (127.0.0.1, port 80 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class BackendStandIn {
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] VEHICLE_TAGS = {"codveic", "placa", "rotulo", "tipoveic", "ignicao", "latitude", "longitude",
            "velocidade", "odometro", "horimetro", "tensao", "s1", "s2", "rpm", "endereco", "data"};
    static final String[] EVENT_TAGS = {"idevento", "iddisp", "placa", "acionamento", "velocidade", "tensao",
            "complemento", "statusevento", "descacionamento", "endereco", "data"};

    static final Map<String, List<Map<String, String>>> data = new HashMap<>();
    static final Map<String, List<Map<String, String>>> received = new HashMap<>();
    static final Map<String, Deque<Long>> commandTimes = new HashMap<>();
    static final Map<String, String> devices = new HashMap<>();

    record Reply(String type, String body, String note) {}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        load(Path.of("stubs", "backend", "data.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", BackendStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BackendStandIn listening on 127.0.0.1:" + port);
    }

    /** Reads the sectioned TSV file: "[name]", a header line, then tab-separated rows. */
    static void load(Path file) throws Exception {
        List<Map<String, String>> rows = null;
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                rows = new ArrayList<>();
                data.put(line.substring(1, line.indexOf(']')), rows);
                header = null;
            } else if (header == null) {
                header = line.split("\t", -1);
            } else {
                String[] v = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < v.length ? v[i] : "");
                rows.add(row);
            }
        }
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        String rawQuery = ex.getRequestURI().getRawQuery();
        int code = 200;
        Reply reply;
        try {
            reply = answer(name, query(rawQuery));
            if (reply == null) {
                code = 404;
                reply = new Reply("text/plain", "nao encontrado", "unknown endpoint");
            }
        } catch (Exception e) {
            code = 500;
            reply = new Reply("text/plain", "erro", e.toString());
        }
        System.out.println(LocalTime.now().withNano(0) + " " + ex.getRequestMethod() + " " + name
                + (rawQuery == null ? "" : "?" + (rawQuery.length() > 100 ? rawQuery.substring(0, 100) + "..." : rawQuery))
                + " -> " + code + " " + reply.note());
        try (ex) {
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=UTF-8");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            System.out.println("  reply not sent: " + e);
        }
    }

    static synchronized Reply answer(String name, Map<String, String> q) {
        switch (name) {
            case "usuarios.php": {
                Map<String, String> u = null;
                for (Map<String, String> r : data.get("usuarios"))
                    if (r.get("usuario").equals(q.get("usuario")) && r.get("senha").equals(q.get("senha"))) u = r;
                String blocked = u != null && "1".equals(u.get("bloqueado")) ? "1" : "0";
                return new Reply("application/json", "{\"bloqueado\":\"" + blocked + "\"}",
                        (u == null ? "unknown user or wrong password" : u.get("usuario")) + ", bloqueado " + blocked);
            }
            case "veiculos.php": {
                Map<String, String> u = auth(q, false);
                if (u == null) return refused("<erro>Acesso negado</erro>");
                StringBuilder sb = new StringBuilder(XML + "<veiculos>");
                List<Map<String, String>> vs = vehiclesOf(u);
                for (Map<String, String> v : vs) {
                    Map<String, String> f = new LinkedHashMap<>(v);
                    f.put("data", date(v));
                    sb.append("<veiculo>").append(tags(f, VEHICLE_TAGS)).append("</veiculo>");
                }
                return new Reply("text/xml", sb.append("</veiculos>").toString(), u.get("usuario") + ": " + vs.size() + " veiculos");
            }
            case "comandos.php": {
                Map<String, String> u = auth(q, false);
                Map<String, String> v = u == null ? null : vehicle(u, q.get("ic"));
                if (v == null) return refused("<comandos><status>0</status></comandos>");
                Deque<Long> times = commandTimes.computeIfAbsent(u.get("usuario"), k -> new ArrayDeque<>());
                long now = System.currentTimeMillis();
                while (!times.isEmpty() && times.peekFirst() < now - 60_000) times.pollFirst();
                if (times.size() >= Integer.parseInt(u.get("limite")))
                    return new Reply("text/xml", XML + "<comandos><erro>Limite de acesso atingido. Tente novamente em 1 minuto.</erro></comandos>",
                            u.get("usuario") + ": limit " + u.get("limite") + "/min reached");
                times.addLast(now);
                received.computeIfAbsent(name, k -> new ArrayList<>()).add(q);
                Map<String, String> f = new LinkedHashMap<>(v);
                f.put("cmd", q.getOrDefault("cmd", ""));
                f.put("status", "1");
                return new Reply("text/xml", XML + "<comandos><comando>" + tags(f, "codveic", "placa", "cmd", "status") + "</comando></comandos>",
                        u.get("usuario") + ": " + f.get("cmd") + " to " + v.get("placa") + " accepted (" + times.size() + " in the last minute)");
            }
            case "eventos.php": {
                Map<String, String> u = auth(q, false);
                if (u == null) return refused("<erro>Acesso negado</erro>");
                StringBuilder sb = new StringBuilder(XML + "<eventos>");
                int n = 0;
                for (Map<String, String> v : vehiclesOf(u))
                    for (Map<String, String> e : of("eventos", v.get("placa"))) {
                        Map<String, String> f = new LinkedHashMap<>(e);
                        f.put("iddisp", v.get("id_disp"));
                        f.put("data", date(e));
                        sb.append("<evento>").append(tags(f, EVENT_TAGS)).append("</evento>");
                        n++;
                    }
                return new Reply("text/xml", sb.append("</eventos>").toString(), u.get("usuario") + ": " + n + " eventos");
            }
            case "posicoes_geral.php": {
                Map<String, String> u = auth(q, false);
                Map<String, String> v = u == null ? null : vehicle(u, q.get("ic"));
                if (v == null) return refused("<erro>Acesso negado</erro>");
                List<Map<String, String>> ps = positions(v, null);
                ps = ps.subList(Math.max(0, ps.size() - 50), ps.size());
                if ("json".equals(v.get("formato")))
                    return new Reply("application/json", json(ps), u.get("usuario") + ": " + ps.size() + " latest positions of " + v.get("placa") + " (JSON)");
                StringBuilder sb = new StringBuilder(XML + "<posicoes>");
                for (Map<String, String> p : ps) sb.append("<posicao>").append(tags(p, p.keySet().toArray(new String[0]))).append("</posicao>");
                return new Reply("text/xml", sb.append("</posicoes>").toString(), u.get("usuario") + ": " + ps.size() + " latest positions of " + v.get("placa"));
            }
            case "relatorio_posicoes.php": {
                Map<String, String> u = auth(q, true);
                Map<String, String> v = u == null ? null : vehicle(u, q.get("ic"));
                if (v == null) return new Reply("application/json", "{\"erro\":\"Acesso negado\"}", "refused");
                LocalDate day;
                try {
                    String[] d = q.getOrDefault("dt", "").split("-");
                    day = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
                } catch (Exception e) {
                    return new Reply("application/json", "{\"posicoes\":{}}", "bad dt " + q.get("dt"));
                }
                List<Map<String, String>> ps = positions(v, day);
                // The day's report lists its positions newest first; the app orders them itself.
                Collections.reverse(ps);
                return new Reply("application/json", json(ps), u.get("usuario") + ": " + ps.size() + " positions of " + v.get("placa") + " on " + day);
            }
            case "historicoComandos.php":
            case "eventosUsuario.php":
            case "coordenadas.php":
            case "notificacoes.php": {
                received.computeIfAbsent(name, k -> new ArrayList<>()).add(q);
                boolean ok = q.get("uuid") != null && !q.get("uuid").isEmpty();
                return new Reply("application/json", "{\"sucesso\":\"" + (ok ? "sim" : "nao") + "\"}",
                        "stored row " + received.get(name).size() + (ok ? "" : " (no uuid)"));
            }
            case "aparelhos.php": {
                received.computeIfAbsent(name, k -> new ArrayList<>()).add(q);
                Map<String, String> u = null;
                for (Map<String, String> r : data.get("usuarios"))
                    if (r.get("usuario").equals(q.get("apelido"))) u = r;
                if (u == null) return new Reply("application/json", "{\"sucesso\":\"nao\"}", "unknown user " + q.get("apelido"));
                String id = devices.computeIfAbsent(q.getOrDefault("uuid", ""), k -> String.valueOf(devices.size() + 1));
                return new Reply("application/json", "{\"sucesso\":\"sim\",\"idAparelho\":\"" + id + "\",\"idUsuario\":\"" + u.get("id") + "\"}",
                        u.get("usuario") + ": device " + id + ", token " + q.get("idFcm"));
            }
            default:
                return null;
        }
    }

    /** The not-blocked user whose name (md5 or plain) and md5 password and key match the request. */
    static Map<String, String> auth(Map<String, String> q, boolean plainUser) {
        for (Map<String, String> u : data.get("usuarios")) {
            boolean user = plainUser ? u.get("usuario").equals(q.get("s")) : md5(u.get("usuario")).equalsIgnoreCase(q.get("s"));
            if (user && md5(u.get("senha")).equalsIgnoreCase(q.get("d")) && u.get("key").equals(q.get("y")) && !"1".equals(u.get("bloqueado")))
                return u;
        }
        return null;
    }

    static Reply refused(String xml) {
        return new Reply("text/xml", XML + xml, "refused");
    }

    static List<Map<String, String>> vehiclesOf(Map<String, String> u) {
        return data.get("veiculos").stream().filter(v -> v.get("usuario").equals(u.get("usuario"))).collect(Collectors.toList());
    }

    static Map<String, String> vehicle(Map<String, String> u, String placa) {
        return vehiclesOf(u).stream().filter(v -> v.get("placa").equalsIgnoreCase(placa)).findFirst().orElse(null);
    }

    /** Rows of a section, of one plate when placa is given, oldest first. */
    static List<Map<String, String>> of(String section, String placa) {
        return data.get(section).stream().filter(r -> placa == null || placa.equals(r.get("placa")))
                .sorted(Comparator.comparing(BackendStandIn::date)).collect(Collectors.toList());
    }

    /** The vehicle's positions (of one day when day is given) with the fields the app's parsers read. */
    static List<Map<String, String>> positions(Map<String, String> v, LocalDate day) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : of("posicoes", v.get("placa"))) {
            if (day != null && !day.equals(LocalDate.now().plusDays(Long.parseLong(p.get("dia"))))) continue;
            Map<String, String> f = new LinkedHashMap<>();
            for (String k : new String[]{"nsu_posic", "codveic", "id_disp", "placa", "tipoveic", "data", "ignicao", "latitude", "longitude",
                    "velocidade", "odometro", "horimetro", "tensao", "s1", "s2", "rpm", "curso", "endereco"})
                f.put(k, p.containsKey(k) ? p.get(k) : v.getOrDefault(k, ""));
            f.put("data", date(p));
            for (String k : new String[]{"temp1", "temp2", "temp3", "bateriabackup"}) f.put(k, p.getOrDefault(k, ""));
            out.add(f);
        }
        return out;
    }

    /** The real date of a row: today plus its "dia" offset, at its "hora". */
    static String date(Map<String, String> row) {
        return LocalDateTime.of(LocalDate.now().plusDays(Long.parseLong(row.get("dia"))), LocalTime.parse(row.get("hora"))).format(DT);
    }

    static String tags(Map<String, String> f, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) sb.append('<').append(n).append('>').append(esc(f.getOrDefault(n, ""))).append("</").append(n).append('>');
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Positions as {"posicoes":{"0":{"posicao":{...}}, ...}}. */
    static String json(List<Map<String, String>> ps) {
        StringBuilder sb = new StringBuilder("{\"posicoes\":{");
        for (int i = 0; i < ps.size(); i++) {
            sb.append(i > 0 ? "," : "").append('"').append(i).append("\":{\"posicao\":{");
            sb.append(ps.get(i).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",")));
            sb.append("}}");
        }
        return sb.append("}}").toString();
    }

    static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
