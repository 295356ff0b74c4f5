package strategies;

import org.json.JSONObject;

/**
 * <PRE>
 * 接收器父類別，保存解析器解析出的重量與單位
 *
 */
public abstract class ScaleReceiverBase implements SerialPortEventHandlerInterface {

    /**
     * 解析器
     */
    protected ScaleDataParserBase parser;
    /**
     * 名稱
     */
    protected String name;
    /**
     * 最後收到的原始資料
     */
    protected String buffer = "";
    /**
     * 重量
     */
    protected double amt = 0;
    /**
     * 單位
     */
    protected String unit = "";

    /**
     * 建構子，並將自己設為解析器的接收器
     *
     * @param parser 解析器
     * @param name   名稱
     */
    public ScaleReceiverBase(ScaleDataParserBase parser, String name) {
        this.parser = parser;
        this.name = name;
        // This hands out this before any subclass constructor has run. A null parser throws here.
        this.parser.setReceiver(this);
    }

    /**
     * Setter
     *
     * @param amt 重量
     */
    public void setAmt(double amt) {
        this.amt = amt;
    }

    /**
     * Setter
     *
     * @param unit 單位
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Getter
     *
     * @return 單位
     */
    public String getUnit() {
        return this.unit;
    }

    /**
     * 輸出推送給前端的資料
     *
     * @return {success, message, data: {name, buffer, amt, unit}}
     */
    @Override
    public JSONObject getData() {
        JSONObject message = new JSONObject();
        JSONObject json = new JSONObject();
        message.put("success", true);
        message.put("message", "");
        // json is filled after it is put into message. Because message holds the same object, the
        // fields still appear in the output.
        message.put("data", json);
        json.put("name", this.name);
        json.put("buffer", this.buffer);
        // Before any reading is stored, amt is 0 and unit is "".
        json.put("amt", this.amt);
        json.put("unit", this.unit);
        return message;
    }
}
