/*
 * An applet that pulls a multipart MJPEG stream over HTTP from the host and port it was loaded
 * from, keeps each JPEG frame in a ring of byte slots, and draws the frames as they arrive. Play
 * starts two threads on the same Runnable, and run tells them apart by comparing the current
 * thread with the getThread and showThread fields. The get thread reads the stream, cuts it at the
 * boundary named in the Content-Type header and marks each filled slot write-ok. The show thread
 * walks the slots in order, checks the JPEG markers, builds an Image and paints it. The slot state
 * and len arrays are the handoff between the two threads, and the static read counters are shared
 * by the stream helpers.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ultracam extends Applet implements Runnable {

    private Thread getThread;
    private Thread showThread;

    private volatile boolean getRunning;
    private volatile boolean showRunning;
    private Image picture;
    private int displayWidth = 320;
    private int displayHeight = 240;
    private int mode = 0;

    /**
     * Number of bytes that available() reported at the last poll, and how many of them have been
     * read since. They are static, so every instance and every stream helper shares them.
     */
    private static int bufAvailable;
    private static int bufRead;

    Buffer videoBuffer;
    public String RemoteHost;
    public String RemotePort;
    public String AccountCode;

    private static final long serialVersionUID = 1L;
    private static final int MAX_BUFFER_SIZE = 200 * 1024;
    private int prevWidth;
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    private static final String BOUNDARY = "boundary=";

    /**
     * Ring of fixed-size frame slots. A slot goes from FREE to IN_USE while the get thread fills
     * it, then to WRITE_OK, then to IN_USE while the show thread draws it, and back to FREE.
     */
    public class Buffer {
        public static final int BF_FREE = 0;
        public static final int BF_IN_USE = 1;
        public static final int BF_WRITE_OK = 2;

        int maxBufSlot = 30; // default
        int maxBufSize = MAX_BUFFER_SIZE;

        public byte buf[][]; // 200KB per slot
        public int state[]; // 0:free/ 1:in-use/ 2:write ok
        public int len[]; // length of the frame in each slot
        public int totalframes; // how many frames have received so far (by
                                // client)
        public int cnt; // what frame number
        public int sec; // second
        public int usec; // microsecond
        public int idx; // current read index of the show thread

        public void clearBuf() {
            for (int i = 0; i < maxBufSlot; i++) {
                state[i] = BF_FREE;
                len[i] = 0;

                idx = 0;
            }
        }

        /**
         * if no extra settings, use default
         */
        public Buffer() {
            state = new int[maxBufSlot];
            len = new int[maxBufSlot];
            buf = new byte[maxBufSlot][maxBufSize];
            clearBuf();
        }

        /**
         * allow modifying default settings
         */
        public Buffer(int maxBufSlot, int maxBufSize) {
            this.maxBufSlot = maxBufSlot;
            this.maxBufSize = maxBufSize;
            state = new int[maxBufSlot];
            len = new int[maxBufSlot];
            buf = new byte[this.maxBufSlot][this.maxBufSize];
            clearBuf();
        }
    }

    String safeGetParameter(String ID) {
        String tmp;

        tmp = getParameter(ID);
        if (tmp == null)
            tmp = "";
        return tmp;
    }

    public void init() {

        // Thirty slots of 200 * 1024 bytes each allocate 30 * 204800 = 6,144,000 bytes up front.
        videoBuffer = new Buffer(30, MAX_BUFFER_SIZE);
        picture = null;
        URL codeBase = getCodeBase();
        RemoteHost = codeBase.getHost();
        // URL.getPort returns -1 when the code base URL has no explicit port, so port 80 is used
        // then.
        if (codeBase.getPort() <= 0)
            RemotePort = "80";
        else
            RemotePort = String.valueOf(codeBase.getPort());

        AccountCode = safeGetParameter("accountcode");

        // An empty value keeps mode 0, which shows frames at their own size. Any other number
        // scales them to displayWidth by displayHeight, 320 by 240. A non-numeric value makes
        // parseInt throw.
        String tmp = safeGetParameter("mode");
        if (tmp.length() > 0)
            mode = Integer.parseInt(tmp);

        getRunning = false;
        showRunning = false;
    }

    public void destroy() {
        // not implemented yet
    }

    /**
     * Each thread is recreated only when its flag is false. The join first waits for an earlier
     * thread that saw the cleared flag to leave its loop, so two get threads never fill the buffer
     * at once. The field is assigned before start so that run can match the new thread.
     */
    public int Play() {
        if (!getRunning) {
            nonsafeJoin(getThread);
            getRunning = true;
            getThread = new Thread(this);
            getThread.start();
        }
        if (!showRunning) {

            nonsafeJoin(showThread);
            showRunning = true;
            showThread = new Thread(this);
            showThread.start();
        }

        return 0;
    }

    /**
     * Only clears the flags, and each thread leaves at its next loop check. The get thread can
     * still be waiting inside checkBufIn for up to ten seconds.
     */
    public int Stop() {
        getRunning = false;
        showRunning = false;

        return 0;
    }

    public void start() {
        Play();
    }

    public void stop() {
        Stop();
    }

    public void run() {
        Thread myThread = Thread.currentThread();

        if (myThread == getThread) {
            VideoGetThread();
        } else if (myThread == showThread) {
            VideoShowThread();
        }
    }

    /**
     * Flushes the previous image, then decodes the frame, scaled when mode is nonzero. It polls
     * prepareImage every millisecond until the image is ready. It returns false when decoding or
     * the wait throws, so the caller can skip that frame.
     */
    public boolean CreateImage(byte[] databuf, int datalen) {
        int i = 0;

        if (picture != null)
            picture.flush();

        try {
            if (mode == 0) {

                picture = toolkit.createImage(databuf, 0, datalen);
            } else {
                picture = toolkit.createImage(databuf, 0, datalen)
                        .getScaledInstance(displayWidth, displayHeight,
                                Image.SCALE_DEFAULT);
            }
        } catch (Exception e) {
            System.err.println("<err>: tool.createImage" + e);
            return false;
        }
        if (picture == null) {
            System.err.println("<err>:Fail to create imgPic");
            return false;
        }

        try {
            while (!prepareImage(picture, picture.getWidth(null), picture
                    .getHeight(null), null)) {
                try {
                    // wait until the image is prepared
                    Thread.sleep(1);
                } catch (Exception e) {
                    System.err.println("<err>:prepare Exception: " + e);
                    return false;
                }
            }
        } catch (Exception e) {
            System.err.println("paepare fail?" + e);
            return false;
        }

        return true;
    }

    /**
     * prevWidth starts at 0, so the first frame always clears the area and resizes the applet to
     * the picture. The image is centred horizontally: with bounds 640 wide and a picture 320 wide
     * it is drawn at x = 160.
     */
    public void showPic(Graphics g) {

        if (picture != null) {

            if (prevWidth != picture.getWidth(null)) {
                g.clearRect(0, 0, getBounds().width, getBounds().height);

                this.resize(picture.getWidth(null), picture.getHeight(null));

            }

            try {
                g.drawImage(picture, (getBounds().width - picture
                        .getWidth(null)) / 2, 0, this);

            } catch (Exception e) {
                System.err.println("<err>: Show Image {" + e + "}");
            }

            prevWidth = picture.getWidth(null);

        }

    }

    public void paint(Graphics g) {

        showPic(g);

    }

    /**
     * Calls paint directly, skipping the background clear that Component.update would do first, so
     * each frame is drawn over the last one.
     */
    public void update(Graphics g) {

        paint(g);

    }

    private static void nonsafeSleep(long ms) {
        try {

            Thread.sleep(ms);

        } catch (InterruptedException e) {
            System.err.println("interrupted error");
        }

    }// end nonsafeSleep

    /* wait until a thread of an earlier Play() has ended */
    private static void nonsafeJoin(Thread thread) {
        try {
            if (thread != null)
                thread.join();
        } catch (InterruptedException e) {
            System.err.println("interrupted error");
        }
    }

    /**
     * checks the JPEG start and end markers
     * 
     * @param data
     * @param dataLength
     * @return true if both markers are present
     */
    private boolean checkJPG(byte[] data, int dataLength) {
        int i = 0;
        if (dataLength < 1) {
            return false;
        }
        // byte的range -128 to 127 so FF=-1 for byte
        if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8)
            i = 1;
        else {
            System.err.println("error JPG header");
            return false;
        }

        if (data[dataLength - 2] == (byte) 0xFF
                && data[dataLength - 1] == (byte) 0xD9)
            i = 1;
        else {
            System.err.println("error JPG tailer");
            return false;
        }

        return true;
    }// end checkJPG

    /**
     * before every reading action, check if in{} is ready. Also with 10 seconds
     * timeout
     */
    private static void checkBufIn(BufferedInputStream in) throws IOException {
        long ref = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        long begin = System.currentTimeMillis();

        while (true) {
            bufAvailable = in.available();

            if (bufAvailable != 0)
                break;

            nonsafeSleep(1);
            now = System.currentTimeMillis();
            ref = now;

            if (ref - begin > 1000 * 10) // 10 seconds timeout
            {
                throw new IOException("timeout");
            }
        }

        bufRead = 0;
    }

    /* basic read from in{} */
    private static int readBufIn(BufferedInputStream in) throws IOException {
        int c = -1;

        if (bufRead == bufAvailable) {
            checkBufIn(in);
        }

        c = in.read();

        bufRead++;

        return c;
    }

    /**
     * Consumes slots strictly in index order and waits on the current slot until it is WRITE_OK.
     * Marking the slot IN_USE makes the get thread skip it. A slot that fails the marker check,
     * fails to decode, or is painted is always freed, and idx moves on by one modulo maxBufSlot.
     */
    public void VideoShowThread() {
        int err = 0;

        while (showRunning == true) {
            if (videoBuffer.state[videoBuffer.idx] != videoBuffer.BF_WRITE_OK) {
                nonsafeSleep(1);
                err++;
                continue;
            }
            err = 0;

            videoBuffer.state[videoBuffer.idx] = videoBuffer.BF_IN_USE;

            if (checkJPG(videoBuffer.buf[videoBuffer.idx],
                    videoBuffer.len[videoBuffer.idx]) == true) {
                if (CreateImage(videoBuffer.buf[videoBuffer.idx],
                        videoBuffer.len[videoBuffer.idx]) == false) {
                    videoBuffer.state[videoBuffer.idx] = videoBuffer.BF_FREE;
                    videoBuffer.idx = (videoBuffer.idx + 1)
                            % videoBuffer.maxBufSlot;
                    System.err.println("create fail?");
                    continue;
                }

                Graphics g = getGraphics();
                if (g != null) {
                    paint(g);
                    g.dispose();
                }
            }// if(check)
            nonsafeSleep(1);
            videoBuffer.state[videoBuffer.idx] = videoBuffer.BF_FREE;
            videoBuffer.idx = (videoBuffer.idx + 1) % videoBuffer.maxBufSlot;
        }// while
    }

    /**
     * objective/method: open connection to server's CGI& read content and store
     * them in local buffer
     */
    public void VideoGetThread() {
        HttpURLConnection connection = null;

        Random ran = new Random(System.currentTimeMillis());
        while (getRunning == true) {
            BufferedInputStream in = null;
            String boundary = null;
            int err = 0, totalLength = 0, len = 0;
            int videobufIdx;

            // The shared read counters are reset so that the first read on the new stream polls
            // available().
            bufAvailable = 0;
            bufRead = 0;
            videobufIdx = 0;

            try {
                connection = (HttpURLConnection) new URL("http",
                        RemoteHost, Integer.parseInt(RemotePort),
                        "/cgi/mjpg/mjpeg.cgi").openConnection();

                // http authentication part
                connection.setRequestProperty("Authorization", "Basic "
                        + AccountCode);

                connection.connect();

                in = new BufferedInputStream(connection.getInputStream());

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    System.err.println("response  = " + responseCode);

                    throw new IOException("response " + responseCode);
                }

                boundary = parseBoundary(connection.getContentType());
                if (boundary.length() == 0) {
                    System.err.println("no boundary, exit");
                    throw new IOException("no boundary");
                }
                // Delimiter lines in the body carry "--" before the boundary value. The stream is
                // skipped up to the first delimiter and past the blank line that ends that part's
                // headers.
                boundary = "--" + boundary;
                seekToPattern(in, boundary);
                seekToPattern(in, "\r\n\r\n");

                videobufIdx = 0;
                while (getRunning == true) {

                    // find a free slot
                    while (videoBuffer.state[videobufIdx] == videoBuffer.BF_IN_USE)
                        videobufIdx = (videobufIdx + 1)
                                % videoBuffer.maxBufSlot;

                    len = 0;
                    videoBuffer.state[videobufIdx] = videoBuffer.BF_IN_USE;

                    len = getOneBoundary(in, boundary,
                            videoBuffer.buf[videobufIdx]);

                    // A length of zero or less is treated like a dropped connection, and the catch
                    // below reconnects.
                    if (len <= 0) {
                        throw new IOException("connection timeout");
                    } else {
                        totalLength = totalLength + len;
                        videoBuffer.state[videobufIdx] = videoBuffer.BF_WRITE_OK;
                        videoBuffer.len[videobufIdx] = len;
                        videobufIdx = (videobufIdx + 1) % videoBuffer.maxBufSlot;

                    }

                } // while

            } // try
            catch (Exception e) {
                // Every failure disconnects, frees all slots and waits before trying again.
                // ran.nextInt() % 2000 lies between -1999 and 1999, so the delay is 1001 to 4999
                // ms. For example, nextInt = -3500 gives -1500, which is a 1500 ms wait.
                if (connection != null)
                    connection.disconnect();
                connection = null;
                videoBuffer.clearBuf();
                videobufIdx = 0;

                nonsafeSleep(3000 + ran.nextInt() % 2000);
            }

        }

        System.err.println("Quit");
        if (connection != null)
            connection.disconnect();
        videoBuffer.clearBuf();
    }

    /* get one JPG picture from input buffer */
    private static int getOneBoundary(BufferedInputStream in, String boundary,
            byte[] buffer) throws IOException {
        int i = 0, j = 0, k = 0, count = 0, value = 0;
        int quit_match = 0;

        // skip-header info for every picture
        seekToPattern(in, "\r\n\r\n");

        value = readBufIn(in);
        for (k = 0; k < 28; k++) // to remove extra header info before FFD8
        {
            value = readBufIn(in);
            if (value == -1)
                return -1;
        }

        while (value != -1) {
            buffer[i] = (byte) value;
            if (i >= (MAX_BUFFER_SIZE - 1)) {
                System.err.println("buffer size overflow");
                i = 0; // loop write
                continue;
            }

            if (boundary.charAt(j) == value) {
                j++;
                count++;
            } else {
                j = 0;
                count = 0;
            }

            k++;
            if (j == boundary.length()) {
                quit_match = 1;
                return i - boundary.length() + 1;
            }

            i++;
            value = readBufIn(in);

        } // end while
        if (value == -1)
            return -1;

        return i;

    }

    /* read from in until the pattern is matched */
    private static void seekToPattern(BufferedInputStream in, String pattern)
            throws IOException {

        int value = 0, i = 0, k = 0;

        value = readBufIn(in);

        while (value != -1) {

            if (pattern.charAt(i) == value) {
                i++;

            } else
                i = 0;

            k++;
            if (i == pattern.length())
                return;

            value = readBufIn(in);

        } // end while

        throw new IOException("Boundary not complete");

    }

    /**
     * Returns everything after "boundary=", or an empty string when the type is not
     * multipart/mixed or has no boundary. For example, "multipart/mixed; boundary=frame" gives
     * "frame", and any parameters after it stay in the result. A null type throws here, and that
     * exception lands in the get thread's catch.
     */
    private static String parseBoundary(String contentType) {

        if (contentType.indexOf("multipart/mixed") < 0) {

            return new String("");
        }
        int boundaryIndex = contentType.indexOf(BOUNDARY);
        if (boundaryIndex < 0)
            return new String("");
        return contentType.substring(boundaryIndex + BOUNDARY.length());
    }// end parseBoundary

}
