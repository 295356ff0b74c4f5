/*
 * Sends `CommandESC`-encoded commands to a receipt device over whichever LAN or serial port was
 * set last. It updates `PrintClient`'s icon and status text around each send.
 */
package com.pelvivo;

import java.util.ArrayList;

public class EIreceipt {
    private final String key = "EIreceipt";
    private LanPort lan_port;
    private CommPort comm_port;

    /**
     * Each setter clears the other port, so only one transport is active.
     */
    public void setLanPort(LanPort lan_port) {
        this.lan_port = lan_port;
        this.comm_port = null;
    }

    public void setCommPort(CommPort comm_port) {
        this.comm_port = comm_port;
        this.lan_port = null;
    }

    public void cash() {
        PortPrint("&cash#");
        PrintClient.say("開錢箱");
        PrintClient.changeIcon(PrintClient.ICON_ON);
    }

    /**
     * The serial port is tried first; with neither port set the message is dropped.
     */
    private void PortPrint(String message) {
        ArrayList<Byte> message_b = new CommandESC().encode(message);
        if (comm_port != null) {
            comm_port.sendMsg(message_b);
        } else if (lan_port != null) {
            lan_port.sendMsg(message_b);
        }
    }

    public void print(String[] command) {
        PrintClient.changeIcon(PrintClient.ICON_ACT);
        // Only `command[2]` is sent, and only when `command[1]` equals the key; `command[0]` is
        // just logged. Fewer than three entries throws.
        if (command[1].equals(key)) {
            PrintClient.say("執行列印命令"+command[0]);
            PortPrint(command[2]);
        }
        PrintClient.changeIcon(PrintClient.ICON_ON);
    }
}
