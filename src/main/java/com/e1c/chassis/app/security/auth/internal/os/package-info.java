/**
 * Parameters in this package are treated as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.app.security.auth.internal.os;

import com.e1c.annotations.ParametersAreNonnullByDefault;
