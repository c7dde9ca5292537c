// Stand-in for the maker's warranty website, which can't be had here.
// Serves http://localhost:8436/warranty?servicetag=TAG (the app's dell_url) from stubs/systems.txt:
// a known tag gets its service tag, system type and ship date, each after its marker, and its contract_table;
// an unknown tag gets a page without that table.
// Start: java stubs/WarrantySite.java
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class WarrantySite {
  public static void main(String[] args) throws Exception {
    Map<String, String[]> systems = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get("stubs/systems.txt"), StandardCharsets.UTF_8)) {
      if (!line.startsWith("#") && !line.isBlank()) {
        String[] fields = line.split("\\|");
        systems.put(fields[0], fields);
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8436), 0);
    server.createContext("/warranty", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String tag = query != null && query.startsWith("servicetag=") ? query.substring(11).toUpperCase() : "";
      byte[] page = page(tag, systems.get(tag)).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    });
    server.start();
    System.out.println("Warranty website stand-in on http://localhost:8436/warranty?servicetag=");
  }

  static String page(String tag, String[] system) {
    StringBuilder html = new StringBuilder("<html><head><title>Warranty</title></head>\n<body>\n");
    if (system == null) {
      return html.append("<p>No system was found for service tag ").append(tag).append(".</p>\n</body></html>\n").toString();
    }
    html.append("<table>\n")
        .append("<tr><td>Service Tag:</td><td>").append(system[0]).append("</td></tr>\n")
        .append("<tr><td>System Type:</td><td>").append(system[1]).append("</td></tr>\n")
        .append("<tr><td>Ship Date:</td><td>").append(system[2]).append("</td></tr>\n")
        .append("</table>\n")
        .append("<table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"contract_table\">\n")
        .append("<tr><td class=\"contract_header\">Description</td><td class=\"contract_header\">Start Date</td>")
        .append("<td class=\"contract_header\">End Date</td></tr>\n");
    for (int c = 3; c + 2 < system.length; c += 3) {
      String rowClass = (c / 3) % 2 == 1 ? "contract_oddrow" : "contract_evenrow";
      html.append("<tr>");
      for (int f = c; f < c + 3; f++) {
        html.append("<td class=\"").append(rowClass).append("\">").append(system[f]).append("</td>");
      }
      html.append("</tr>\n");
    }
    return html.append("</table>\n</body></html>\n").toString();
  }
}
