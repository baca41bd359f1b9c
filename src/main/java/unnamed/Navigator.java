/*
 * Downloads requests on a background thread and hands the results to the game. enqueue appends an
 * ItemData to the pending queue and wakes the worker. run takes the head request and fetches it
 * over HTTP through fetch. It then either passes the request to MainCanvas.applyPacket or retries
 * it with growing delays, until retryLimit failures in a row clear the whole queue and report a
 * lost connection. fetch handles the optional WAP gateway, a one-shot Referer, redirects and
 * content-type checks, and records the HTTP status, or 99, in typeCode.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import game.main.MainCanvas;
import game.main.Packet;

public final class Navigator implements Runnable {
    private static long lastRequestTime = 0L;
    public static int defaultRetry = 3;
    public static int retryLimit = 3;
    /**
     * Shared read buffer and counters used by the static fetch. failCount also sets the pause
     * after each delivered request.
     */
    private static byte[] buffer = new byte[256];
    private static byte failCount = 0;
    private static int wrongTypeCount = 0;
    /**
     * Failures in a row for the current head request. Reset after delivery or after the queue is
     * dropped.
     */
    private static int consecutiveFailures = 0;
    /**
     * Sent once as the Referer header of the next request, then cleared.
     */
    private static String referer = "";
    public boolean running = true;
    /**
     * True only while run is blocked in wait, so wakeWorker notifies only when there is a sleeping
     * worker to wake.
     */
    private boolean waiting = false;
    private Vector pending = new Vector();

    public Navigator() {
        // The worker thread starts at construction, so the object begins serving the queue as soon
        // as it exists.
        Thread instance;
        (instance = new Thread(this)).start();
    }

    public final void run() {
        while (this.running) {
            while (this.pending.size() == 0) {
                try {
                    synchronized (this) {
                        if (this.pending.size() == 0) {
                            this.waiting = true;
                            this.wait();
                            this.waiting = false;
                        }
                    }
                } catch (Exception e) {
                }

                // Clearing running and then calling wakeWorker makes the worker return here
                // without touching the queue.
                if (!this.running) {
                    return;
                }
            }

            if (this.pending.size() != 0) {
                ItemData request;
                fetch(request = (ItemData) this.pending.elementAt(0), false);
                // The head counts as done on status 200. It also counts as done when retryLimit is
                // zero or less, in which case even a failure is delivered. The pause grows with
                // failCount: 200 ms after a clean fetch, 800 ms when failCount is 2.
                if (request == null || request.typeCode == 200 || retryLimit <= 0) {
                    consecutiveFailures = 0;
                    MainCanvas.applyPacket(request);
                    try {
                        this.pending.removeElementAt(0);
                        Thread.sleep((long) (200 << failCount));
                    } catch (Exception e) {
                    }
                } else {
                    ++consecutiveFailures;
                    if (GameState.statsEnabled) {
                        ++GameState.retryTotal;
                    }

                    // With retryLimit 3, the third failure in a row drops every pending request
                    // and posts a packet. On screen state 5 with servers listed, it asks the user
                    // to choose another server; otherwise it reports a disconnect showing the last
                    // status code.
                    if (consecutiveFailures >= retryLimit) {
                        this.pending.removeAllElements();
                        if (MainCanvas.screenState == 5 && GameState.serverList != null && GameState.serverList.length > 0) {
                            GameState.pendingMessage = "\u670d\u52a1\u5668\u65e0\u54cd\u5e94,\u8bf7\u5c1d\u8bd5\u9009\u62e9\u5176\u5b83\u670d\u52a1\u5668\uff01";
                            GameState.addIncomingPacket(Packet.ofByte2((byte) 6));
                        } else {
                            GameState.addIncomingPacket(Packet.ofByte2((byte) 127));
                            GameState.pendingMessage = "\u7f51\u7edc\u65ad\u5f00, \u8bf7\u5c1d\u8bd5\u91cd\u65b0\u767b\u9646\uff01 [" + request.typeCode + "]";
                        }

                        if (GameState.statsEnabled && consecutiveFailures > GameState.maxRetryStreak) {
                            GameState.maxRetryStreak = (short) consecutiveFailures;
                        }

                        consecutiveFailures = 0;
                    } else {
                        GameState.addSystemText("\u7f51\u7edc\u4e0d\u7a33\u5b9a, \u91cd\u53d1[" + consecutiveFailures + "](" + request.typeCode + ")");
                        // Earlier failures wait 1000 ms times the streak (1 s, then 2 s). The head
                        // stays queued and is retried on the next pass.
                        DrawUtil.sleep((long) (1000 * consecutiveFailures));
                    }
                }
            }
        }

    }

    public static void fetch(ItemData data, boolean isRedirect) {
        if (data == null) {
            return;
        }

        String source = data.name;
        HttpConnection connection = null;
        InputStream inputStream = null;
        int slash = 0;
        try {
            // name is changed in place: the scheme is stripped and redirects replace it. source
            // keeps the first value for the content-type retry.
            if (data.name.startsWith("http://")) {
                data.name = data.name.substring(7);
            }

            String url;
            if (GameState.useProxy) {
                // go through the WAP gateway (GameState.proxyUrl); the real host is sent in X-Online-Host
                slash = data.name.indexOf('/');
                String path = data.name.substring(slash);
                url = GameState.proxyUrl + path;
            } else {
                url = "http://" + data.name;
            }

            // The request token is always appended as an extra query parameter.
            String requestUrl = url + "&t=" + GameState.requestToken;
            if (GameState.statsEnabled) {
                lastRequestTime = System.currentTimeMillis();
            }

            connection = (HttpConnection) Connector.open(requestUrl, Connector.READ, true);
            connection.setRequestMethod("GET");
            if (GameState.useProxy) {
                connection.setRequestProperty("X-Online-Host", data.name.substring(0, slash));
            }

            if (referer != null && !"".equals(referer)) {
                connection.setRequestProperty("Referer", referer);
                referer = "";
            }

            connection.setRequestProperty("Connection", "close");
            int responseCode = connection.getResponseCode();
            data.typeCode = responseCode;
            System.currentTimeMillis();
            Thread.yield();
            // Any status other than 200 or 302 is left in typeCode, and run treats it as a
            // failure.
            if (responseCode != 200 && responseCode != 302) {
                ++failCount;
                connection.close();
                data.typeCode = responseCode;
                return;
            }

            if (responseCode == 302) {
                String location = connection.getHeaderField("Location");
                // A 302 follows Location recursively, marked as a redirect. Once failCount passes
                // 2 it stops, and typeCode stays 302, which run counts as a failure.
                if (++failCount > 2) {
                    return;
                }

                data.name = location;
                fetch(data, true);
                return;
            }

            String type;
            // Outside redirects, a content type other than audio/midi triggers one fresh fetch
            // from the original name. A second mismatch in a row marks the request failed (99), so
            // it is retried like any other failure.
            if ((type = ((ContentConnection) connection).getType()) != null && !type.startsWith("audio/midi") && !isRedirect) {
                if (wrongTypeCount <= 0) {
                    ++wrongTypeCount;
                    data.name = source;
                    fetch(data, false);
                    return;
                }

                wrongTypeCount = 0;
                data.typeCode = 99;
                return;
            }

            failCount = 0;
            inputStream = ((InputConnection) connection).openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int offset = 0;
            int length;

            // Each read fills the rest of the 256-byte buffer from offset and copies just those
            // bytes out. offset wraps to 0 once the buffer is full, so no read ever asks for zero
            // bytes.
            while ((length = inputStream.read(buffer, offset, 256 - offset)) >= 0) {
                output.write(buffer, offset, length);
                offset += length;
                if (offset >= 256) {
                    offset = 0;
                }

                Thread.yield();
            }

            System.currentTimeMillis();
            data.data = output.toByteArray();
            long elapsed;
            if (GameState.statsEnabled && (elapsed = System.currentTimeMillis() - lastRequestTime) > GameState.maxResponseTime) {
                GameState.maxResponseTime = elapsed;
            }

            output.close();
        } catch (Exception e) {
            ++failCount;
            e.printStackTrace();
            // Any exception, including a failed open or a bad gateway split, marks the request
            // with 99 so that run retries it.
            data.typeCode = 99;
        } finally {
            DrawUtil.closeQuietly(inputStream);
            DrawUtil.closeConnection(connection);
        }

        wrongTypeCount = 0;
    }

    public final void enqueue(ItemData data) {
        if (data == null || data.name == null) {
            return;
        }
        this.pending.addElement(data);
        this.wakeWorker();
    }

    public final synchronized void wakeWorker() {
        if (this.waiting) {
            this.notify();
        }
    }

    /**
     * Blocks the caller while showing the progress bar returned by openInventory, and finishes the
     * bar when loading ends.
     */
    public static void loadAndWait(ItemData data) {
        ProgressBar progressBar = MainCanvas.instance.openInventory();
        loadWhile(data, progressBar);
        progressBar.removeFromStack();
    }

    public static void loadWhile(ItemData data, ProgressBar progressBar) {
        if (data == null || GameState.requestQueue == null) {
            return;
        }
        GameState.sendRequest(data);

        // Polls every 50 ms, stepping the canvas each time, until GameState's loader queue is
        // empty. It returns at once when data or the loader is null.
        while (GameState.requestQueue.hasPending()) {
            if (progressBar != null) {
                progressBar.onKeyEvent(0);
            }
            MainCanvas.instance.advance();
            MainCanvas.instance.getLoopCount();
            MainCanvas.instance.getMaxWidth();
            DrawUtil.sleep(50L);
        }
    }

    public final boolean hasPending() {
        return !this.pending.isEmpty();
    }
}
