/*
 * Turns a credential read from a file into the form a store keeps.
 */
package com.e1c.chassis.app.security.auth.internal.store;

interface IPasswordDecoder
{

	String decode(String credential);

}
