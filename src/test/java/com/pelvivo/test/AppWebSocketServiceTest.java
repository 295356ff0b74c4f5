/*
 * Starts the WebSocket service on port 1222 with a single scale device configured.
 */
package com.pelvivo.test;

import com.pelvivo.AppWebSocketService;
import com.pelvivo.device.DeviceFactory;

import device.CommParameter;
import device.DeviceConfig;
import device.DeviceConnectionType;
import device.DeviceType;

import org.junit.jupiter.api.Test;

public class AppWebSocketServiceTest {
    @Test
    void serviceTest() {
        // Clearing the shared config map first leaves this serial scale on COM1 as the only
        // device, stored under its code.
        DeviceFactory.configs.clear();
        CommParameter commParameter = new CommParameter("COM1", 9600, 8, 1, 0);
        DeviceConfig config = new DeviceConfig("大磅秤", "大磅秤", DeviceType.SCALE, commParameter);
        config.connectionType = DeviceConnectionType.Comm;
        DeviceFactory.configs.put(config.code, config);

        AppWebSocketService appWebSocketService = new AppWebSocketService(1222);
        appWebSocketService.startService();
        // Printed once startService returns.
        System.out.println("end");
    }
}
