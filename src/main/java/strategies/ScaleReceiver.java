/*
 * Reacts to serial-port events by passing the input stream to its parser when the event is
 * DATA_AVAILABLE.
 */
package strategies;

import java.io.DataInputStream;

import javax.comm.SerialPortEvent;

/**
 * <PRE>
 * 接收器
 *
 */
public class ScaleReceiver extends ScaleReceiverBase {

    /**
     * 建構子
     *
     * @param parser 解析器
     * @param name   名稱
     */
    public ScaleReceiver(ScaleDataParserBase parser, String name) {
        super(parser, name);
    }

    /**
     * 接收的行為
     *
     * @param event
     * @param in
     */
    public void handle(SerialPortEvent event, DataInputStream in) throws Exception {
        try {
            // Other event types are ignored. Parser exceptions are printed and not passed on, so a
            // bad read never reaches the caller.
            switch (event.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:
                    this.parser.parseData(in);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
