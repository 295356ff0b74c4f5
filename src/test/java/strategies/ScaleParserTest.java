/*
 * Tests each scale parser by feeding it bytes from in-memory streams and reading the outcome from
 * the ScaleReceiver built on that parser; the receiver's data object holds amt, unit and the raw
 * buffer. The stream helper throws once its bytes run out, so a parser that keeps reading cannot
 * spin at the end, and compare wraps the five-equal-lines parser in one call.
 */
package strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** 磅秤的解析器由秤送來的行取出重量與單位 */
class ScaleParserTest {

	@Test
	void compareByteParserTakesFiveEqualLinesSkippingZeros() throws Exception {
		String zero = "ST,GS,+  0.000kg\r\n";
		String old = "ST,GS,+  2.000kg\r\n";
		String weight = "ST,GS,+  1.250kg\r\n";
		// 四筆相同不算數；重量改變後重新計算，歸零的行不算
		JSONObject data = compare(zero + old.repeat(4) + weight + zero + weight.repeat(2) + zero + weight.repeat(3));
		assertEquals(1.25, data.getDouble("amt"));
		assertEquals("kg", data.getString("unit"));
		// 台斤：斤.兩，16 兩一斤
		data = compare("ST,GS,+ 0. 0.00tl.T\r\n" + "ST,GS,+ 1. 8.00tl.T\r\n".repeat(5));
		assertEquals(1.5, data.getDouble("amt"));
		assertEquals("tl.T", data.getString("unit"));
	}

	@Test
	void compareByteParserStopsAtTheEndOfTheStream() {
		ScaleCompareByteParser parser = new ScaleCompareByteParser();
		ScaleReceiver receiver = new ScaleReceiver(parser, "磅秤");
		byte[] lines = "ST,GS,+  1.250kg\r\n".repeat(2).getBytes(StandardCharsets.UTF_8);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(EOFException.class,
			() -> parser.parseData(new DataInputStream(new ByteArrayInputStream(lines)))));
		// Only two lines arrive, too few for a match before the EOF, so amt stays at its starting
		// 0.
		assertEquals(0, data(receiver).getDouble("amt"));
	}

	@Test
	void modbusRTUParserWaitsForTheWholePacket() throws Exception {
		ScaleModbusRTUParser parser = new ScaleModbusRTUParser();
		ScaleReceiver receiver = new ScaleReceiver(parser, "磅秤");
		byte[] packet = {0x01, 0x03, 0x04, 0x00, 0x00, 0x04, 0x52};
		// 序列埠的資料分段到達：每次最多讀到 3 byte
		parser.parseData(new DataInputStream(new ByteArrayInputStream(packet) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		}));
		assertEquals(new String(packet), data(receiver).getString("buffer"));
	}

	@Test
	void perLineParserParsesEachWholeLine() throws Exception {
		ScalePerLineParser parser = new ScalePerLineParser();
		ScaleReceiver receiver = new ScaleReceiver(parser, "磅秤");
		// A partial line changes nothing. The next chunk completes it, so the buffer joins the
		// held ST,GS,+00 to 12.34kg, and the trailing ST,GS,+00 is carried over to make 13.00 on
		// the third call.
		parser.parseData(stream("ST,GS,+00"));
		assertEquals(0, data(receiver).getDouble("amt"));
		parser.parseData(stream("12.34kg\r\nST,GS,+00"));
		assertEquals(12.34, data(receiver).getDouble("amt"));
		assertEquals("ST,GS,+0012.34kg\r\n", data(receiver).getString("buffer"));
		parser.parseData(stream("13.00kg\r\n"));
		assertEquals(13.0, data(receiver).getDouble("amt"));
	}

	@Test
	void parseReadsSignedDecimalWeightAndUnit() {
		ScaleDataParser parser = new ScaleDataParser();
		ScaleReceiver receiver = new ScaleReceiver(parser, "磅秤");
		// Spaces around the sign and unit are accepted and units come back upper-cased: kg becomes
		// KG, and -0001.50lb gives -1.5 LB.
		parser.parse("ST,GS, +12.34 kg\r\n");
		assertEquals(12.34, data(receiver).getDouble("amt"));
		assertEquals("KG", data(receiver).getString("unit"));
		parser.parse("US,NT,-0001.50lb\r\n");
		assertEquals(-1.5, data(receiver).getDouble("amt"));
		assertEquals("LB", data(receiver).getString("unit"));
		// 沒有重量的行：重量不變，只記下原始資料
		parser.parse("OL\r\n");
		assertEquals(-1.5, data(receiver).getDouble("amt"));
		assertEquals("OL\r\n", data(receiver).getString("buffer"));
	}

	static JSONObject compare(String lines) throws Exception {
		ScaleCompareByteParser parser = new ScaleCompareByteParser();
		ScaleReceiver receiver = new ScaleReceiver(parser, "磅秤");
		parser.parseData(stream(lines));
		return data(receiver);
	}

	static JSONObject data(ScaleReceiver receiver) {
		// Each receiver result nests the parsed values under a data key.
		return receiver.getData().getJSONObject("data");
	}

	/** 讀完就丟出例外，不讓解析器在串流結尾空轉 */
	static DataInputStream stream(String text) {
		return new DataInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public synchronized int read() {
				// Only the single-byte read is overridden; the bulk read(byte[], int, int) still
				// returns -1 at the end.
				int b = super.read();
				if (b < 0) {
					throw new IllegalStateException("串流已讀完");
				}
				return b;
			}
		});
	}
}
