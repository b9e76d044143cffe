// Stand-in for the authentication configuration's in-memory user store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Users kept in memory and filled at run time.
 */
public class InMemoryUserStoreConfig extends UserStoreConfig {

}
