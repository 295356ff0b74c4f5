/*
 * Reads a scale's byte stream frame by frame, where a frame ends in CR LF and contains at least
 * one comma. The text after the last comma is split into a weight part and a unit part. Frames
 * with an unknown unit or a zero reading are dropped. Accepted readings are collected until five
 * identical ones arrive in a row; the first is then converted to a number and written with its
 * unit to the receiver. fTranTlt handles the one unit whose reading is not a plain decimal.
 */
package strategies;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <PRE>
 * 比較式的Parser
 *
 */
public class ScaleCompareByteParser extends ScaleDataParserBase {

    /**
     * KG
     */
    public final static byte[] btKg = {0x6B, 0x67};
    /**
     * 磅
     */
    public final static byte[] btLb = {0x6C, 0x62};
    /**
     * 台斤
     */
    public final static byte[] btTlt = {0x74, 0x6C, 0x2E, 0x54};
    /**
     * 香港斤
     */
    public final static byte[] btHkg = {0x68, 0x6B, 0x67};
    /**
     * Viss
     */
    public final static byte[] btViss = {0x76, 0x69, 0x73, 0x73};

    /**
     * 覆寫父類別
     * 先找到結尾的\r\n，再從最後一個逗號之後取出重量與單位，連續五筆相同才寫入接收器
     */
    @Override
    public void parseData(DataInputStream in) throws Exception {
        // alTemp collects the bytes of the frame being read. The two lists hold the accepted
        // readings index-aligned, since each frame adds to both or to neither.
        ArrayList<Byte> alTemp = new ArrayList<>();
        ArrayList<ArrayList<Byte>> alDataArrayList = new ArrayList<>();
        ArrayList<ArrayList<Byte>> alUnitArrayList = new ArrayList<>();

        boolean bStop = false;

        while (!bStop) //結束這個讀取
        {
            byte bSingleData = in.readByte();//取一個Byte，串流結束時丟出EOFException

            alTemp.add(bSingleData); //加入ArrayList

            // A frame is complete when its last two bytes are CR and LF and a comma occurs
            // somewhere in it. A CR LF without a comma keeps accumulating into the next frame.
            if (Byte.compare(alTemp.get(alTemp.size() - 1), (byte) 0x0a) == 0 && alTemp.size() > 2 &&
                    Byte.compare(alTemp.get(alTemp.size() - 2), (byte) 0x0d) == 0 && alTemp.lastIndexOf((byte) 0x2c) != -1) {
                ArrayList<Byte> alData = new ArrayList<>();
                ArrayList<Byte> alUnit = new ArrayList<>();

                int iLastPosition = alTemp.lastIndexOf((byte) 0x2C);

                // Scans between the last comma and the CR LF. Digits, spaces, signs and a period
                // before any unit byte go to the weight; letters, and a period once the unit has
                // begun, go to the unit. For example, ",+  1.250kg" yields weight "+  1.250" and
                // unit "kg". Other bytes are dropped.
                for (int iDX = iLastPosition + 1; iDX < alTemp.size() - 2; iDX++) {
                    if ((alTemp.get(iDX).compareTo((byte) 0x30) >= 0 && alTemp.get(iDX).compareTo((byte) 0x39) <= 0) ||
                            alTemp.get(iDX).compareTo((byte) 0x20) == 0 ||
                            alTemp.get(iDX).compareTo((byte) 0x32) == 0 ||
                            alTemp.get(iDX).compareTo((byte) 0x2b) == 0 ||
                            alTemp.get(iDX).compareTo((byte) 0x2d) == 0 ||
                            alTemp.get(iDX).compareTo((byte) 0x2e) == 0 && alUnit.size() == 0) {
                        alData.add(alTemp.get(iDX));
                    } else if ((alTemp.get(iDX).compareTo((byte) 0x41) >= 0 && alTemp.get(iDX).compareTo((byte) 0x5a) <= 0) ||
                            (alTemp.get(iDX).compareTo((byte) 0x61) >= 0 && alTemp.get(iDX).compareTo((byte) 0x7a) <= 0) ||
                            alTemp.get(iDX).compareTo((byte) 0x2E) == 0 && alUnit.size() > 0) {
                        alUnit.add(alTemp.get(iDX));
                    }
                }

                // Only readings with a known unit and a non-zero value enter the history; a
                // rejected frame leaves the history as it was.
                if (checkNotZero(alData, alUnit)) {
                    alDataArrayList.add(alData);
                    alUnitArrayList.add(alUnit);
                }

                // The frame buffer is emptied whatever the outcome, so the next frame starts
                // fresh.
                alTemp.clear();

                // A new reading that differs from the previous one discards the whole history, the
                // new reading included, so counting starts again with the next accepted frame.
                if (compareInList(alDataArrayList) && compareInList(alUnitArrayList)) {
                    Integer iDataCount = alDataArrayList.size();
                    Integer iUnitCount = alUnitArrayList.size();
                    if (iDataCount.equals(iUnitCount)) {
                        // Reaching exactly five stops the loop. Because the check runs after every
                        // accepted frame, the lists never grow past five.
                        if (alDataArrayList.size() == 5 && alUnitArrayList.size() == 5) {
                            this.receiver.setUnit(byteArrayToString(fArrayListByte2ByteArray(alUnitArrayList.get(0))));
                            // The unit text selects the conversion. In the default case whitespace
                            // is removed, so "+  1.250" parses as 1.25, and a malformed weight
                            // throws NumberFormatException out of parseData.
                            switch (this.receiver.getUnit()) {
                                case "tl.T":
                                    this.receiver.setAmt(fTranTlt(byteArrayToString(fArrayListByte2ByteArray(alDataArrayList.get(0))).replaceAll("\\s+", "")));
                                    break;
                                default:
                                    this.receiver.setAmt(Double.valueOf(byteArrayToString(fArrayListByte2ByteArray(alDataArrayList.get(0))).replaceAll("\\s+", "")));
                                    break;
                            }
                            bStop = true;
                        }
                    } else {
                        alDataArrayList.clear();
                        alUnitArrayList.clear();
                    }
                } else {
                    alDataArrayList.clear();
                    alUnitArrayList.clear();
                }
            }
        }
    }

