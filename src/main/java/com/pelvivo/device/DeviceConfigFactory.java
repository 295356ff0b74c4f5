package com.pelvivo.device;

import device.CommParameter;
import device.DeviceConfig;
import device.DeviceConnectionType;
import device.DeviceType;

import java.util.Arrays;

/**
 * <PRE>
 * 裝置設定視窗的選項，並由選取的值建立裝置設定檔
 *
 */
public class DeviceConfigFactory {

	/**
	 * 開發模式選項，第0項為否
	 */
	public static String[] developmentModes = { "否", "是" };

	/**
	 * 解析模式選項，即 DeviceFactory 建立的解析器
	 */
	public static String[] parsers = { "ScaleDataParser", "ScalePerLineParser", "ScaleCompareByteParser", "ScaleModbusRTUParser" };

	/**
	 * 連線方式選項
	 */
	public static String[] connections = Arrays.stream(DeviceConnectionType.values()).map(Enum::name).toArray(String[]::new);

	/**
	 * 鮑率選項，預設值放第一項
	 */
	public static String[] baudRates = { "9600", "1200", "2400", "4800", "19200", "38400", "57600", "115200" };

	/**
	 * 資料位元選項，預設值放第一項
	 */
	public static String[] dataBits = { "8", "7", "6", "5" };

	/**
	 * 停止位元選項
	 */
	public static String[] stopBits = { "1", "2" };

	/**
	 * 同位元檢查選項，索引即 CommParameter.parity (javax.comm PARITY_NONE 0 ~ PARITY_SPACE 4)
	 */
	public static String[] parities = { "NONE", "ODD", "EVEN", "MARK", "SPACE" };

	/**
	 * 開發模式對應的選項
	 *
	 * @param isDevelopmentMode 是否為開發模式
	 * @return 選項
	 */
	public static String getIsDevelopmentModeChoice(boolean isDevelopmentMode) {
		// setMode tests against developmentModes[1], so the order of the two entries decides their
		// meaning.
		return developmentModes[isDevelopmentMode ? 1 : 0];
	}

	/**
	 * 解析器對應的選項，未設定時為第一項
	 *
	 * @param parser 解析器名稱
	 * @return 選項
	 */
	public static String getParserChoice(String parser) {
		// A null or unknown parser name falls back to parsers[0].
		return Arrays.asList(parsers).contains(parser) ? parser : parsers[0];
	}

	/**
	 * 建立裝置設定檔
	 *
	 * @param code 裝置Code
	 * @param name 裝置名稱
	 * @param type 裝置類型 (DeviceType名稱)
	 * @return 裝置設定檔
	 */
	public static DeviceConfig create(String code, String name, String type) {
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null.
		return new DeviceConfig(code, name, DeviceType.valueOf(type));
	}

	/**
	 * 設定連線方式、解析器與開發模式
	 *
	 * @param config          裝置設定檔
	 * @param connection      連線方式選項
	 * @param parser          解析模式選項
	 * @param developmentMode 開發模式選項
	 * @return 裝置設定檔
	 */
	public static DeviceConfig setMode(DeviceConfig config, String connection, String parser, String developmentMode) {
		// This throws for a name that is not a DeviceConnectionType.
		config.connectionType = DeviceConnectionType.valueOf(connection);
		config.parser = parser;
		// Anything other than "是", including null, means false.
		config.isDevelopmentMode = developmentModes[1].equals(developmentMode);
		return config;
	}

	/**
	 * 設定通訊埠參數
	 *
	 * @param config   裝置設定檔
	 * @param portName 埠號名字
	 * @param baudRate 鮑率選項
	 * @param dataBit  資料位元選項
	 * @param stopBit  停止位元選項
	 * @param parity   同位元檢查選項
	 * @return 裝置設定檔
	 */
	public static DeviceConfig setCommParameter(DeviceConfig config, String portName, String baudRate, String dataBit, String stopBit, String parity) {
		// Non-numeric values throw NumberFormatException. A parity not in the list gives indexOf
		// -1. For example, "EVEN" gives 2.
		config.comm = new CommParameter(portName, Integer.parseInt(baudRate), Integer.parseInt(dataBit),
				Integer.parseInt(stopBit), Arrays.asList(parities).indexOf(parity));
		return config;
	}
}
