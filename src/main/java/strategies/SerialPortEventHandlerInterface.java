/*
 * Contract for a strategy that handles a serial port event, given the port's input stream, and
 * returns its data as a JSON object.
 */
package strategies;

import java.io.DataInputStream;

import javax.comm.SerialPortEvent;

import org.json.JSONObject;

public interface SerialPortEventHandlerInterface {
    void handle(SerialPortEvent serialPortEvent, DataInputStream input) throws Exception;
    JSONObject getData();
}
