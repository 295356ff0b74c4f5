/*
 * Describes one device's identity, connection and printing settings. It is built either by
 * constructors and chainable setters or from a JSON object. toJson writes the scalar fields and
 * adds nested comm and sticker objects only when they are set. initByJson reads the same key names
 * back, and neither method includes brand. The is... methods compare the type or connection type
 * so that callers can branch on the kind of device.
 */
package device;

import org.json.JSONObject;

/**
 * <PRE>
 * 裝置設定檔
 *
 */
public class DeviceConfig {
    /**
     * 裝置名字
     */
    public String name;
    /**
     * 裝置Code
     */
    public String code;
    /**
     * 裝置廠牌
     */
    public String brand;
    /**
     * 裝置機種
     */
    public String machine;
    /**
     * 裝置類型
     */
    public DeviceType type;
    /**
     * 裝置連線類型
     */
    public DeviceConnectionType connectionType;
    /**
     * 對方IP
     */
    public String ip;
    /**
     * 對方Port
     */
    public int port = 9100;
    /**
     * 指令集翻譯
     */
    public String parser;
    /**
     * 目前是否為開發者模式
     */
    public boolean isDevelopmentMode = false;
    /**
     * 切圖預設邊距
     */
    public int imgCutPreWrap = 5;

    /**
     * Set through setCash and carried in JSON under the key isCash; nothing in this class reads
     * it.
     */
    public boolean isCash = false;

    /**
     * 貼紙參數
     */
    public StickerParameter sticker = null;

    /**
     * 通訊埠參數
     */
    public CommParameter comm = null;

    /**
     * 品牌的Setter
     *
     * @param brand
     * @return
     */
    public DeviceConfig setBrand(String brand) {
        // Each setter returns this so calls can be chained, for example new DeviceConfig(code,
        // name, type).setIp(ip).setPort(9100).
        this.brand = brand;
        return this;
    }

    /**
     * 機種的Setter
     *
     * @param machine
     * @return
     */
    public DeviceConfig setMachine(String machine) {
        this.machine = machine;
        return this;
    }

    /**
     * 類型的Setter
     *
     * @param type
     * @return
     */
    public DeviceConfig setType(DeviceType type) {
        this.type = type;
        return this;
    }

    /**
     * Ip的Setter
     *
     * @param ip
     * @return
     */
    public DeviceConfig setIp(String ip) {
        this.ip = ip;
        return this;
    }

    /**
     * 是否為現金的Setter
     *
     * @param isCash
     * @return
     */
    public DeviceConfig setCash(boolean isCash) {
        this.isCash = isCash;
        return this;
    }

    /**
     * Port的Setter
     *
     * @param port
     * @return
     */
    public DeviceConfig setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * 切圖預設空白的Setter
     *
     * @param imgCutPreWrap
     * @return
     */
    public DeviceConfig setImgCutPreWrap(int imgCutPreWrap) {
        this.imgCutPreWrap = imgCutPreWrap;
        return this;
    }

    /**
     * 裝置建構子
     *
     * @param code 裝置Code
     * @param name 裝置名稱
     * @param type 裝置類型
     */
    public DeviceConfig(String code, String name, DeviceType type) {
        // Leaves connectionType null, so isCommPort, isLanPort and isGodexDT2 all return false
        // until it is set, for example through initByJson.
        this.code = code;
        this.name = name;
        this.type = type;
    }

    /**
     * 裝置建構子
     *
     * @param code    裝置code
     * @param name    裝置名稱
     * @param type    裝置類型
     * @param machine 機種
     * @param ip      對方IP
     * @param port    對方Port
     */
    public DeviceConfig(String code, String name, DeviceType type, String machine, String ip, int port) {
        // Fills the network target but, like the shorter constructor, leaves connectionType null.
        this.code = code;
        this.name = name;
        this.type = type;
        this.machine = machine;
        this.ip = ip;
        this.port = port;
    }

