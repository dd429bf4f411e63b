/*
 * Keeps one shared OkHttp WebSocket connection in a static instance and passes its events to a
 * single replaceable OnMessageListener. getWebSocket creates the instance and starts an
 * asynchronous connect. onOpen stores the socket, and sendMessage can only succeed after that. The
 * Observable form of sendMessage installs a temporary listener, sends a command and emits the next
 * text frame as its reply. Closing, failure and closeWebSocket all clear the static instance, so
 * the next getWebSocket call builds a new connection.
 */
package com.elvilio;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

public class WebSocketUtils extends WebSocketListener {

    /**
     * Only one listener slot exists, so a second subscription to the Observable sendMessage
     * replaces the first one's listener.
     */
    private OnMessageListener onMessageListener;

    String TAG = WebSocketUtils.class.getSimpleName();

    public void onOpen(WebSocket webSocket, Response response) {
        Log.e("onOpen", "onOpen: ");
        // The socket is stored before the listener is told, so a listener that sends from onOpen
        // already has an open socket to write to.
        _WebSocket = webSocket;
        if (onMessageListener != null) {
            onMessageListener.onOpen();
        }
        sendMessage("hello!");
    }

    private WebSocket _WebSocket = null;


    /**
     * Any text frame counts as a reply; frames are not matched to the command that was sent.
     */
    public void onMessage(WebSocket webSocket, String text) {
        if (onMessageListener != null) {
            onMessageListener.onMessage(text);
        }
    }

    public WebSocket get_WebSocket() {
        return _WebSocket;
    }

    /**
     * Binary frames are only logged and never reach the listener, so a pending Observable does not
     * see them.
     */
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.e("onMessage", "onMessage: " + bytes.toString());
    }

    public void onClosing(final WebSocket webSocket, final int code, final String reason) {
        // This answers the peer's close with normal code 1000 so the close handshake can finish.
        webSocket.close(1000, null);
        sInstance = null;
    }

    /**
     * The listener is not told about onClosed; only onFailure reaches it.
     */
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.e("onClosed", "onClosed: ");
    }

    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        t.printStackTrace();
        if (onMessageListener != null) {
            // Failures reach the listener through connectFail.
            onMessageListener.connectFail();
        }
        Log.e(TAG, "onFailure: ");
        // As in onClosing: the next getWebSocket opens a fresh connection.
        sInstance = null;
    }

    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so an idle socket is not dropped for
     * silence.
     */
    private void run(String wsServerUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(wsServerUrl)
                .build();
        client.newWebSocket(request, this);

        // ExecutorService.shutdown still runs tasks already queued, so the connect goes ahead, but
        // this client then accepts no more calls.
        client.dispatcher().executorService().shutdown();
    }


    /**
     * _WebSocket is set only in onOpen, so this returns false until the connection opens; after
     * that it returns OkHttp's send result.
     */
    public boolean sendMessage(String s) {
        if (_WebSocket == null) {
            return false;
        }
        return _WebSocket.send(s);
    }

    public Observable<String> sendMessage(String s, String sequenceID) {
        // Sends s and emits the next message received; errors at once if the socket is not open,
        // and with a TimeoutException if no message arrives within 5 seconds.
        return Observable.create(new MessageOnSubscribe(this, s))
                .timeout(5, TimeUnit.SECONDS);
    }

    /**
     * sInstance is cleared before closing, so the next getWebSocket opens a fresh connection even
     * while this one is still shutting down.
     */
    public void closeWebSocket() {
        sInstance = null;
        if (_WebSocket != null) {
            _WebSocket.close(1000, "主动关闭");
        }
        Log.e("close", "关闭成功");
    }

    private static WebSocketUtils sInstance;

    /**
     * wsServerUrl is used only when no instance exists; while one exists, a call with a different
     * URL gets the existing connection.
     */
    public static WebSocketUtils getWebSocket(String wsServerUrl) {
        if (sInstance == null) {
            sInstance = new WebSocketUtils();
            sInstance.run(wsServerUrl);
        }
        return sInstance;
    }

    private class MessageOnSubscribe implements Observable.OnSubscribe<String> {
        WebSocketUtils webSocketUtils;
        String cmd;

        MessageOnSubscribe(WebSocketUtils webSocketUtils, String cmd) {

            this.webSocketUtils = webSocketUtils;
            this.cmd = cmd;
        }

        @Override
        public void call(final Subscriber<? super String> subscriber) {
            // The listener is installed before the command is sent, so a reply that arrives at
            // once is not missed.
            subscriber.onStart();
            // Unsubscribing clears the shared listener, so later frames go nowhere once the
            // subscription completes, errors or times out.
            subscriber.add(new MainThreadSubscription() {
                @Override
                protected void onUnsubscribe() {
                    webSocketUtils.setOnMessageListener(null);
                }
            });
            webSocketUtils.setOnMessageListener(new OnMessageListener() {
                @Override
                public void onMessage(String msg) {
                    // Each subscription takes exactly one frame: onNext and then onCompleted.
                    subscriber.onNext(msg);
                    subscriber.onCompleted();
                }

                @Override
                public void onOpen() {
                }

                @Override
                public void connectFail() {
                    subscriber.onError(new IOException("connection failed"));
                }

                @Override
                public void connectSuccess() {
                }
            });
            // A false send means a closed or unopened socket, and the error ends the subscription
            // without waiting 5 seconds.
            if (!webSocketUtils.sendMessage(cmd)) {
                subscriber.onError(new IOException("not connected"));
            }
        }
    }

    public void setOnMessageListener(OnMessageListener onMessageListener) {
        this.onMessageListener = onMessageListener;
    }

    public interface OnMessageListener {
        void onMessage(String msg);

        void onOpen();

        void connectFail();

        void connectSuccess();
    }

}
