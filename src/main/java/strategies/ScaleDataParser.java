/*
 * Reads whatever bytes are ready, decodes them as UTF-8 and hands the text to the shared regex
 * parse. An empty read leaves the receiver untouched.
 */
package strategies;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

/**
 * <PRE>
 * 解析電子秤回傳回來的字串
 *
 */
public class ScaleDataParser extends ScaleDataParserBase {

    @Override
    public void parseData(DataInputStream in) throws Exception {
        byte[] readBuffer = read(in);
        if (readBuffer.length > 0) {
            String data = new String(readBuffer, StandardCharsets.UTF_8);
            this.parse(data);
        }
    }
}