    /**
     * 裝置建構子
     *
     * @param code 裝置code
     * @param name 裝置名稱
     * @param type 裝置類型
     * @param comm 通訊埠參數
     */
    public DeviceConfig(String code, String name, DeviceType type, CommParameter comm) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.comm = comm;
        // Only this constructor sets the connection type, since a comm parameter means a serial
        // connection.
        this.connectionType = DeviceConnectionType.Comm;
    }

    /**
     * 裝置建構子
     *
     * @param config 裝置參數
     */
    public DeviceConfig(JSONObject config) {
        // Fields absent from the JSON keep their declared defaults, such as port 9100 and
        // imgCutPreWrap 5.
        this.initByJson(config);
    }

    /**
     * Method 判斷裝置是否為貼紙機
     *
     * @return boolean 是否為貼紙機
     */
    public boolean isSticker() {
        // Enum constants are singletons, so == is enough; a null type gives false.
        return this.type == DeviceType.STICKER;
    }

    /**
     * Method 判斷裝置是否為電子秤
     *
     * @return boolean 是否為電子秤
     */
    public boolean isScale() {
        return this.type == DeviceType.SCALE;
    }

    /**
     * Method 判斷裝置是否為通訊埠連線
     *
     * @return boolean 是否為通訊埠連線
     */
    public boolean isCommPort() {
        return this.connectionType == DeviceConnectionType.Comm;
    }

    public boolean isLanPort() {
        return this.connectionType == DeviceConnectionType.Lan;
    }

    public boolean isGodexDT2() {
        return this.connectionType == DeviceConnectionType.Godex_DT2;
    }

    /**
     * 輸出Json
     *
     * @return json
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        obj.put("name", this.name);
        obj.put("code", this.code);
        obj.put("machine", this.machine);
        // type and connectType are put as enum values. initByJson reads them back as strings and
        // resolves them with valueOf, so the text must hold an exact constant name.
        obj.put("type", this.type);
        obj.put("connectType", this.connectionType);
        obj.put("ip", this.ip);
        obj.put("port", this.port);
        obj.put("parser", this.parser);
        obj.put("isCash", this.isCash);
        obj.put("isDevelopmentMode", this.isDevelopmentMode);
        obj.put("imgCutPreWrap", this.imgCutPreWrap);

        // The comm and sticker objects are written only when set, which matches initByJson
        // building them only when their keys exist.
        if (this.comm != null) {
            JSONObject commParameter = new JSONObject();
            commParameter.put("portName", this.comm.portName);
            commParameter.put("baudRate", this.comm.baudRate);
            commParameter.put("dataBit", this.comm.dataBit);
            commParameter.put("stopBit", this.comm.stopBit);
            commParameter.put("parity", this.comm.parity);
            obj.put("comm", commParameter);
        }

        if (this.sticker != null) {
            JSONObject stickerParameter = new JSONObject();
            stickerParameter.put("width", this.sticker.width);
            stickerParameter.put("height", this.sticker.height);
            stickerParameter.put("dark", this.sticker.dark);
            stickerParameter.put("speed", this.sticker.speed);
            stickerParameter.put("mode", this.sticker.mode);
            stickerParameter.put("gap", this.sticker.gap);
            stickerParameter.put("top", this.sticker.top);
            obj.put("sticker", stickerParameter);
        }

        return obj;
    }

    /**
     * Method 把Json資料拆解裝置透過json接收裝置參數
     *
     * @param obj
     */
    public void initByJson(JSONObject obj) {
        // Each key is applied only if present, so a partial object updates just those fields. A
        // key that is present but holds the wrong JSON type makes its get call throw.
        if (obj.has("name")) this.name = obj.getString("name");
        if (obj.has("code")) this.code = obj.getString("code");
        if (obj.has("machine")) this.machine = obj.getString("machine");
        // valueOf throws IllegalArgumentException for a name that is not a constant, for example a
        // lower-case "sticker".
        if (obj.has("type")) this.type = DeviceType.valueOf(obj.getString("type"));
        if (obj.has("connectType")) this.connectionType = DeviceConnectionType.valueOf(obj.getString("connectType"));
        if (obj.has("ip")) this.ip = obj.getString("ip");
        if (obj.has("port")) this.port = obj.getInt("port");
        if (obj.has("parser")) this.parser = obj.getString("parser");
        if (obj.has("isCash")) this.isCash = obj.getBoolean("isCash");
        if (obj.has("isDevelopmentMode")) this.isDevelopmentMode = obj.getBoolean("isDevelopmentMode");
        if (obj.has("imgCutPreWrap")) this.imgCutPreWrap = obj.getInt("imgCutPreWrap");

        // portName may be absent, and then it stays null, but baudRate, dataBit, stopBit and
        // parity are required. Reading a comm object does not set connectionType, which comes only
        // from connectType.
        if (obj.has("comm")) {
            JSONObject commObj = obj.getJSONObject("comm");
            String portName = commObj.has("portName") ? commObj.getString("portName") : null;
            int baudRate = commObj.getInt("baudRate");
            int dataBit = commObj.getInt("dataBit");
            int stopBit = commObj.getInt("stopBit");
            int parity = commObj.getInt("parity");
            this.comm = new CommParameter(portName, baudRate, dataBit, stopBit, parity);
        }

        if (obj.has("sticker")) {
            JSONObject stickerObj = obj.getJSONObject("sticker");
            // A fresh StickerParameter replaces any earlier one. All seven keys must be present as
            // strings, so its field defaults never survive a JSON load.
            this.sticker = new StickerParameter();
            this.sticker.width = stickerObj.getString("width");
            this.sticker.height = stickerObj.getString("height");
            this.sticker.dark = stickerObj.getString("dark");
            this.sticker.speed = stickerObj.getString("speed");
            this.sticker.mode = stickerObj.getString("mode");
            this.sticker.gap = stickerObj.getString("gap");
            this.sticker.top = stickerObj.getString("top");
        }
    }
}
