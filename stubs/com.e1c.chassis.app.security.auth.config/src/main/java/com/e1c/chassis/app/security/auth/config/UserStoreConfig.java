// Stand-in for the authentication configuration's base user store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * A store that holds users and their credentials.
 */
public abstract class UserStoreConfig extends StoreConfig {

}
