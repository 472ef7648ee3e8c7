/*
 * Camera stand-in: the network camera is a device, so this is a plain stand-in
 * for it, written from what ultracam reads, on the JDK alone. Not the camera's
 * own firmware.
 *
 * Run from the project root: java stubs/Camera.java PORT USER:PASSWORD FRAME.jpg...
 *
 * GET /cgi/mjpg/mjpeg.cgi with "Authorization: Basic base64(USER:PASSWORD)"
 * streams the frames, in a cycle, as multipart/mixed until the client goes;
 * each part is a 28-byte frame header (count, seconds, microseconds), then one
 * JPEG. Any other GET answers with that file from the folder it was started in
 * (the JNLP file and target/ultracam.jar), as a camera serves its viewer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

public class Camera {

    private static final String TOKEN = "cameraframe";
    private static final int FRAME_HEADER_SIZE = 28;
    private static final long FRAME_INTERVAL_MS = 200;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String authorization = "Basic " + Base64.getEncoder()
                .encodeToString(args[1].getBytes(StandardCharsets.UTF_8));
        List<byte[]> frames = new ArrayList<>();
        for (int i = 2; i < args.length; i++)
            frames.add(Files.readAllBytes(Path.of(args[i])));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/cgi/mjpg/mjpeg.cgi",
                exchange -> stream(exchange, authorization, frames));
        server.createContext("/", Camera::serveFile);
        server.start();
        System.out.println("Camera on port " + port);
    }

    private static void stream(HttpExchange exchange, String authorization,
            List<byte[]> frames) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                "multipart/mixed;boundary=" + TOKEN);
        exchange.sendResponseHeaders(200, 0);
        byte[] partHeaders = ("--" + TOKEN + "\r\nContent-Type: image/jpeg\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int count = 0; !frames.isEmpty(); count++) {
                Instant now = Instant.now();
                ByteBuffer frameHeader = ByteBuffer.allocate(FRAME_HEADER_SIZE);
                frameHeader.putInt(count).putInt((int) now.getEpochSecond())
                        .putInt(now.getNano() / 1000);
                out.write(partHeaders);
                out.write(frameHeader.array());
                out.write(frames.get(count % frames.size()));
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("Client gone: " + e);
        }
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        Path file = Path.of("." + exchange.getRequestURI().getPath());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
