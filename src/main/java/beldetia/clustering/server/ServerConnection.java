/*
 * Each accepted socket gets one thread. It reads the request line, discards the headers, accepts
 * only GET and HEAD, and decodes the target through the server's link transformer. It then
 * dispatches in a fixed order: the empty-path redirect, a static mapping, a static action, and
 * finally 404. Every response is HTTP/1.0 with Connection: close, and run closes the socket in
 * finally, so each connection carries one request. Actions answer through respondHTMLCreator or
 * respondHTMLFull. These read the same out and head fields that run sets before dispatching.
 */
package beldetia.clustering.server;

import beldetia.clustering.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.tools.simplexml.create.PrinterPrintWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves one HTTP request of a {@link Server} on its own thread: a static content mapping, a
 * static action, the redirect of the empty request, or "404 Not Found". GET and HEAD are served.
 */
public class ServerConnection extends Thread {

    Log log = LogFactory.getLog(ServerConnection.class);

    private final Server server;
    private final Socket socket;
    /**
     * out is set at the start of run, before any response method uses it. head comes from the
     * request line and tells every response writer to send headers only.
     */
    private OutputStream out = null;
    private boolean head = false;

    public ServerConnection(Server server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    /**
     * Returns the transformer of the page links.
     */
    public Server.LinkTransformer getTPLink() {
        return server.getTPageLink();
    }

    @Override
    public void run() {
        try {
            out = socket.getOutputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line = rd.readLine();
            // The client closed the connection without sending a request line; the socket is still
            // closed in finally.
            if (line == null) {
                return;
            }
            // the header lines are not used
            for (String h = rd.readLine(); h != null && h.length() > 0; h = rd.readLine()) {
            }
            // Example: "GET /static/a.css HTTP/1.1" splits into the method GET and the target
            // /static/a.css. Fewer than two parts gets 400.
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                respondStatus("400 Bad Request");
                return;
            }
            head = parts[0].equals("HEAD");
            // Any other method, such as POST, gets 501.
            if (!head && !parts[0].equals("GET")) {
                respondStatus("501 Not Implemented");
                return;
            }
            serve(decodeTarget(parts[1]));
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Error serving request", e);
            }
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error closing connection", e);
                }
            }
        }
    }

    /**
     * Undoes the page link transformation of a request target.
     */
    private String decodeTarget(String target) {
        Server.LinkTransformer t = server.getTPageLink();
        // A packer transformer decodes only targets that start with its prefix, after removing the
        // prefix; all other targets pass through as they are. Any other transformer decodes every
        // target.
        if (t instanceof Server.PackerLinkTransformer) {
            String prefix = ((Server.PackerLinkTransformer) t).prefix;
            if (target.startsWith(prefix)) {
                return t.decode(target.substring(prefix.length()));
            }
            return target;
        }
        return t.decode(target);
    }

    private void serve(String req) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Request " + req);
        }
        String path = req;
        // Leading slashes are stripped only for the empty-path test. The mapping and action
        // lookups receive req unchanged.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Example: with emptyRedirect set, "/" or "//" gets a 302 whose Location header is
        // emptyRedirect.
        if (path.length() == 0 && server.emptyRedirect != null) {
            header("302 Found", null, "Location: " + server.emptyRedirect);
            return;
        }
        Server.StaticMap.MapResult mr = server.getStaticMapping(req);
        if (mr != null) {
            serveStatic(mr);
            return;
        }
        Server.Action a = server.getStaticAction(req);
        if (a != null) {
            if (head) {
                a.executeHead(this);
            } else {
                a.execute(this);
            }
            return;
        }
        respondStatus("404 Not Found");
    }

    private void serveStatic(Server.StaticMap.MapResult mr) throws IOException {
        String mapped = mr.mapped;
        // The query string is dropped before the resource lookup and the content type are chosen;
        // for example, "/static/x.css?v=2" becomes "/static/x.css".
        int q = mapped.indexOf('?');
        if (q >= 0) {
            mapped = mapped.substring(0, q);
        }
        // The resource is found on the classpath relative to the Server class; if it is missing,
        // the answer is 404.
        InputStream is = Server.class.getResourceAsStream(mapped);
        if (is == null) {
            respondStatus("404 Not Found");
            return;
        }
        try {
            // With a processor, the resource is read as UTF-8 text, processed with the mapping's
            // session, and written back as UTF-8. Without one, the bytes are copied unchanged in
            // 8192-byte chunks.
            if (mr.processor != null) {
                // No Content-Length is sent. With HTTP/1.0 and Connection: close, the end of the
                // body is marked by run closing the socket.
                header("200 OK", contentType(mapped), null);
                if (!head) {
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                    PrinterPrintWriter p = new PrinterPrintWriter(pw);
                    mr.processor.process(new BufferedReader(new InputStreamReader(is, "UTF-8")), p,
                                         mr.session);
                    pw.flush();
                }
            } else {
                header("200 OK", contentType(mapped), null);
                if (!head) {
                    byte[] b = new byte[8192];
                    for (int n = is.read(b); n >= 0; n = is.read(b)) {
                        out.write(b, 0, n);
                    }
                }
            }
            // The output is flushed before the resource stream is closed, so the whole body is
            // sent before the socket closes.
            out.flush();
        } finally {
            is.close();
        }
    }

    /**
     * The type is chosen from the file extension, ignoring case; an unknown extension gives
     * text/plain.
     */
    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".css")) {
            return "text/css; charset=UTF-8";
        } else if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=UTF-8";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".ico")) {
            return "image/x-icon";
        } else if (n.endsWith(".js")) {
            return "text/javascript; charset=UTF-8";
        }
        return "text/plain; charset=UTF-8";
    }

    private void header(String status, String contentType, String extra) throws IOException {
        StringBuffer b = new StringBuffer();
        b.append("HTTP/1.0 ").append(status).append("\r\n");
        if (contentType != null) {
            b.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (extra != null) {
            b.append(extra).append("\r\n");
        }
        // Every response carries no-cache and Connection: close.
        b.append("Cache-Control: no-cache\r\n");
        b.append("Connection: close\r\n\r\n");
        // The header is flushed at once, so the status line reaches the client even if writing the
        // body fails later.
        out.write(b.toString().getBytes("UTF-8"));
        out.flush();
    }

    private void respondStatus(String status) throws IOException {
        header(status, "text/html; charset=UTF-8", null);
        if (!head) {
            // A HEAD request gets the status headers without the HTML body.
            out.write(("<html><body><h1>" + status + "</h1></body></html>").getBytes("UTF-8"));
        }
        out.flush();
    }

    /**
     * Answers with an HTML page; the page is written as it is built and ends when the creator
     * is closed. A HEAD request gets the headers only.
     */
    public HTMLCreator respondHTMLCreator(String title) {
        // An IOException while writing the header is logged and not thrown, so the caller still
        // receives a creator.
        try {
            header("200 OK", "text/html; charset=UTF-8", null);
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Error writing response", e);
            }
        }
        // For HEAD, the page is written into a stream that drops every byte. The action's
        // HTML-building code then runs unchanged, but only the headers reach the client.
        OutputStream o = head ? new OutputStream() {
            public void write(int b) {
            }
        } : out;
        PrintWriter pw;
        try {
            pw = new PrintWriter(new OutputStreamWriter(o, "UTF-8"));
        } catch (IOException e) {
            // If a UTF-8 writer cannot be created, the fallback writer uses the platform's default
            // encoding.
            pw = new PrintWriter(o);
        }
        final PrintWriter fpw = pw;
        // The stylesheet link is encoded with the server's getTlink transformer.
        return new HTMLCreator(title, server.getTlink().encode("/static/style.css"),
                               new PrinterPrintWriter(pw)) {
            @Override
            public void closed() {
                // Closing the creator only flushes the writer. run closes the socket once the
                // action returns, so the creator has to be closed before that.
                fpw.flush();
            }
        };
    }

    /**
     * Answers with a whole HTML page; null sends the headers only.
     */
    public void respondHTMLFull(String html) {
        try {
            header("200 OK", "text/html; charset=UTF-8", null);
            // A null html string or a HEAD request sends the headers only.
            if (html != null && !head) {
                out.write(html.getBytes("UTF-8"));
            }
            out.flush();
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Error writing response", e);
            }
        }
    }
}
