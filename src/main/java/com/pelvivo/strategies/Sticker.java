/*
 * receive only queues the command; handle() later sends the text after "base64," in command[2].
 */
package com.pelvivo.strategies;

public class Sticker extends DeviceStrategyOperator {
    private static final String LOG_TAG = "StickerDeviceOperator";

    @Override
    public void handle(int i, String[] command) {
        return;
    }

    @Override
    public void handle() {
        String[] command = this.device.getQueues();
        String[] images;
        if (command.length >= 3) {//開始傳送圖片
            // "data:image/png;base64,AAAA" splits in two and "AAAA" is sent; without the marker
            // nothing is sent.
            images = command[2].split("base64,");
            if (images.length >= 2) {
                this.device.sender.send(convert(images[1]));
            }
        }

    }

    @Override
    public String receive(String[] command) {
        this.device.addQueues(command);
        return "Print Finish";
    }
}
