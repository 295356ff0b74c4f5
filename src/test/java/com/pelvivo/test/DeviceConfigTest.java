/*
 * Exercises DeviceConfig by printing: one test prints a connection type's string form, the other
 * builds a JSON object field by field from a serial scale config and prints it.
 */
package com.pelvivo.test;

import device.CommParameter;
import device.DeviceConfig;
import device.DeviceConnectionType;
import device.DeviceType;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class DeviceConfigTest {
    @Test
    void loadDevice() {
        System.out.println(DeviceConnectionType.Comm.toString());
    }

    @Test
    void saveDevice() {
        DeviceConfig config = new DeviceConfig("大磅秤", "大磅秤", DeviceType.SCALE, new CommParameter("COM1", 9600, 8, 1, 0));
        JSONObject obj = new JSONObject();
        // Set before the puts below so connectType records Comm.
        config.connectionType = DeviceConnectionType.Comm;
        obj.put("name", config.name);
        obj.put("code", config.code);
        obj.put("machine", config.machine);
        obj.put("type", config.type);
        obj.put("connectType", config.connectionType);
        obj.put("isCash", config.isCash);
        obj.put("ip", config.ip);
        obj.put("port", config.port);
        obj.put("imgCutPreWrap", config.imgCutPreWrap);
        // The comm and sticker blocks are added only when non-null, so either nested object can be
        // absent from the output.
        if (config.comm != null) {
            JSONObject commParameter = new JSONObject();
            commParameter.put("portName", config.comm.portName);
            commParameter.put("baudRate", config.comm.baudRate);
            commParameter.put("dataBit", config.comm.dataBit);
            commParameter.put("stopBit", config.comm.stopBit);
            commParameter.put("parity", config.comm.parity);
            obj.put("comm", commParameter);
        }
        if (config.sticker != null) {
            JSONObject stickerParameter = new JSONObject();
            stickerParameter.put("width", config.sticker.width);
            stickerParameter.put("height", config.sticker.height);
            stickerParameter.put("dark", config.sticker.dark);
            stickerParameter.put("speed", config.sticker.speed);
            stickerParameter.put("mode", config.sticker.mode);
            stickerParameter.put("gap", config.sticker.gap);
            stickerParameter.put("top", config.sticker.top);
            obj.put("sticker", stickerParameter);
        }
        // toString gives compact single-line JSON; org.json does not keep the insertion order of
        // keys.
        System.out.println(obj.toString());
    }
}
