package app.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.data.Country;

/**
 * Builds a Country for each country element, filling fields from its child elements.
 */
public class CountryXmlHandler extends DefaultHandler
{
	public List countries = null;
	public String currentElement = null;
	public Country currentCountry;

	// Get the list of countries
	public List getCountries() {
		return countries;
	}

	// ---Called when the tag is found---
	@Override
	public void startElement(String namespaceURI, String localName,
							 String qName, Attributes atts) {
		if (localName.equals("country")) {
			this.currentCountry = new Country();
			// The id attribute is required. Without it parseInt throws NumberFormatException.
			this.currentCountry.countryId = Integer.parseInt(atts.getValue("id"));
		}
		this.currentElement = localName;
	}
	
	// ---Called when the tag is closed---
	@Override
	public void endElement(String namespaceURI, String localName,
						   String qName) {
		if (localName.equals("country")) {
			countries.add(currentCountry);
			currentCountry = null;
		}
		// Cleared on every end tag so whitespace between elements is not stored in a field.
		currentElement = null;
	}
	
	// ---Called when the characters are found inside the tag---
	@Override
	public void characters(char[] ch, int start, int length) {
		if (currentElement != null) {
			String value = new String(ch, start, length);

			// Child elements must appear inside a country element, where currentCountry is set.
			if (currentElement.equals("englishName"))
				currentCountry.englishName = append(currentCountry.englishName, value);
			
			if (currentElement.equals("chineseName")) {
				currentCountry.chineseName = append(currentCountry.chineseName, value);
				currentCountry.sortKey = TextUtil.decodeText(currentCountry.chineseName);
			}
			
			if (currentElement.equals("domainName"))
				currentCountry.domainName = append(currentCountry.domainName, value);
			
			if (currentElement.equals("phoneCode"))
				currentCountry.phoneCode = append(currentCountry.phoneCode, value);
		}
	}

	// Joins a text chunk onto the text already collected for a field
	private static String append(String existing, String chunk) {
		return existing == null ? chunk : existing + chunk;
	}
	
	// ---Called when the document starts---
	@Override
	public void startDocument() {
		// The list exists only once parsing starts. getCountries returns null before that.
		countries = new ArrayList();
	}
}
