/*
 * Reads an XML resource and collects the text of each item element into a list, which the
 * constructor fills at once. Each country start tag begins a new list, so only the items after the
 * last country tag are kept.
 */
package com.obdato.mblog.radio.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReadCountry {
	List<String> country = null;
	public ReadCountry(XmlResourceParser doc) throws XmlPullParserException,
		IOException {
		readXml(doc);
	}
	public List<String> getCountry() {
		return country;
	}
	public void readXml(XmlResourceParser xmlDoc) throws XmlPullParserException,
		IOException{
		int eventCoad = xmlDoc.getEventType();
		while (eventCoad != XmlResourceParser.END_DOCUMENT) {
			switch (eventCoad) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ("country".equals(xmlDoc.getName())) {
					country = null;
					// Any items collected before this country tag are dropped.
					country = new ArrayList<String>();
				}
				if ("item".equals(xmlDoc.getName())) {
					// nextText returns the element's text and moves the parser to its end tag.
					country.add(xmlDoc.nextText());
				}
				break;
			default:
				break;
			}
			eventCoad = xmlDoc.next();
		}
	}
}
