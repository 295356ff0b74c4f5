/*
 * Base of Cash, Printer, Scale and Sticker: cash() encodes the "&cash#" marker for the configured
 * machine, sends it, then calls PrintClient.say and sets the ON icon.
 */
package com.pelvivo.strategies;

import com.pelvivo.Logger;
import com.pelvivo.PrintClient;

import strategies.DeviceCommandOperator;

public abstract class DeviceStrategyOperator extends DeviceCommandOperator {
    private static final String LOG_TAG = "";

    public void cash() {
        device.sender.send(convert(PrintClient.esc.encode("&cash#", device.config.machine)));
        PrintClient.say("開錢櫃");
        PrintClient.changeIcon(PrintClient.ICON_ON);
    }

    protected void consolePrint(String msg) {
        Logger.d(LOG_TAG, msg);
    }
}
