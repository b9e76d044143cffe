/*
 * Package-level localized text for the case where an authentication domain is requested but has no
 * configuration; {0} stands for the domain name, and the text tells the operator where to look and
 * where to add it.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

  IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

  @DefaultString("A configuration for authentication domain \"{0}\" has been requested but it does not exist. Look "
      + "through <instance>/config/*.yml for \"{0}\" and cast it aside or add a configuration for \"{0}\" "
      + "into <instance>/config/authentication.yml"
  )
  String noConfigurationForAuthenticationDomain(String domainName);

}
