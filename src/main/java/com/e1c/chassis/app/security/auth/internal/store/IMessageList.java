/*
 * Declares the store package's localizable messages; LocalizableFactory supplies the
 * implementation, and each method returns text for its DefaultString pattern, {0} standing for the
 * method's argument where there is one.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.File;

import javax.xml.namespace.QName;

/**
 * Messages of the store package.
 */
@Localizable
interface IMessageList
{

	/**
	 * Built once when the interface is initialized and shared as a constant.
	 */
	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	@DefaultString("Attribute \"{0}\" not found.")
	String attribute__0__not_found(QName attributeName);

	/**
	 * cannotReadConfig and parentDirNotFound take a File rather than a name, unlike
	 * invalid_file__0, which takes a String.
	 */
	@DefaultString("Cannot read configuration \"{0}\".")
	String cannotReadConfig(File file);

	@DefaultString("Failed to create socket factory.")
	String failed_to_create_socket_factory();

	@DefaultString("Failed to find groups matching \"{0}\".")
	String failed_to_find_groups_matching__0(String filter);

	@DefaultString("Failed to find user matching \"{0}\".")
	String failed_to_find_user_matching__0(String filter);

	@DefaultString("Failed to load groups.")
	String failed_to_load_groups();

	@DefaultString("Failed to load users and credentials.")
	String failed_to_load_users_and_credentials();

	@DefaultString("Invalid file \"{0}\".")
	String invalid_file__0(String fileName);

	@DefaultString("Parent directory of \"{0}\" not found.")
	String parentDirNotFound(File file);

	@DefaultString("Store \"{0}\" not found or invalid.")
	String store__0__not_found_or_invalid(String name);

}