    /**
     * Method 如果數值都是零,那就當作沒有傳入數值,不做計算與儲存
     *
     * @param alData
     * @param alUnit
     * @return
     */
    private boolean checkNotZero(ArrayList<Byte> alData, ArrayList<Byte> alUnit) {
        // The unit decides which fixed zero-reading pattern applies. Any unit outside the five
        // constants returns false, so such frames are never recorded.
        byte[] aUnit = fArrayListByte2ByteArray(alUnit);
        byte[] aData = fArrayListByte2ByteArray(alData);
        if (Arrays.equals(aUnit, btKg) || Arrays.equals(aUnit, btLb) || Arrays.equals(aUnit, btViss)) {
            byte[] btTemp = {0x2b, 0x20, 0x20, 0x30, 0x2e, 0x30, 0x30, 0x30};
            return !Arrays.equals(aData, btTemp);
        } else if (Arrays.equals(aUnit, btTlt) || Arrays.equals(aUnit, btHkg)) {
            byte[] btTemp = {0x2b, 0x20, 0x30, 0x2e, 0x20, 0x30, 0x2e, 0x30, 0x30};
            return !Arrays.equals(aData, btTemp);
        } else {
            return false;
        }
    }

    /**
     * Method 比對容器內最後一個元素與倒數第二個元素是否相同
     *
     * @param oArrayList 容器
     * @return 比對結果
     */
    private boolean compareInList(ArrayList<ArrayList<Byte>> oArrayList) {
        // A single entry counts as a match so the first accepted reading is kept. ArrayList.equals
        // compares the bytes element by element.
        int iArrayListLen = oArrayList.size();
        iArrayListLen = iArrayListLen < 0 ? 0 : iArrayListLen;
        switch (iArrayListLen) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                ArrayList<Byte> alLast = oArrayList.get(oArrayList.size() - 1);
                ArrayList<Byte> alSecondLast = oArrayList.get(oArrayList.size() - 2);
                return alLast.equals(alSecondLast);
        }
    }

    /**
     * Method Byte陣列轉換成String
     *
     * @param aByte Byte陣列
     * @return String 轉換完成後的字串
     */
    private String byteArrayToString(byte[] aByte) {
        // Each byte becomes two hex digits and then the char with that code. For example, 0x6B
        // becomes "6B", then 107, then 'k', so every byte maps to the char of the same value from
        // 0 to 255.
        String sHex = bytesToHex(aByte);
        StringBuilder oSb = new StringBuilder();
        int iLen = sHex.length();
        for (int i = 0; i < iLen; i += 2) {
            String sTemp = sHex.substring(i, i + 2);
            int iTemp = Integer.valueOf(sTemp, 16);
            oSb.append((char) iTemp);
        }
        return oSb.toString();
    }

    /**
     * Bytes to hex.
     *
     * @param bytes the bytes
     * @return the string
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF keeps bytes above 0x7F positive, so both nibbles index hexArray in
            // range; the high nibble is written first.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The Constant hexArray.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Method Byte容器轉換成Byte陣列
     *
     * @param lSource Byte容器
     * @return Byte陣列
     */
    private byte[] fArrayListByte2ByteArray(
            ArrayList<Byte> lSource
    ) {
        byte[] aReturn = new byte[lSource.size()];
        for (int i = 0; i < lSource.size(); i++) {
            aReturn[i] = lSource.get(i);
        }
        return aReturn;
    }

    /**
     * Method 轉成台斤並換算出重量依台斤換算公式
     *
     * @param sAmt 輸入斤數
     * @return 轉換後台斤重量
     */
    private double fTranTlt(String sAmt) {
        // Expects at least three period-separated parts: a whole number followed by two parts that
        // are joined into a tael value. For example, "1.2.5" gives 1 + 2.5 × 0.0625 = 1.15625.
        // Fewer parts throw ArrayIndexOutOfBoundsException.
        double dReturn = 0.0;
        String sTael;
        double dTael;
        String[] aTempString = sAmt.split("\\.");
        sTael = aTempString[1] + "." + aTempString[2];
        dTael = Double.valueOf(sTael);
        dReturn = Integer.parseInt(aTempString[0]) + (dTael * 0.0625);
        return dReturn;
    }
}
