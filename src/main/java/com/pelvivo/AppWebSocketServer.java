/*
 * Runs a WebSocket server on a given port, over TLS when an SSLContext is supplied. Each text
 * message received is handed, with its connection, to PosCommandHandler.handle. Open, close, error
 * and start events are only logged.
 */
package com.pelvivo;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * 内嵌一个 websocket 服务器
 *
 */
public class AppWebSocketServer extends WebSocketServer {

    private static final String LOG_TAG = "AppWebSocketServer";

    public AppWebSocketServer(int port) {
        super(new InetSocketAddress(port));
    }

    public AppWebSocketServer(int port, SSLContext sslContext) {
        super(new InetSocketAddress(port));
        // Replacing the socket factory in the constructor means every connection accepted later
        // uses TLS from this context; the one-argument constructor keeps the library's default
        // plain factory.
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    }

    /**
     * 当服务连接打开
     *
     * @param conn WebSocket对象（服务端与客户端连接之后就会产生这样一个对象）
     * @param handshake 握手
     */
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Logger.d(LOG_TAG, "onOpen()客戶端連線成功：" + conn.getRemoteSocketAddress());

    }

    /**
     * 当服务连接关闭
     *
     * @param conn WebSocket对象
     * @param code 关闭码
     * @param reason 关闭的原因
     * @param remote 是否远程断开连接（是否关闭了页面或socket）
     */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Logger.d(LOG_TAG, "onClose reason:" + reason + ",code:" + code);
    }

    /**
     * 当收到消息后
     *
     * @param conn  WebSocket对象
     * @param message 消息内容
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        Logger.d(LOG_TAG, "onMessage 接收到訊息");

        // All handling of the message is delegated here; this class does no parsing of its own,
        // and the connection is passed so the handler knows which client sent it.
        PosCommandHandler.handle(conn, message);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        // Only a fixed line is logged; neither the connection nor the exception is examined.
        Logger.d(LOG_TAG, "onError");
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG, "onStart 啟動");
    }
}
