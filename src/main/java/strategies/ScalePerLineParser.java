/*
 * Accumulates serial bytes across calls and parses only complete newline-terminated lines with the
 * shared regex parse.
 */
package strategies;

import convert.ByteConverter;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <PRE>
 * 每一行的解析器
 *
 */
public class ScalePerLineParser extends ScaleDataParserBase {
    /**
     * Persists between calls, so a line split across reads is joined; bytes after the last newline
     * wait for the next read.
     */
    private List<Byte> buffer = new ArrayList<>();


    /**
     * 將讀到的Bytes存放在buffer，遇到換行時取出該行
     *
     * @param readBuffer readBuffer
     */
    private String handleBuffer(byte[] readBuffer) {
        String line = null;
        for (byte b : readBuffer) {
            this.buffer.add(b);

            // 處理換行字符
            if (b == '\n') {
                // If one read holds several lines, each is cut off here but only the last complete
                // one is returned. The returned line includes its newline.
                line = convertBufferToString();
                this.buffer.clear();
            }
        }
        return line;
    }

    /**
     * 將ＢＵＦＦＥＲ轉成字串
     *
     * @return 字串
     */
    private String convertBufferToString() {
        return new String(ByteConverter.convert(this.buffer), StandardCharsets.UTF_8);
    }

    public void parseData(DataInputStream in) throws Exception {
        byte[] readBuffer = this.read(in);
        if (readBuffer.length > 0) {
            String line = this.handleBuffer(readBuffer);
            if (line != null) this.parse(line);
        }
    }
}
