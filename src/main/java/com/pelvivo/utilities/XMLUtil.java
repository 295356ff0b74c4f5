/*
 * Loads an XML file into a DOM Document and writes a Document back to a file. Failures are logged
 * through Logger instead of being thrown. read returns null after any parse failure, so callers
 * must check the result. write applies the caller's transformer output properties before it
 * serializes.
 */
package com.pelvivo.utilities;

import com.pelvivo.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLUtil {
	private static final String LOG_TAG = "XMLUtil";

	public static Document read(String relativePath) {
		File inputFile = new File(relativePath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;
		try {
			// 不載入外部實體
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dBuilder = dbFactory.newDocumentBuilder();
			// A relative path resolves against the process's working directory.
			doc = dBuilder.parse(inputFile);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Logger.error(LOG_TAG + " read",e);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error(LOG_TAG + " read",e);
		} catch (SAXException e) {
			e.printStackTrace();
			Logger.error(LOG_TAG + " read",e);
		}
		return doc;
	}

	public static void write(String relativePath, Document doc,HashMap<String,String> oIniMap) {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t;
			t = tf.newTransformer();
			// Keys are transformer output property names, for example "indent" mapped to "yes". A
			// null or empty map keeps the transformer defaults.
			if(oIniMap!=null && oIniMap.size()>0){
				oIniMap.forEach((k, v) -> {
					// An unrecognized key makes setOutputProperty throw IllegalArgumentException.
					// That type is not caught below, so it reaches the caller.
					t.setOutputProperty(k, v);
				});
			}
			DOMSource source = new DOMSource(doc);
			// The target file is replaced with the serialized document rather than appended to.
			StreamResult result = new StreamResult(new File(relativePath));
			t.transform(source, result);
			Logger.d(LOG_TAG, "XML文件已成功修改。");
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			Logger.d(LOG_TAG, "XML文件已寫入失敗!");
			Logger.error(LOG_TAG + " read",e);
		} catch (TransformerException e) {
			e.printStackTrace();
			Logger.d(LOG_TAG, "XML文件已寫入失敗!");
			Logger.error(LOG_TAG + " read",e);
		}
	}
}
