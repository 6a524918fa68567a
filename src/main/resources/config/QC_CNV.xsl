<?xml version="1.0" encoding="UTF-8"?>
<!--
  The QC report of a CNV job (ReportGeneratorStep, job property ANALYSIS_TYPE = CNV): the QC
  report of QC.xsl with the CNV metrics (metricgroupCNV, from the job's noise properties) and the
  CNV plots (cnv_charts: the sample's QQ plot and its comparison with the reference).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:import href="/config/QC.xsl" />

	<xsl:template match="metricgroupCNV">
		<xsl:call-template name="metricTable" />
	</xsl:template>

	<xsl:template match="cnv_charts">
		<fo:block font-size="12pt" font-weight="bold" space-before="10pt" space-after="4pt" keep-with-next.within-page="always">
			<xsl:value-of select="cnv_charts_text" />
		</fo:block>
		<xsl:apply-templates select="image" />
	</xsl:template>

</xsl:stylesheet>
