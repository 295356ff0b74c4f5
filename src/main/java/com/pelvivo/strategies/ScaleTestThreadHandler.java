/*
 * Test polling loop: while the device runs, it pushes the receiver's JSON to the current WebSocket
 * session, calls the operator's handle() when work is queued, then sleeps suspension milliseconds;
 * with no connection it returns at once.
 */
package com.pelvivo.strategies;

import org.java_websocket.WebSocket;

import strategies.ScaleThreadHandler;

public class ScaleTestThreadHandler extends ScaleThreadHandler {

    public ScaleTestThreadHandler(long suspension) {
        super(suspension);
    }

    @Override
    public void handle() {
        if (this.connection == null) {
            return;
        }
        while (this.device.isRun()) {
            // 推送數據給前端
            this.publish();
            if (this.device.hasQueue()) {
                this.device.operator.handle();
            }
            try {
                Thread.sleep(this.suspension);
            } catch (InterruptedException ex) {
            }
        }
    }

    @Override
    protected void publish() {
        WebSocket session = this.device.getSession();
        if (session != null) {
            try {
                session.send(this.receiver.getData().toString());
            } catch (Exception e) {
                // Only a closed session is cleared, so later publishes skip sending until one is
                // set again.
                if (session.isClosed()) {
                    this.device.setSession(null);
                }
                e.printStackTrace();
            }
        }
    }
}
