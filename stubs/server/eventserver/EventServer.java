/*
 * Stand-in for the event's server, which can't be had here (see README): one small HTTPS program answering
 * under both of its names, xtag-event.com and events-sync.example, which the build's hosts file points at
 * this machine. login_api.php is a plain sign-in stand-in: it accepts the accounts listed in accounts.txt.
 * leads_sync.php does the real work: it keeps the leads it receives, a file per event in the folder it is given.
 */
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EventServer {

    private static final String PATH = "/xtagapplicationallplatforms/";
    /** A lead as MainFragment.writeToBatch writes it: {"CODE":{...}} */
    private static final Pattern LEAD = Pattern.compile("^\\{\"([^\"]+)\":\\{");

    private EventServer() {
    }

    /** Serves HTTPS on 127.0.0.1:443 with the key in keyStore (PKCS12), until the process ends. */
    public static HttpsServer start(File keyStore, String password, File accounts, File leadsFolder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        leadsFolder.mkdirs();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH + "login_api.php", exchange -> {
            boolean accepted = accepts(accounts, form(exchange));
            reply(exchange, accepted ? "{\"success\":\"1\",\"type\":\"regular\"}"
                    : "{\"success\":\"0\",\"type\":\"regular\",\"error_message\":\"Unknown username or password.\"}");
        });
        server.createContext(PATH + "leads_sync.php", exchange -> {
            Map<String, String> form = form(exchange);
            String event = null;
            if (accepts(accounts, form)) {
                for (String line : form.getOrDefault("data", "").split("\n")) {
                    Matcher lead = LEAD.matcher(line);
                    String[] code = lead.find() ? lead.group(1).split("\\.") : new String[0];
                    if (code.length < 2) {
                        continue;
                    }
                    String leadEvent = code[0].equals("codenfc") ? "codenfc" : code[1];
                    try (Writer out = new FileWriter(new File(leadsFolder, leadEvent + ".leads"), true)) {
                        out.write(line + "\n");
                    }
                    if (event == null) {
                        event = leadEvent;
                    }
                }
            }
            reply(exchange, event == null ? "{\"success\":\"0\"}" : "{\"success\":\"1\",\"kenes_id\":\"" + event + "\"}");
        });
        server.start();
        return server;
    }

    private static boolean accepts(File accounts, Map<String, String> form) throws IOException {
        String account = form.get("username") + " " + form.get("password");
        return Files.readAllLines(accounts.toPath()).contains(account);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "ISO-8859-1"), URLDecoder.decode(pair[1], "ISO-8859-1"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
