/*
 * Stand-in for the outside embedded HTTP server that WalletWebServer extends, under the name its
 * code uses. It holds only the members that code calls and hands each on to NanoHTTPD 2.3.1.
 */
package c.a.a;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a_2 {
    private final NanoHTTPD server;

    public a_2(String hostname, int port) {
        server = new NanoHTTPD(hostname, port) {
            @Override
            public Response serve(IHTTPSession session) {
                m request = new m(session);
                o response = a(request);
                // A body that the handler left unread would be taken for the next request on a
                // kept-alive connection, so it is read here.
                if (!request.bodyRead) {
                    try {
                        request.a(new HashMap<String, String>());
                    } catch (Exception ignored) {
                    }
                }
                return response.response;
            }
        };
    }

    /** Answers one request; subclasses route it. */
    public o a(m session) {
        return a(o.d.NOT_FOUND, "text/plain", "Not Found");
    }

    public static o a(o.c_2 status, String mimeType, String text) {
        return new o(NanoHTTPD.newFixedLengthResponse(status.a(), mimeType, text));
    }

    /** The port the server listens on, once started. */
    public int a() {
        return server.getListeningPort();
    }

    /** Starts listening. */
    public void a(int timeoutMs, boolean daemon) throws IOException {
        server.start(timeoutMs, daemon);
    }

    /** Stops listening. */
    public void c() {
        server.stop();
    }

    /** Whether the server is listening. */
    public boolean d() {
        return server.isAlive();
    }

    /** A response. */
    public static class o {
        final NanoHTTPD.Response response;

        o(NanoHTTPD.Response response) {
            this.response = response;
        }

        public void a(String header, String value) {
            response.addHeader(header, value);
        }

        public interface c_2 {
            NanoHTTPD.Response.IStatus a();
        }

        public enum d implements c_2 {
            OK, BAD_REQUEST, UNAUTHORIZED, NOT_FOUND, INTERNAL_ERROR;

            public NanoHTTPD.Response.IStatus a() {
                return NanoHTTPD.Response.Status.valueOf(name());
            }
        }
    }

    /** A request. */
    public static class m {
        private final NanoHTTPD.IHTTPSession session;
        private boolean bodyRead;

        m(NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        /** The method, or null for one that the server does not route. */
        public n b() {
            try {
                return n.valueOf(session.getMethod().name());
            } catch (RuntimeException e) {
                return null;
            }
        }

        public String c() {
            return session.getUri();
        }

        /** Headers, with lower-case names. */
        public Map<String, String> e() {
            return session.getHeaders();
        }

        /** Reads the body; a raw POST body lands under "postData". */
        public void a(Map<String, String> files) throws IOException, p {
            bodyRead = true;
            try {
                session.parseBody(files);
            } catch (NanoHTTPD.ResponseException e) {
                throw new p(e);
            }
        }

        /** Query parameters. */
        public Map<String, List<String>> a() {
            return session.getParameters();
        }
    }

    public enum n {
        GET, POST, DELETE
    }

    public static class p extends Exception {
        p(Throwable cause) {
            super(cause);
        }
    }
}
