/*
 * Dispatches print commands to the device sender. receive checks command[1] for "cash", then sorts
 * command[2]: Base64 image pieces are cached until an image-print command sends the built image,
 * "&init#" text goes straight to the ESC encoder, and other text is either queued for handle() on
 * a LAN-port config or encoded and sent at once.
 */
package com.pelvivo.strategies;

import com.pelvivo.CommandESC;
import com.pelvivo.PrintClient;
import com.pelvivo.convert.CommandConvert;
import com.pelvivo.esc.QRCode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Printer extends DeviceStrategyOperator {
    private static final String LOG_TAG = "PrinterDeviceOperator";

    @Override
    public void handle(int i, String[] command) {
        return;
    }

    @Override
    public void handle() {
        String[] command = device.getQueues();
        // A QR-code command is ESC-encoded as one piece; otherwise each element from index 2 on is
        // sent separately, so a five-element command gives three sends.
        if (QRCode.isQRCodeCommand(command[2])) {
            handleEI(command);//單張列印
        } else {
            for (int i = 2; i < command.length; i++) {
                String str = CommandConvert.cmEncode(command[i]);
                device.sender.send(convert(str));
            }
        }
    }

    @Override
    public String receive(String[] command) {
        if (command[1].equals("cash")) {
            this.cash();
            this.consolePrint("cash");
            return "Cash Finish";
        } else {
            long stime = System.currentTimeMillis();
            // Fragment and start pieces are only cached; printing happens when an image-print
            // command arrives.
            if (command.length >= 3 && CommandESC.isPrintBase64Img(command[2])) {//開始傳送圖片
                printImage(command);//單張列印
            } else if (CommandESC.isBase64ImgFragment(command[2]) || CommandESC.isStartBase64Img(command[2])) {//圖片Base64片段
                CommandESC.cachedBase64Img(command[2]);
            } else if (command[2].indexOf("&init#") != -1) {//單張列印
                handleEI(command);
            } else {
                if (this.device.config.isLanPort()) {
                    this.device.addQueues(command);
                } else {
                    handleNormal(command);
                }
            }
            long etime = System.currentTimeMillis();
            // Elapsed milliseconds for the chosen branch; a queued LAN command counts only the
            // enqueue.
            this.consolePrint("Print EI:" + String.valueOf(etime - stime));
            return "Print Finish";
        }
    }

    protected void printImage(String[] command) {
        // The piece in command[2] is cached first so the image built from the cache includes it.
        CommandESC.cachedBase64Img(command[2]);//Base64
        ByteArrayOutputStream out = CommandESC.getImgOutputStream(CommandESC.getCacheBase64Img(), device.config.imgCutPreWrap);
        this.device.sender.send(out.toByteArray());
    }

    public void handleEI(String[] command) {
        consolePrint("handleEI 執行列印命令" + command[0]);
        ArrayList<Byte> temp = PrintClient.esc.encode(command[2], device.config.machine);
        device.sender.send(convert(temp));
    }

    public void handleNormal(String[] command) {
        consolePrint("handleNormal 執行列印命令" + command[0]);
        String str = CommandConvert.cmEncodeNormal(command[2]);
        device.sender.send(convert(str));
    }
}
