// Stand-in for the host framework's application instance service.
package com.e1c.chassis.app.instance.api;

import java.nio.file.Path;

/**
 * The running application instance.
 */
public interface IInstance {

	/**
	 * @return the instance's root directory.
	 */
	Path getRootDirectory();
}
