/*
 * Takes a URL-encoded WebSocket text message, decodes it as UTF-8, splits it on ";;" and uses the
 * first field to choose a device. For scale devices it also binds the sending connection to the
 * device and may set a suspension value from the second field. The chosen device's operator
 * produces the reply. Every path sends one reply string, and exceptions are mapped to fixed error
 * texts.
 */
package com.pelvivo;

import com.pelvivo.device.DeviceFactory;

import device.Device;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

public class PosCommandHandler {
	private final static String LOG_TAG = "PosCommandHandler";

	public static void handle(WebSocket conn, String message) {
		String receive = "";
		String result = "Print Finish";
		try {
			receive = URLDecoder.decode(message, "UTF-8");
			Logger.d(LOG_TAG, "訊息:" + receive);
			// An empty message skips device lookup and still replies "Print Finish".
			if (receive != null && !receive.equals("")) {
				result = mapped(conn, receive);
			}
			conn.send(result);
		} catch (UnsupportedEncodingException e) {
			Logger.error(LOG_TAG, e);
			result = "Message Decode Fail";
			conn.send(result);
		} catch (WebsocketNotConnectedException e) {
			Logger.error(LOG_TAG, e);
			result = "Websocket Not Connected";
			conn.send(result);
		} catch (Exception e) {
			result = "Program error";
			conn.send(result);
			Logger.error(result,e);
		}
	}

	public static String mapped(WebSocket conn, String receive) {
		// The leading ";;" puts the first field at r[1]. For example, "s1;;800" becomes ["", "s1",
		// "800"]. A message made only of ";;" splits to an empty array, so r[1] throws and the
		// reply is "Program error".
		String command = ";;" + receive;
		String[] r = command.split(";;");

		String code = r[1];

		// The code "cash" always goes to the cash device; any other code is looked up.
		Device device = (code.equals("cash")) ? DeviceFactory.getCashDevice() : DeviceFactory.getDevice(code);
		if (device != null) {
			setSession(code, conn, device);
			setDeviceSuspension(r, device);
			return device.operator.receive(r);
		}

		return "Mapped Fail";
	}

	private static void setSession(String code, WebSocket conn, Device device) {
		// Only a scale whose configured code matches keeps a session. Any previous connection is
		// closed, so each scale keeps one client.
		if (device.config.isScale() && code.equals(device.config.code)) {
			WebSocket session = device.getSession();
			if (session != null)
				session.close();
			device.setSession(conn);
		}
	}

	private static void setDeviceSuspension(String[] r, Device device) {
		if (device.config.isScale() && r.length >= 3 && !r[2].isEmpty()) {
			// This default applies only when r[2] fails to parse. Parsed values of 50 or less are
			// ignored: "x;;30" changes nothing, while "x;;abc" sets 500.
			long suspension = 500;
			try {
				suspension = Long.parseLong(r[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (suspension > 50) {
				device.setSuspension(suspension);
			}
		}
	}

}
