/*
 * Marker parameters type for credentials kept as plain text; it holds no state.
 */
package com.e1c.chassis.app.security.auth.internal.store;

class PlainTextCredentialsStoreParameters implements ICredentialsStoreParameters
{

}
