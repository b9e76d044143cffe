// Stand-in for the host framework's configurations transformer service.
package com.e1c.chassis.app.config.app.spi;

/**
 * Transforms the application's configurations before they are used; components depend on it to
 * be activated after it.
 */
public interface IConfigurationsTransformer {
}
