/*
 * Base for scale parsers that turn serial input into a weight and unit on a shared receiver.
 * Subclasses implement parseData, typically reading with read and passing the text to parse, which
 * takes the first number that is followed by letters.
 */
package strategies;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <PRE>
 * 解析電子秤回傳回來的多Bytes裝成字串，並由使用者自己定義解析方式
 *
 */
public abstract class ScaleDataParserBase {

    /**
     * 接收器
     */
    protected ScaleReceiverBase receiver;

    /**
     * Method 定義解析哪一行，並轉換該資料放入receiver
     *
     * @param in
     * @throws Exception
     */
    public abstract void parseData(DataInputStream in) throws Exception;

    /**
     * Setter
     *
     * @param receiver
     */
    public void setReceiver(ScaleReceiverBase receiver) {
        this.receiver = receiver;
    }

    /**
     * Method 解釋
     *
     * @param data
     */
    protected void parse(String data) {
        // Parse the weight and unit
        String regex = "([-+]?\\d+(?:\\.\\d+)?)[\\s,]*([a-zA-Z]+)";
        // For "W: -1.25,kg" the first match gives weight -1.25 and unit "KG". A sign separated
        // from its digits by a space is not captured.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(data);

        if (matcher.find()) {
            String weight = matcher.group(1);
            String unit = matcher.group(2);
            this.receiver.setAmt(Double.parseDouble(weight));
            this.receiver.setUnit(unit.toUpperCase());
        }

        // The raw text is stored even when nothing matched, so the receiver keeps the last input
        // seen.
        receiver.buffer = data;
    }

    /**
     * Method 讀取目前可用的所有Bytes
     *
     * @param in input
     */
    protected byte[] read(DataInputStream in) throws IOException {
        byte[] readBuffer = new byte[0];
        // available() can return 0, which gives an empty array instead of blocking; readFully then
        // reads just the counted bytes.
        int availableData = in.available();
        if (availableData > 0) {
            readBuffer = new byte[availableData];
            in.readFully(readBuffer);
        }
        return readBuffer;
    }
}
