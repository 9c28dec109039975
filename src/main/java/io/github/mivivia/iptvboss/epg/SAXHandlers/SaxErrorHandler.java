/*
 * SAX error handler that logs every warning, error and fatal error at INFO level and rethrows only
 * those fatal errors that are not on a short tolerated list.
 */
package io.github.mivivia.iptvboss.epg.SAXHandlers;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SaxErrorHandler implements ErrorHandler {

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
		// A fatal error whose text mentions a missing ';', an undeclared entity, a bare '&' or an
		// entity ending mid-structure is only logged. Any other fatal error is rethrown.
		if (!(exception.toString().contains("must end with the ';' delimiter") || exception.toString().contains("was referenced, but not declared") || exception.toString().contains("The entity name must immediately follow the '&' in the entity reference.") || exception.toString().contains("XML document structures must start and end within the same entity."))) {
			throw exception;
		}
	}

}
