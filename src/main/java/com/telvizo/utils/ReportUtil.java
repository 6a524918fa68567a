package com.telvizo.utils;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import com.telvizo.genepanel.utility.PipelineUtil;

/**
 * Helpers of the PDF reports: the XSLT transformer and the report images.
 */
public class ReportUtil {

	private ReportUtil() {
	}

	/**
	 * A transformer of the stylesheet, resolving what the stylesheet includes from the classpath.
	 */
	public static Transformer getTransformer(StreamSource xsltSource) throws TransformerConfigurationException {
		TransformerFactory factory = TransformerFactory.newInstance();
		// Set on the factory so the stylesheet's xsl:include and xsl:import go through the
		// classpath. Transformers made from this factory use the resolver as well.
		factory.setURIResolver(new ClasspathUriResolver());
		return factory.newTransformer(xsltSource);
	}

	/**
	 * The path of the report image that the setting of the key names, or "" when there is no
	 * such setting.
	 */
	public static String getReportImage(String key) {
		// Gives an empty string, not null, when the setting is absent.
		return PipelineUtil.getProperty(key, "");
	}
}
