// Stand-in for a DLNA media renderer (a TV) on the local network, as the app's casting code talks to it:
// SSDP M-SEARCH answered by unicast, the device description over HTTP, and SOAP control of the
// AVTransport and RenderingControl services with real transport state (URI, play/pause/stop, a position
// that moves while playing, seek, volume). Listens on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Plays a media renderer for tests. A background thread on the daemon pool answers search
 * datagrams. The HTTP server runs on the same pool: it serves the description and routes SOAP
 * posts, by control path, to the transport or rendering handler. Both sides share the transport
 * fields under the object's lock. Position is not ticked by a timer: control handling and the
 * state and position getters first run advance, which adds the nanoTime elapsed since the last
 * update. Tests read back the resulting state and the ordered list of received action names.
 */
public final class DlnaRendererStub {
    private static final String AV = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final String udn = "uuid:" + UUID.randomUUID();
    private final String name;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dlna-renderer-stub");
        t.setDaemon(true);
        return t;
    });
    private final List<String> actions = new CopyOnWriteArrayList<>();

    // Transport state, guarded by this.
    private String uri = "", metadata = "", state = "NO_MEDIA_PRESENT";
    private long basePositionMs, startedAtNanos, durationMs;
    private int volume = 30;

    private DlnaRendererStub(String name, int ssdpPort) throws IOException {
        this.name = name;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Binds an ordinary socket on loopback, joins no multicast group and never sends alive or
        // byebye NOTIFY messages. A real renderer listens on the standard SSDP multicast group and
        // announces itself, so the app finds this one only when pointed at ssdpAddress().
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        executor.execute(this::answerSearches);
    }

    public static DlnaRendererStub start() { return start("客厅电视", 0); }

    public static DlnaRendererStub start(String name, int ssdpPort) {
        try {
            return new DlnaRendererStub(name, ssdpPort);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** host:port to use as the SSDP destination (the app's setting yue.ssdp). */
    public String ssdpAddress() { return "127.0.0.1:" + ssdp.getLocalPort(); }
    public String location() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml"; }
    public String name() { return name; }
    public void stop() { ssdp.close(); http.stop(0); executor.shutdownNow(); }

    /** The renderer does not decode the stream, so a test tells it how long the loaded media runs (0 = unknown). */
    public synchronized void setMediaDurationMs(long ms) { durationMs = ms; }
    public synchronized String currentUri() { return uri; }
    public synchronized String transportState() { advance(); return state; }
    public synchronized long positionMs() { advance(); return position(); }
    public synchronized int volume() { return volume; }
    /** SOAP action names received, in order. */
    public List<String> actions() { return List.copyOf(actions); }

    public static void main(String[] args) throws Exception {
        DlnaRendererStub stub = start(args.length > 1 ? args[1] : "客厅电视", args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("yue.ssdp=" + stub.ssdpAddress());
        System.out.println("renderer " + stub.name() + " at " + stub.location());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- SSDP
    private void answerSearches() {
        byte[] buffer = new byte[8192];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Map<String, String> headers = headers(text);
                if (!text.startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(headers.get("man"))) continue;
                String st = headers.getOrDefault("st", "");
                if (!List.of("ssdp:all", "upnp:rootdevice", DEVICE, AV, RC, udn).contains(st)) continue;
                // For ssdp:all a real device sends a separate response for the root device, its
                // UDN, its device type and each service. This stub sends a single reply typed as
                // the MediaRenderer device.
                String usn = st.equals(udn) ? udn : udn + "::" + (st.equals("ssdp:all") ? DEVICE : st);
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                    + "\r\nSERVER: Linux/1.0 UPnP/1.0 RendererStub/1.0\r\nST: " + (st.equals("ssdp:all") ? DEVICE : st)
                    + "\r\nUSN: " + usn + "\r\n\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (ssdp.isClosed()) return;
            }
        }
    }

    private static Map<String, String> headers(String text) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    // ---------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && path.equals("/description.xml")) {
                send(ex, 200, description());
            } else if (ex.getRequestMethod().equals("POST") && path.startsWith("/control/")) {
                control(ex, path.equals("/control/avt") ? AV : path.equals("/control/rc") ? RC : null);
            } else {
                send(ex, 404, "");
            }
        } finally {
            ex.close();
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            + "<deviceType>" + DEVICE + "</deviceType><friendlyName>" + escape(name) + "</friendlyName>"
            + "<manufacturer>Stand-in</manufacturer><modelName>Renderer Stub</modelName><UDN>" + udn + "</UDN><serviceList>"
            + service(AV, "AVTransport", "avt") + service(RC, "RenderingControl", "rc")
            + "</serviceList></device></root>";
    }

    /**
     * The SCPD and event URLs advertised here are not served, and handle answers them with 404. A
     * real renderer returns service descriptions there and accepts event subscriptions.
     */
    private static String service(String type, String id, String path) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
            + "<SCPDURL>/scpd/" + path + ".xml</SCPDURL><controlURL>/control/" + path + "</controlURL>"
            + "<eventSubURL>/event/" + path + "</eventSubURL></service>";
    }

    private void control(HttpExchange ex, String type) throws IOException {
        String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        int hash = soapAction.indexOf('#');
        if (type == null || hash < 0 || !soapAction.substring(0, hash).equals(type)) {
            fault(ex, 401, "Invalid Action");
            return;
        }
        String action = soapAction.substring(hash + 1);
        Map<String, String> args;
        try {
            args = arguments(ex.getRequestBody().readAllBytes(), action);
        } catch (Exception e) {
            fault(ex, 402, "Invalid Args");
            return;
        }
        actions.add(action);
        Map<String, String> out = new LinkedHashMap<>();
        int error;
        synchronized (this) {
            advance();
            error = !"0".equals(args.get("InstanceID")) ? 718 : type.equals(AV) ? transport(action, args, out) : rendering(action, args, out);
        }
        if (error != 0) {
            fault(ex, error, error == 401 ? "Invalid Action" : "Action failed");
            return;
        }
        StringBuilder body = new StringBuilder();
        out.forEach((k, v) -> body.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append('>'));
        send(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + type + "\">" + body + "</u:" + action + "Response>"));
    }

    private int transport(String action, Map<String, String> args, Map<String, String> out) {
        switch (action) {
            case "SetAVTransportURI": {
                String next = args.getOrDefault("CurrentURI", "");
                if (next.isEmpty()) return 402;
                uri = next;
                metadata = args.getOrDefault("CurrentURIMetaData", "");
                state = "STOPPED";
                basePositionMs = 0;
                return 0;
            }
            case "Play":
                if (uri.isEmpty()) return 701;
                if (!state.equals("PLAYING")) {
                    state = "PLAYING";
                    startedAtNanos = System.nanoTime();
                }
                return 0;
            case "Pause":
                if (!state.equals("PLAYING")) return 701;
                basePositionMs = position();
                state = "PAUSED_PLAYBACK";
                return 0;
            case "Stop":
                if (uri.isEmpty()) return 701;
                state = "STOPPED";
                basePositionMs = 0;
                return 0;
            case "Seek": {
                if (uri.isEmpty() || state.equals("STOPPED")) return 701;
                if (!"REL_TIME".equals(args.get("Unit"))) return 710;
                long target = millis(args.getOrDefault("Target", ""));
                if (target < 0 || durationMs > 0 && target > durationMs) return 711;
                basePositionMs = target;
                startedAtNanos = System.nanoTime();
                return 0;
            }
            case "GetTransportInfo":
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                return 0;
            case "GetPositionInfo":
                out.put("Track", uri.isEmpty() ? "0" : "1");
                out.put("TrackDuration", time(durationMs));
                out.put("TrackMetaData", metadata);
                out.put("TrackURI", uri);
                out.put("RelTime", time(position()));
                out.put("AbsTime", time(position()));
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                return 0;
            default:
                return 401;
        }
    }

    private int rendering(String action, Map<String, String> args, Map<String, String> out) {
        if (!"Master".equals(args.get("Channel"))) return 402;
        switch (action) {
            case "GetVolume":
                out.put("CurrentVolume", String.valueOf(volume));
                return 0;
            case "SetVolume":
                try {
                    int desired = Integer.parseInt(args.getOrDefault("DesiredVolume", ""));
                    if (desired < 0 || desired > 100) return 402;
                    volume = desired;
                    return 0;
                } catch (NumberFormatException e) {
                    return 402;
                }
            default:
                return 401;
        }
    }

    /** Moves a playing transport forward to now; at the end of media of known length it stops. */
    private void advance() {
        if (!state.equals("PLAYING")) return;
        long now = System.nanoTime();
        basePositionMs += (now - startedAtNanos) / 1_000_000L;
        startedAtNanos = now;
        if (durationMs > 0 && basePositionMs >= durationMs) {
            state = "STOPPED";
            basePositionMs = 0;
        }
    }

    private long position() { return basePositionMs; }

    private static Map<String, String> arguments(byte[] body, String action) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element call = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { call = (Element) c; break; }
            }
        }
        if (call == null || !action.equals(call.getLocalName())) throw new IllegalArgumentException(action);
        Map<String, String> args = new LinkedHashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) args.put(n.getLocalName(), n.getTextContent());
        }
        return args;
    }

    private static final Pattern TIME = Pattern.compile("(\\d{1,3}):([0-5]\\d):([0-5]\\d)(\\.\\d+)?");

    private static long millis(String text) {
        Matcher m = TIME.matcher(text.trim());
        if (!m.matches()) return -1;
        return (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000;
    }

    private static String time(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void fault(HttpExchange ex, int code, String description) throws IOException {
        send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
            + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
            + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
