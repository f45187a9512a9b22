package beldetia.clustering.server;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Requests served by a connection of the clustering's web server: a static page run through its
 * text processor, an action, and an unknown address.
 */
public class ServerConnectionTest {

    private static String request(Server server, String line) throws Exception {
        ServerSocket ss = new ServerSocket(0);
        try {
            Socket client = new Socket("localhost", ss.getLocalPort());
            new ServerConnection(server, ss.accept()).start();
            OutputStream o = client.getOutputStream();
            o.write((line + "\r\n\r\n").getBytes("UTF-8"));
            o.flush();
            InputStream in = client.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                b.write(buf, 0, n);
            }
            client.close();
            return b.toString("UTF-8");
        } finally {
            ss.close();
        }
    }

    private static Server server() {
        return new Server(new Server.NewSessionCallback<Server.Session>() {
            public Server.Session initSession(Server server) {
                return new Server.Session(server);
            }
        });
    }

    @Test
    public void staticStyleSheetGetsTheSessionFontSize() throws Exception {
        String r = request(server(), "GET /static/style.css HTTP/1.0");
        assertTrue(r, r.startsWith("HTTP/1.0 200 OK"));
        assertTrue(r, r.contains("font-size: 10px;"));
    }

    @Test
    public void actionAnswersWithAPage() throws Exception {
        String r = request(server(), "GET /exit HTTP/1.0");
        assertTrue(r, r.contains("Stop server?"));
        assertTrue(r, r.contains("href=\"/exit?confirm=true\""));
        r = request(server(), "GET /nothing/here HTTP/1.0");
        assertTrue(r, r.startsWith("HTTP/1.0 404"));
    }
}
