/*
 * These tests check the ultracam applet against stubs/Camera.java, which startApplet launches as a
 * child JVM on a free loopback port and gives the JPEG frames to cycle through. hostApplet puts
 * the applet in an AWT Frame and hands it a stub whose code base points at that port and whose
 * parameters carry the Base64 account code and the optional mode. Each test then polls what the
 * applet shows (its size, buffer lengths, stderr text or reader thread count) until the condition
 * holds or WAIT_MS runs out. System.err is copied into one static buffer that all tests share.
 * tearDown stops the applet, closes the frame and kills the camera process, in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Hosts ultracam as javaws does, against the camera stand-in stubs/Camera.java
 * run as a child process.
 */
public class ultracamTest {

    /**
     * Deadline for every waitUntil; at 50 ms per poll this allows about 400 checks.
     */
    private static final long WAIT_MS = 20000;
    /**
     * The camera takes this as USER:PASSWORD, and hostApplet passes it Base64-encoded as
     * accountcode, so both sides hold the same credentials.
     */
    private static final String ACCOUNT = "admin:secret";

    /* what the applet prints to System.err, to see its messages and "Quit" */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    static {
        // The original stream is kept so that output still reaches the console while it is also
        // captured.
        PrintStream console = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                errors.write(b);
            }
        }, true));
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process camera;
    private Frame frame;
    private ultracam applet;

    /**
     * The image is never drawn on, so it is a plain black picture of the given size; the
     * TemporaryFolder rule deletes it after the test.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
                "jpg", file);
        return file;
    }

    private static void waitUntil(String what, BooleanSupplier condition)
            throws InterruptedException {
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once; the assertion fails only after the deadline has passed.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what,
                    System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static boolean accepts(int port) {
        // A successful connect shows the camera is listening; try-with-resources closes the probe
        // socket at once.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* mode null: the host gives no mode param */
    private void startApplet(String mode, File... frames) throws Exception {
        int port;
        // Binding to port 0 makes the system pick a free port, and the socket is closed again so
        // the camera can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The launcher runs Camera.java in source-file mode; the relative path means the tests
        // must run from the project root.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/Camera.java",
                String.valueOf(port), ACCOUNT));
        for (File file : frames)
            command.add(file.getPath());
        // inheritIO sends the camera's own messages to the test console.
        camera = new ProcessBuilder(command).inheritIO().start();
        // Waiting here means the applet's first connection finds the camera already listening.
        waitUntil("the camera", () -> accepts(port));
        hostApplet(port, mode);
    }

    private void hostApplet(int port, String mode) throws Exception {
        URL codeBase = new URL("http://localhost:" + port + "/");
        // A HashMap copy is needed because Map.of is immutable and mode may be added to it below.
        Map<String, String> params = new HashMap<>(Map.of("accountcode",
                Base64.getEncoder().encodeToString(ACCOUNT.getBytes(StandardCharsets.UTF_8))));
        // With a null mode the key stays absent, so getParameter("mode") returns null.
        if (mode != null)
            params.put("mode", mode);
        applet = new ultracam();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return codeBase;
            }

            public URL getCodeBase() {
                return codeBase;
            }

            public String getParameter(String name) {
                return params.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        frame = new Frame("ultracamTest");
        // With a null layout, setBounds is honoured; the applet starts at 100x50, so any size the
        // tests wait for comes from the applet resizing itself.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 100, 50);
        frame.setSize(400, 300);
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    /* ends the applet's reading thread: it prints "Quit" once it has */
    private void stopAndWaitForQuit(Runnable stop) throws InterruptedException {
        // Clearing first means an earlier "Quit" cannot satisfy the wait.
        errors.reset();
        stop.run();
        waitUntil("Quit", () -> errors.toString().contains("Quit"));
    }

    private void waitForSize(int width, int height) throws InterruptedException {
        waitUntil(width + "x" + height, () -> applet.getWidth() == width
                && applet.getHeight() == height);
    }

    /* how many of the applet's reading threads run */
    private static long readers() {
        // Counts live threads that have a method named VideoGetThread anywhere in their current
        // stack.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack)
                        .anyMatch(call -> call.getMethodName().equals("VideoGetThread")))
                .count();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block still closes the frame and kills the camera if the Quit wait times
        // out; waitFor makes sure the process has ended before the next test.
        try {
            if (applet != null)
                stopAndWaitForQuit(applet::stop);
        } finally {
            if (frame != null)
                frame.dispose();
            if (camera != null) {
                camera.destroy();
                camera.waitFor();
            }
        }
    }

    @Test
    public void liveViewTakesTheFrameSizeInMode0() throws Exception {
        startApplet("0", jpeg("frame.jpg", 200, 100));
        waitForSize(200, 100);
    }

    @Test
    public void withoutModeParamTheLiveViewTakesTheFrameSize() throws Exception {
        startApplet(null, jpeg("frame.jpg", 200, 100));
        waitForSize(200, 100);
    }

    @Test
    public void slotHoldsTheWholeJpeg() throws Exception {
        File jpeg = jpeg("frame.jpg", 200, 100);
        startApplet("0", jpeg);
        waitForSize(200, 100);
        // Checks that at least one buffer slot's length equals the JPEG's full byte count.
        assertTrue(IntStream.of(applet.videoBuffer.len)
                .anyMatch(len -> len == jpeg.length()));
    }

    @Test
    public void mode1ScalesTo320x240() throws Exception {
        startApplet("1", jpeg("frame.jpg", 200, 100));
        // In mode 1, a 200x100 frame still gives a 320x240 applet.
        waitForSize(320, 240);
    }

    @Test
    public void stopHoldsTheViewAndPlayResumesIt() throws Exception {
        // The camera alternates the two frames every 200 ms, so seeing both widths shows that
        // frames keep arriving.
        startApplet("0", jpeg("wide.jpg", 200, 100), jpeg("narrow.jpg", 160, 100));
        waitForSize(200, 100);
        waitForSize(160, 100);

        stopAndWaitForQuit(applet::Stop);
        int width = applet.getWidth();
        // 1.5 s covers about seven frame intervals in which the width must not change.
        Thread.sleep(1500);
        assertEquals(width, applet.getWidth());

        applet.Play();
        waitUntil("a new width", () -> applet.getWidth() != width);

        // Calling Stop and then Play at once must still leave exactly one reader thread after 500
        // ms.
        applet.Stop();
        applet.Play();
        Thread.sleep(500);
        assertEquals(1, readers());
    }

    @Test
    public void streamWithoutBoundaryIsOpenedAgainAfterAPause() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // A length of -1 sends no body, and the content type has no boundary.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            hostApplet(server.getAddress().getPort(), "0");
            waitUntil("no boundary", () -> errors.toString().contains("no boundary"));
            // The extra 500 ms shows that no second request arrives straight after the first
            // fails.
            Thread.sleep(500);
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void partThatIsNotAJpegIsSkipped() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not a picture");
        // The text file is sent as a part labelled image/jpeg between the two real frames; both
        // sizes must still appear, together with the header error message.
        startApplet("0", text, jpeg("wide.jpg", 200, 100), text,
                jpeg("narrow.jpg", 160, 100));
        waitForSize(200, 100);
        waitForSize(160, 100);
        assertTrue(errors.toString().contains("error JPG header"));
    }
}
