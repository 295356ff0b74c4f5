/*
 * Blocks until exactly seven bytes arrive and stores them as text in the receiver's buffer without
 * setting a weight or unit.
 */
package strategies;

import java.io.DataInputStream;

/**
 * <PRE>
 * ModbusRTU的解析器
 *
 */
public class ScaleModbusRTUParser extends ScaleDataParserBase {

    byte[] readPacket = {0x01, 0x03, 0x00, 0x00, 0x00, 0x02, (byte) 0xCA, (byte) 0xC1};

    @Override
    public void parseData(DataInputStream in) throws Exception {
        byte[] buffer = new byte[7];
        in.readFully(buffer);
        String recvData = new String(buffer);
        receiver.buffer = recvData;
    }
}
