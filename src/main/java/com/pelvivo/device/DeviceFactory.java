/*
 * Turns the static configs map into running Device objects and keeps them by code. build walks
 * configs in insertion order. For each entry it puts together a serial or LAN connection, a thread
 * handler, a DataSender and an operator chosen by device type, then starts the device. clear
 * closes the devices and drops them. Scales also get a parser and a receiver, and development mode
 * swaps in test receiver and handler classes.
 */
package com.pelvivo.device;

import com.pelvivo.Logger;
import com.pelvivo.strategies.Cash;
import com.pelvivo.strategies.Printer;
import com.pelvivo.strategies.Scale;
import com.pelvivo.strategies.ScaleTestReceiver;
import com.pelvivo.strategies.ScaleTestThreadHandler;
import com.pelvivo.strategies.Sticker;

import communication.Comm;
import communication.CommunicationBase;
import communication.DataSender;
import communication.Lan;

import device.CommParameter;
import device.Device;
import device.DeviceConfig;

import java.util.LinkedHashMap;

import strategies.DeviceCommandOperator;
import strategies.DeviceThreadHandler;
import strategies.DeviceThreadHandlerBase;
import strategies.ScaleCompareByteParser;
import strategies.ScaleDataParser;
import strategies.ScaleDataParserBase;
import strategies.ScaleModbusRTUParser;
import strategies.ScalePerLineParser;
import strategies.ScaleReceiver;
import strategies.ScaleThreadHandler;

/**
 * <PRE>
 * 依裝置設定檔建立並啟動裝置
 *
 */
public class DeviceFactory {
	private static final String LOG_TAG = "DeviceFactory";

	/**
	 * 執行緒每輪暫停時間(ms)
	 */
	private static final long SUSPENSION = 500L;

	/**
	 * 裝置設定檔，code 對應設定檔，保持加入順序
	 */
	public static LinkedHashMap<String, DeviceConfig> configs = new LinkedHashMap<>();

	/**
	 * 已啟動的裝置，code 對應裝置
	 */
	private static LinkedHashMap<String, Device> devices = new LinkedHashMap<>();

	/**
	 * 依每個設定檔建立裝置並啟動
	 */
	public static void build() {
		// A code already in devices has its entry replaced by the new device; calling clear first
		// closes the earlier ones.
		configs.forEach((code, config) -> {
			Device device = fCreateDevice(config);
			devices.put(code, device);
			device.start();
			Logger.d(LOG_TAG, "啟動裝置:" + code);
		});
	}

	/**
	 * 關閉並移除所有裝置
	 */
	public static void clear() {
		// Each device is closed and then the map is emptied, so getDevice returns null afterwards.
		devices.forEach((code, device) -> device.close());
		devices.clear();
	}

	/**
	 * 依 code 取得裝置
	 *
	 * @param code 裝置Code
	 * @return 裝置，不存在時為 null
	 */
	public static Device getDevice(String code) {
		return devices.get(code);
	}

	/**
	 * 取得錢櫃裝置
	 *
	 * @return 設定為現金的裝置，不存在時為 null
	 */
	public static Device getCashDevice() {
		for (Device device : devices.values()) {
			// Returns the first cash device in start order.
			if (device.config.isCash) {
				return device;
			}
		}
		return null;
	}

	/**
	 * 依設定檔組出裝置
	 *
	 * @param config 裝置設定檔
	 * @return 裝置
	 */
	private static Device fCreateDevice(DeviceConfig config) {
		CommunicationBase connection;
		if (config.isCommPort()) {
			CommParameter comm = config.comm;
			connection = new Comm(comm.portName, comm.baudRate, comm.dataBit, comm.stopBit, comm.parity);
		} else {
			// Any config that isn't a COM port gets a LAN connection built from ip and port.
			connection = new Lan(config.ip, config.port);
		}

		DeviceThreadHandlerBase threadHandler;
		if (config.isScale()) {
			// 接收器要在建立 Device 前設給 Comm，ScaleThreadHandler.setDevice 會讀取
			ScaleDataParserBase parser = fCreateParser(config.parser);
			ScaleReceiver receiver = config.isDevelopmentMode ? new ScaleTestReceiver(parser, config.name) : new ScaleReceiver(parser, config.name);
			// Only a Comm connection gets the receiver attached here.
			if (connection instanceof Comm) {
				((Comm) connection).setReceiver(receiver);
			}
			// Both handlers pause SUSPENSION, 500 ms, each round.
			threadHandler = config.isDevelopmentMode ? new ScaleTestThreadHandler(SUSPENSION) : new ScaleThreadHandler(SUSPENSION);
		} else {
			threadHandler = new DeviceThreadHandler(SUSPENSION);
		}

		return new Device(config, threadHandler, connection, new DataSender(), fCreateOperator(config));
	}

	/**
	 * 依裝置類型建立指令操作器
	 *
	 * @param config 裝置設定檔
	 * @return 指令操作器
	 */
	private static DeviceCommandOperator fCreateOperator(DeviceConfig config) {
		switch (config.type) {
			case PRINTER:
			case EI_PRINTER:
				return new Printer();
			case STICKER:
				return new Sticker();
			case SCALE:
				return new Scale();
			// Any type other than the four listed gets the Cash operator.
			default:
				return new Cash();
		}
	}

	/**
	 * 依 config.parser 名稱建立解析器，未設定時為 ScaleDataParser
	 *
	 * @param parser 解析器名稱
	 * @return 解析器
	 */
	private static ScaleDataParserBase fCreateParser(String parser) {
		// String.valueOf turns null into "null", so the switch doesn't throw; null and unknown
		// names both give ScaleDataParser.
		switch (String.valueOf(parser)) {
			case "ScalePerLineParser":
				return new ScalePerLineParser();
			case "ScaleCompareByteParser":
				return new ScaleCompareByteParser();
			case "ScaleModbusRTUParser":
				return new ScaleModbusRTUParser();
			default:
				return new ScaleDataParser();
		}
	}
}
