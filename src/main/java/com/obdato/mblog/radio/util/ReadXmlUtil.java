/*
 * Parses a region XML resource in which province elements carry a name attribute and contain item
 * elements. It builds a list of province names in document order and a map from each name to its
 * item texts. The constructor parses at once, and the getters return the filled collections
 * themselves.
 */
package com.obdato.mblog.radio.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReadXmlUtil {
	Map<String, List<String>> allCitys = new HashMap<String, List<String>>();
	List<String> allProvince = new ArrayList<String>();
	/**
	 * 读取地区XML文件的方法
	 * @param doc
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public ReadXmlUtil(XmlResourceParser doc) throws XmlPullParserException,
				IOException {
		this.readXml(doc);
	}
	public void readXml(XmlResourceParser xmlDoc) throws XmlPullParserException,
			IOException {
		String proName="";
		List<String> pros = null;
		int eventCoad = xmlDoc.getEventType();
		while (eventCoad != XmlResourceParser.END_DOCUMENT) {
			switch (eventCoad) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ("province".equals(xmlDoc.getName())) {
					// A fresh list for each province keeps their items apart.
					pros = new ArrayList<String>();
					// Uses no namespace; if the attribute is absent, the name stored is null.
					proName = xmlDoc.getAttributeValue(null, "name");
					allProvince.add(proName);
				}
				if ("item".equals(xmlDoc.getName())) {
					pros.add(xmlDoc.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("province".equals(xmlDoc.getName())) {
					// The list is stored at the end tag. A repeated name replaces the earlier list
					// in the map but appears twice in allProvince.
					allCitys.put(proName, pros);
				}
				break;
			default:
			}
			eventCoad = xmlDoc.next();
		}
	}
	public Map<String, List<String>> getAllCitys() {
		return allCitys;
	}
	public List<String> getAllProvinces() {
		return allProvince;
	}
	
}
