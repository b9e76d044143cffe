/*
 * Reads an XML group file into a map from each user name to the set of groups that list that user.
 * load opens the file with privileges and passes the stream to doLoad, which walks the StAX
 * events. Each namespaced group start element goes to loadGroup, which takes the group's required
 * name attribute and records every user element through loadUser until the group's end element.
 * Results are gathered in a private map and copied into the caller's map only after the whole
 * document has parsed. Read and parse errors are reported as AuthException.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class XmlFileGroupLoader implements IFileGroupLoader
{

	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$
	private static final String SCHEMA_NS_URI = "http://www.1c.ru/chassis/security/auth/groupStore"; //$NON-NLS-1$
	private static final QName GROUP_ELEMENT = new QName(SCHEMA_NS_URI, "group"); //$NON-NLS-1$
	private static final QName NAME_ATTRIBUTE = new QName("name"); //$NON-NLS-1$
	private static final QName USER_ELEMENT = new QName(SCHEMA_NS_URI, "user"); //$NON-NLS-1$

	/**
	 * A new stream is opened on this file for every load call.
	 */
	private final File file;

	XmlFileGroupLoader(File file)
	{
		this.file = file;
	}

	/* (non-Javadoc)
	 * @see com.e1c.chassis.app.security.auth.internal.store.IFileGroupLoader#load(java.util.Map)
	 */
	@Override
	public void load(Map<String, Set<String>> groupsMap) throws AuthException
	{
		// load groups content
		try (final InputStream io = newInputStream())
		{
			// try-with-resources closes the stream whether doLoad succeeds or throws.
			doLoad(io, groupsMap);
		}
		catch (XMLStreamException | IOException cause)
		{
			throw new AuthException(IMessageList.Messages.failed_to_load_groups(), cause);
		}
	}

	void doLoad(InputStream stream, Map<String, Set<String>> groupsMap) throws XMLStreamException
	{
		// A parse error thrown before the copy loop leaves the caller's groupsMap unchanged.
		final Map<String, Set<String>> mutableGroupsMap = new HashMap<>();

		final XMLInputFactory xmlFactory = XMLInputFactory.newDefaultFactory();
		// no DTDs or external entities in group files
		xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// The stream bytes are decoded as UTF-8.
		final XMLEventReader reader = xmlFactory.createXMLEventReader(stream, ENCODING);

		try
		{
			while (reader.hasNext())
			{
				XMLEvent event = reader.nextEvent();
				if (event.isStartElement())
				{
					final StartElement startElement = event.asStartElement();
					// Start elements other than a group at this level are skipped.
					if (GROUP_ELEMENT.equals(startElement.getName()))
					{
						loadGroup(reader, startElement, mutableGroupsMap);
					}
					// TODO possible validation of unexpected elements can be added
				}
			}
		}
		finally
		{
			reader.close();
		}

		// copy set contents to protect from modifications
		for (Map.Entry<String, Set<String>> item : mutableGroupsMap.entrySet())
		{
			// Entries are put into the caller's map, so an existing key for the same user is
			// overwritten and other keys are kept. The wrapped sets cannot be reached mutably
			// because the local map is discarded.
			groupsMap.put(item.getKey(), Collections.unmodifiableSet(item.getValue()));
		}
	}

	private String getAttributeValue(StartElement startElement,
			QName attributeName,
			boolean required) throws XMLStreamException
	{
		// An absent optional attribute yields null; an absent required one throws, with the
		// element's location.
		String attributeValue = null;
		final Attribute attribute = startElement.getAttributeByName(attributeName);
		if (attribute != null)
		{
			attributeValue = attribute.getValue();
		}
		else if (required)
		{
			// invalid document format
			throw new XMLStreamException(IMessageList.Messages.attribute__0__not_found(attributeName),
					startElement.getLocation());
		}
		return attributeValue;
	}

	private void loadGroup(XMLEventReader reader, StartElement groupElement, Map<String, Set<String>> mutableGroupsMap) throws XMLStreamException
	{
		// at this point reader already rolled to start named 'group'

		// group name should always be specified
		final String group = getAttributeValue(groupElement, NAME_ATTRIBUTE, true);

		// Consumes events up to the first group end element, counting user elements at any depth
		// inside. For example, a group named admins holding user elements bob and ann adds
		// "admins" to both their sets.
		while (reader.hasNext())
		{
			final XMLEvent event = reader.nextEvent();
			if (event.isStartElement())
			{
				final StartElement startElement = event.asStartElement();
				if (USER_ELEMENT.equals(startElement.getName()))
				{
					loadUser(startElement, group, mutableGroupsMap);
				}
				// TODO possible validation of unexpected elements can be added

			}
			else if (event.isEndElement())
			{
				final EndElement endElement = event.asEndElement();
				if (GROUP_ELEMENT.equals(endElement.getName()))
				{
					// group is parsed
					break;
				}
			}
		}
	}

	private void loadUser(StartElement userElement, final String group, Map<String, Set<String>> mutableGroupsMap) throws XMLStreamException
	{
		// at this point reader already rolled to start named 'user'
		// so we have to collect information from api

		final String user = getAttributeValue(userElement, NAME_ATTRIBUTE, true);

		// find set of groups, member of
		Set<String> groups = mutableGroupsMap.get(user);
		// The first group seen for a user creates that user's set; later groups add to it, and a
		// repeated user-group pairing is stored once.
		if (groups == null)
		{
			groups = new HashSet<>();
			mutableGroupsMap.put(user, groups);
		}

		groups.add(group);
	}

	private InputStream newInputStream() throws FileNotFoundException
	{
		InputStream io;
		try
		{
			io = AccessController.doPrivileged((PrivilegedExceptionAction<InputStream>)() -> new FileInputStream(file));
		}
		catch (PrivilegedActionException cause)
		{
			// new FileInputStream declares only FileNotFoundException as a checked exception, so
			// the cause always has that type.
			throw (FileNotFoundException)cause.getCause();
		}

		return new BufferedInputStream(io);
	}

}
