// Stand-in for the tracking server, which cannot be had here: a small replacement, not the real
// server. It listens on loopback at 20100 (reports) and 20130 (debug reports), reads each report
// (text*CS!) until the client closes its output, checks the checksum as the app's
// TrackerUtils.reportChecksum computes it, prints the accepted report and answers with its id
// (the report's second field). A report whose checksum fails is printed as rejected and gets no id.
// Run: java stubs/ReportServer.java [port ...]
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ReportServer {
    // the checksum table of the report protocol
    private static final String TABLE = "wAd0cPkme088auc4ctCZ2MPVSDRB0tdesdMZ8lWMTWeIwdlJWyUP9e50HfVVDoVp";

    static String checksum(String text) {
        int checksum = 0;
        for (int i = 0; i < text.length(); i++) checksum ^= TABLE.charAt(text.charAt(i) % TABLE.length());
        return String.format("%02X", checksum);
    }

    /** Returns the report's id when its checksum holds, else null. */
    static String acceptedId(String report) {
        int star = report.lastIndexOf('*');
        if (star < 0 || !report.endsWith("!")) return null;
        String text = report.substring(0, star);
        if (!checksum(text).equals(report.substring(star + 1, report.length() - 1))) return null;
        String[] fields = text.split(",", 3);
        return fields.length > 1 ? fields[1] : null;
    }

    static void handle(int port, Socket socket) throws IOException {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            String report = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            String id = acceptedId(report);
            System.out.println(port + (id != null ? " accepted: " : " rejected: ") + report);
            if (id != null) s.getOutputStream().write(id.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws IOException {
        int[] ports = args.length > 0 ? new int[args.length] : new int[] { 20100, 20130 };
        for (int i = 0; i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        for (int port : ports) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            System.out.println("listening on " + server.getLocalSocketAddress());
            new Thread(() -> {
                while (true) {
                    try {
                        handle(port, server.accept());
                    } catch (IOException e) {
                        System.out.println(port + " error: " + e);
                    }
                }
            }).start();
        }
    }
}
