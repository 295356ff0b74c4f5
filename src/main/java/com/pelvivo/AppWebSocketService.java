/*
 * Runs the WebSocket server on its own thread and ties its lifecycle to the device setup in
 * DeviceFactory. startService starts this thread, whose run method creates and starts the server,
 * and then builds the devices. stopService stops the server, interrupts the thread and clears the
 * devices. The server sits in a static field, so all instances share one server.
 */
package com.pelvivo;

import com.pelvivo.device.DeviceFactory;

public class AppWebSocketService extends Thread {
    private static final String LOG_TAG = "AppWebSocketService";

    /**
     * Shared by all instances; startServer creates it only when null, and stopServer sets it back
     * to null so the next start builds a fresh one.
     */
    private static AppWebSocketServer server;
    int port = 1222;

    public AppWebSocketService(int port) {
        this.port = port;
    }

    public void startService() {
        try {
            // Thread.start may only be called once on a running thread, so the start is skipped
            // while the thread is alive.
            if (!this.isAlive()) {
                Logger.d(LOG_TAG, "startThread Thread:" + Thread.currentThread().getName());

                this.start();
            }

            //初始化接收端
            DeviceFactory.build();

        } catch (Exception e) {
            Logger.error("AppWebSocketService startThread", e);
            Logger.d(LOG_TAG, e.getMessage());
        }
    }

    public void stopService() {
        try {
            stopServer();

            if (!this.isInterrupted()) {
                this.interrupt();
            }

            DeviceFactory.clear();
        } catch (Exception e) {
            Logger.error("AppWebSocketService stopThread", e);

            Logger.d(LOG_TAG, e.getMessage());
        }
    }

    public void startServer() {
        try {
            if (null == server) {
                server = new AppWebSocketServer(port);
                server.setReuseAddr(true);
            }

            // The server only starts when this thread is alive, as it is inside run; calling
            // startServer before start creates the server but leaves it stopped.
            if (this.isAlive()) {
                server.start();
            }
        } catch (IllegalStateException e) {
            Logger.error("startServer", e);

            Logger.d(LOG_TAG, "startServer" + e.getStackTrace());
        } catch (Exception e) {
            Logger.error("startServer", e);

            Logger.d(LOG_TAG, "startServer" + e.getStackTrace());
        }
    }

    public void stopServer() {
        try {
            if (null != server) {
                server.stop();
                server = null;
            }
        } catch (InterruptedException e) {
            Logger.error("stopServer", e);

            Logger.d(LOG_TAG, "stopServer" + e.getStackTrace());
        } catch (Exception e) {
            Logger.error("stopServer", e);

            Logger.d(LOG_TAG, "stopServer" + e.getStackTrace());
        }
    }

    @Override
    public void run() {
        startServer();
    }
}
