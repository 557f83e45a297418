/*
 * Stand-in for the library's catalog web site and its loan-period page, which can't be reached
 * here. A small HTTP server (JDK only) that builds the pages LibraryLoader reads from a data file
 * (accounts.txt beside this folder): a session page, the login form, each account's holds and
 * items-out pages, each item's page and the loan-period page, and it takes the cancel form.
 * Run: java stubs/catalog/catalog/CatalogServer.java [data file] [port], then start the app with
 * -Donebook.site=http://127.0.0.1:PORT.
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CatalogServer {
    /** The setting LibraryLoader reads: the address that takes the place of the library's sites. */
    public static final String PROPERTY = "onebook.site";
    public static final String DATA_FILE = "stubs/catalog/accounts.txt";
    private static final String CATALOG = "/ipac20/ipac.jsp";
    private static final String LOAN_PAGE = "/using-the-library/get-started/check-out-and-return";

    private final List<String[]> loans = new ArrayList<>();
    private final Map<String, String[]> items = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> issuedSessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Account> loggedIn = new ConcurrentHashMap<>();

    private static class Account {
        final String password;
        final List<String[]> holds = new ArrayList<>();
        final List<String[]> readys = new ArrayList<>();
        final List<String[]> outs = new ArrayList<>();

        Account(String password) {
            this.password = password;
        }
    }

    public CatalogServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(" \\| ");
            switch (f[0]) {
                case "loan": loans.add(f); break;
                case "item": items.put(f[1], f); break;
                case "account": accounts.put(f[1], new Account(f[2])); break;
                case "hold": accounts.get(f[1]).holds.add(f); break;
                case "ready": accounts.get(f[1]).readys.add(f); break;
                case "out": accounts.get(f[1]).outs.add(f); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** Serves on 127.0.0.1 at the given port (0 picks a free one) and returns the address. */
    public String listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For the tests and the start: one stand-in for the whole JVM, with the setting pointing at it. */
    public static synchronized String startOnce() throws IOException {
        if (System.getProperty(PROPERTY) == null) {
            System.setProperty(PROPERTY, new CatalogServer(DATA_FILE).listen(0));
        }
        return System.getProperty(PROPERTY);
    }

    public static void main(String[] args) throws IOException {
        String address = new CatalogServer(args.length > 0 ? args[0] : DATA_FILE)
                .listen(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Catalog stand-in at " + address + " (-D" + PROPERTY + "=" + address + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        int status = 200;
        String body;
        if (path.equals(LOAN_PAGE)) {
            body = loanPage();
        } else if (!path.equals(CATALOG)) {
            status = 404;
            body = "Not found";
        } else if (form.containsKey("sec1")) {
            Account account = accounts.get(form.get("sec1"));
            boolean ok = issuedSessions.contains(form.get("session")) && account != null
                    && account.password.equals(form.get("sec2"));
            if (ok) {
                loggedIn.put(form.get("session"), account);
            }
            status = ok ? 200 : 401;
            body = ok ? "Logged in" : "Login failed";
        } else if (form.containsKey("cancelhold")) {
            Account account = loggedIn.get(form.getOrDefault("session", ""));
            if (account != null) {
                synchronized (account) {
                    account.holds.removeIf(h -> h[2].equals(form.get("waitingholdselected")));
                }
            }
            body = "Request cancelled";
        } else if (form.containsKey("item")) {
            body = itemPage(items.get(form.get("item")));
        } else if ("account".equals(form.get("menu"))) {
            Account account = loggedIn.getOrDefault(form.getOrDefault("session", ""), new Account(""));
            synchronized (account) {
                body = "itemsout".equals(form.get("submenu")) ? itemsOutPage(account) : holdsPage(account);
            }
        } else {
            String session = UUID.randomUUID().toString().replace("-", "");
            issuedSessions.add(session);
            body = "<form method=\"post\" action=\"" + CATALOG + "\"><input type=\"hidden\" name=\"session\" value=\""
                    + session + "\"><input name=\"sec1\"><input type=\"password\" name=\"sec2\"></form>";
        }
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String date(String value) {
        if (!value.startsWith("+") && !value.startsWith("-")) {
            return value;
        }
        return LocalDate.now().plusDays(Long.parseLong(value.replace("+", "")))
                .format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String row(String... cells) {
        StringBuilder html = new StringBuilder("<tr>");
        for (String cell : cells) {
            html.append("<td>").append(cell).append("</td>");
        }
        return html.append("</tr>").toString();
    }

    private static String checkbox(String name, String value) {
        return "<input type=\"checkbox\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private String link(String[] item) {
        return "<a href=\"" + CATALOG + "?profile=dial&amp;item=" + item[1] + "\">" + esc(item[2]) + "</a>";
    }

    private static String typeIcon(String[] item) {
        return "<img src=\"/images/" + item[3].toLowerCase() + ".gif\" alt=\"" + esc(item[3]) + "\">";
    }

    /** Waiting holds (12 cells) and items ready for pickup (7 cells), as parseHolds and parseReadys read them. */
    private String holdsPage(Account account) {
        StringBuilder html = new StringBuilder("<table>");
        for (String[] h : account.holds) {
            String[] item = items.get(h[3]);
            html.append(row(checkbox("waitingholdselected", h[2]), "", link(item), typeIcon(item), esc(item[4]),
                    "Call number:<br/>" + esc(item[5]), "", "Date Placed: " + date(h[4]),
                    "Pickup location is " + esc(h[5]), esc(h[6]), esc(h[7]), "Expires: " + date(h[8])));
        }
        html.append("</table><table>");
        for (String[] r : account.readys) {
            String[] item = items.get(r[2]);
            html.append(row(checkbox("readyholdselected", r[2]), "", link(item), esc(item[4]),
                    "Date Placed: " + date(r[3]), "Pickup location is " + esc(r[4]), date(r[5])));
        }
        return html.append("</table>").toString();
    }

    /** Checked-out items (10 cells), as parseItemsOut reads them. */
    private String itemsOutPage(Account account) {
        StringBuilder html = new StringBuilder("<table>");
        for (String[] o : account.outs) {
            String[] item = items.get(o[2]);
            html.append(row(checkbox("renewitemkeys", o[2]), "", link(item), esc(item[4]), typeIcon(item),
                    esc(item[5]), "", date(o[3]), date(o[4]), "0 renewals"));
        }
        return html.append("</table>").toString();
    }

    private static String itemPage(String[] item) {
        if (item == null) {
            return "No such item";
        }
        return "<table>"
                + row("<a class=\"normalBlackFont1\">Title</a>", "", esc(item[2]))
                + row("<a class=\"normalBlackFont1\">UPC</a>", "", esc(item[6]))
                + row("<a class=\"normalBlackFont1\">Summary</a>", "", esc(item[7])) + "</table>";
    }

    private String loanPage() {
        StringBuilder html = new StringBuilder("<table>");
        for (String[] loan : loans) {
            html.append(row("<p>" + esc(loan[1]) + "</p>", "<p>" + esc(loan[2]) + "</p>"));
        }
        return html.append("</table>").toString();
    }
}
