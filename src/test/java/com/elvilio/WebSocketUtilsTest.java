/*
 * Tests the WebSocket client against a MockWebServer on the loopback interface. The first test
 * checks that connecting greets the peer with "hello!", that the peer's reply reaches the message
 * listener, and that sendMessage yields the peer's answer. The second test checks that after a
 * refused handshake, getWebSocket hands out a new instance that connects. Both tests close the
 * client only if it holds a socket, then shut the peer down.
 */
package com.elvilio;

import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The WebSocket client against a peer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketUtilsTest {

    @Test
    public void greetsThePeerHandsItsReplyToTheListenerAndSendsForAnAnswer() throws Exception {
        // Copy-on-write lists, because the peer's callbacks and the client's listener run on other
        // threads than the test.
        List<String> peerGot = new CopyOnWriteArrayList<>();
        List<String> clientGot = new CopyOnWriteArrayList<>();
        CountDownLatch listening = new CountDownLatch(1);
        MockWebServer peer = new MockWebServer();
        peer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                peerGot.add(text);
                try {
                    // Holds back the reply until the test has set its listener, so the greeting's
                    // answer cannot arrive before anyone hears it. After 5 seconds it replies
                    // anyway.
                    listening.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                socket.send("hi, " + text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the client's close frame so the closing handshake completes before
                // shutdown.
                socket.close(1000, null);
            }
        }));
        peer.start();
        WebSocketUtils socket = WebSocketUtils.getWebSocket("ws://127.0.0.1:" + peer.getPort() + "/");
        try {
            socket.setOnMessageListener(new WebSocketUtils.OnMessageListener() {
                public void onMessage(String msg) {
                    clientGot.add(msg);
                }

                public void onOpen() {
                }

                public void connectFail() {
                }

                public void connectSuccess() {
                }
            });
            // Lets the peer reply now that the listener is in place.
            listening.countDown();
            waitFor("the peer's reply", () -> !clientGot.isEmpty());
            assertEquals("[hello!]", peerGot.toString());
            assertEquals("[hi, hello!]", clientGot.toString());
            // The second argument is passed as it stands. The Observable's first value is the
            // peer's "hi, " answer to "again".
            assertEquals("hi, again", socket.sendMessage("again", "2").toBlocking().first());
        } finally {
            if (socket.get_WebSocket() != null) {
                socket.closeWebSocket();
            }
            peer.shutdown();
        }
    }

    @Test
    public void aFailedConnectIsNotReusedByTheNextOne() throws Exception {
        MockWebServer peer = new MockWebServer();
        // The first handshake is refused with 404, so the first connect fails.
        peer.enqueue(new MockResponse().setResponseCode(404));
        peer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }
        }));
        peer.start();
        String url = "ws://127.0.0.1:" + peer.getPort() + "/";
        WebSocketUtils failed = WebSocketUtils.getWebSocket(url);
        WebSocketUtils[] next = new WebSocketUtils[1];
        try {
            // Polls getWebSocket until it returns a different instance from the failed one. The
            // array slot lets the lambda store the result.
            waitFor("a fresh instance", () -> (next[0] = WebSocketUtils.getWebSocket(url)) != failed);
            waitFor("the connection", () -> next[0].get_WebSocket() != null);
            // Exactly two handshakes prove that the polling calls opened no extra connections: one
            // refused, one accepted.
            assertEquals(2, peer.getRequestCount());
        } finally {
            if (next[0] != null && next[0].get_WebSocket() != null) {
                next[0].closeWebSocket();
            }
            peer.shutdown();
        }
    }
}
