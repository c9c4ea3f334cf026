// Stand-in for the team's report server, which is not to be had: it takes the app's reports
// (POST /report with a JSON body), prints each one and answers 200. Start: java stubs/ReportServer.java [port]

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/report", exchange -> {
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                System.out.println("report: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Report server on http://localhost:" + port + "/report");
    }
}
