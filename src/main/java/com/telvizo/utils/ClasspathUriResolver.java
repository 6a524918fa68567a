package com.telvizo.utils;

import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves the report's fonts and images, which the report XML names by classpath paths such as
 * /config/reportImages/..., from the classpath. Other URIs are left to the default resolver.
 */
public class ClasspathUriResolver implements URIResolver {

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		// Both "classpath:/x" and "x" resolve to the classpath resource /x.
		String path = href.startsWith("classpath:") ? href.substring("classpath:".length()) : href;
		if (!path.startsWith("/"))
			path = "/" + path;
		InputStream in = ClasspathUriResolver.class.getResourceAsStream(path);
		// Null tells the XSLT processor to resolve the href its own default way.
		if (in == null)
			return null;
		return new StreamSource(in, href);
	}
}
