/*
 * Reads an XML user store into a caller-supplied map from user name to decoded credential. load
 * opens the file as a buffered stream inside a privileged action and passes it to doLoad. doLoad
 * walks the StAX event stream and hands each user start element in the store namespace to
 * loadUser, which reads the required name and the optional credential attributes. Stream and parse
 * failures are wrapped in AuthException, and a repeated user name replaces the earlier entry in
 * the map.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class XmlFileUserLoader implements IFileUserLoader {

	private static final String ENCODING = "UTF-8";
	private static final String SCHEMA_NS_URI = "http://www.1c.ru/chassis/security/auth/userStore";
	private static final QName USER_ELEMENT = new QName(SCHEMA_NS_URI, "user");
	/**
	 * Unprefixed XML attributes have no namespace, so these names carry none, unlike the
	 * namespaced element name.
	 */
	private static final QName NAME_ATTRIBUTE = new QName("name");
	private static final QName CREDENTIAL_ATTRIBUTE = new QName("credential");

	private final File file;

	XmlFileUserLoader(File file) {
		this.file = file;
	}

	@Override
	public void load(Map<String, String> map, IPasswordDecoder passwordDecoder) throws AuthException {
		// The try-with-resources closes the file stream even when parsing fails, because doLoad
		// closes only its event reader and not the stream it was given.
		try (InputStream is = newInputStream()) {
			doLoad(is, map, passwordDecoder);
		} catch (XMLStreamException | IOException e) {
			throw new AuthException(IMessageList.Messages.failed_to_load_users_and_credentials(), e);
		}
	}

	/**
	 * Matching depends only on the element's qualified name, so user elements are collected
	 * wherever they sit in the tree, and every other element is skipped without checks.
	 */
	void doLoad(InputStream is, Map<String, String> map, IPasswordDecoder passwordDecoder)
			throws XMLStreamException {
		XMLInputFactory xmlInputFactory = XMLInputFactory.newDefaultFactory();
		// external entities are not resolved while reading the user store
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// The encoding is fixed to UTF-8 rather than taken from the document's XML declaration.
		XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(is, ENCODING);
		try {
			while (xmlEventReader.hasNext()) {
				XMLEvent event = xmlEventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					QName elementName = startElement.getName();
					if (USER_ELEMENT.equals(elementName)) {
						loadUser(startElement, map, passwordDecoder);
					}
				}
			}
		} finally {
			xmlEventReader.close();
		}
	}

	/**
	 * Returns null for a missing optional attribute. A missing required attribute throws
	 * XMLStreamException carrying the element's location, which load then wraps in AuthException.
	 */
	private String getAttributeValue(StartElement startElement, QName attrName, boolean required)
			throws XMLStreamException {
		String attrValue = null;
		Attribute attribute = startElement.getAttributeByName(attrName);
		if (attribute != null)
			attrValue = attribute.getValue();
		else if (required)
			throw new XMLStreamException(IMessageList.Messages.attribute__0__not_found(attrName),
					startElement.getLocation());
		return attrValue;
	}

	private void loadUser(StartElement startElement, Map<String, String> map, IPasswordDecoder passwordDecoder)
			throws XMLStreamException {
		String userName = getAttributeValue(startElement, NAME_ATTRIBUTE, true);
		String userCredentials = getAttributeValue(startElement, CREDENTIAL_ATTRIBUTE, false);
		// A user without a credential is still stored, with a null value. The decoder runs only
		// when a credential attribute is present.
		map.put(userName, userCredentials == null ? null : passwordDecoder.decode(userCredentials));
	}

	private InputStream newInputStream() throws FileNotFoundException {
		PrivilegedExceptionAction<InputStream> pa = () -> new FileInputStream(file);
		InputStream is;
		try {
			is = AccessController.doPrivileged(pa);
		} catch (PrivilegedActionException e) {
			// The only checked exception the action can throw is the FileNotFoundException from
			// the FileInputStream constructor, so the cause is rethrown as that type.
			throw (FileNotFoundException) e.getCause();
		}
		return new BufferedInputStream(is);
	}
}
