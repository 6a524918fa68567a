<?xml version="1.0" encoding="UTF-8"?>
<!--
  The QC report of one sample (ReportGeneratorStep): turns the step's <sample>_qc.xml into XSL-FO
  for Apache FOP. It lays out, in the XML's order, the sample's attributes, each group of metrics
  as a table (description, value and the reference value when there is one), the plots two to a
  row, and the table of exons below the read-depth threshold. QC_CNV.xsl imports it and adds the
  CNV metrics and plots, which this one leaves out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:template match="/qc">
		<fo:root font-family="Helvetica" font-size="9pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm"
					margin-top="1.2cm" margin-bottom="1.2cm" margin-left="1.5cm" margin-right="1.5cm">
					<fo:region-body margin-top="1cm" margin-bottom="1cm" />
					<fo:region-before extent="1cm" />
					<fo:region-after extent="1cm" />
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:static-content flow-name="xsl-region-before">
					<fo:block font-size="7pt" border-bottom="0.5pt solid #808080">
						<xsl:value-of select="research_only" />
						<xsl:text>   </xsl:text>
						<xsl:value-of select="sureCallVersion" />
					</fo:block>
				</fo:static-content>
				<fo:static-content flow-name="xsl-region-after">
					<fo:block font-size="7pt" text-align="end">
						<xsl:value-of select="pageText" />
						<xsl:text> </xsl:text>
						<fo:page-number />
					</fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<xsl:if test="normalize-space(surecall_image) != ''">
						<fo:block>
							<fo:external-graphic src="url('{surecall_image}')" content-width="18cm" scaling="uniform" />
						</fo:block>
					</xsl:if>
					<xsl:apply-templates select="attributes" />
					<xsl:apply-templates select="report_generated_by" />
					<fo:block font-size="12pt" font-weight="bold" space-before="8pt" space-after="4pt">
						<xsl:value-of select="qc_metrics_text" />
					</fo:block>
					<xsl:apply-templates select="metricgroup|metricgroupCNV|qc_charts_text|image|cnv_charts|exon_table_text|exon_table" />
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<!-- the sample's attributes: name and value -->
	<xsl:template match="attributes">
		<fo:block font-size="11pt" font-weight="bold" space-after="3pt">
			<xsl:value-of select="../sample_attr_text" />
		</fo:block>
		<fo:table table-layout="fixed" width="100%">
			<fo:table-column column-width="6cm" />
			<fo:table-column column-width="12cm" />
			<fo:table-body>
				<xsl:for-each select="attribute">
					<fo:table-row>
						<fo:table-cell padding="1pt"><fo:block font-weight="bold"><xsl:value-of select="name" /></fo:block></fo:table-cell>
						<fo:table-cell padding="1pt"><fo:block><xsl:value-of select="value" /></fo:block></fo:table-cell>
					</fo:table-row>
				</xsl:for-each>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template match="report_generated_by">
		<fo:block space-before="4pt">
			<fo:inline font-weight="bold"><xsl:value-of select="../report_generated_by_text" /></fo:inline>
			<xsl:text> </xsl:text>
			<xsl:value-of select="normalize-space(prepared_by)" />
		</fo:block>
	</xsl:template>

	<!-- one group of metrics: description, value, reference value -->
	<xsl:template match="metricgroup" name="metricTable">
		<fo:table table-layout="fixed" width="100%" space-before="6pt" keep-together.within-page="always">
			<fo:table-column column-width="10cm" />
			<fo:table-column column-width="4cm" />
			<fo:table-column column-width="4cm" />
			<fo:table-header>
				<fo:table-row background-color="#d9d9d9">
					<fo:table-cell padding="2pt" number-columns-spanned="3">
						<fo:block font-weight="bold"><xsl:value-of select="@desc" /></fo:block>
					</fo:table-cell>
				</fo:table-row>
			</fo:table-header>
			<fo:table-body>
				<xsl:for-each select="metric">
					<fo:table-row border-bottom="0.3pt solid #c0c0c0">
						<fo:table-cell padding="1.5pt">
							<fo:block>
								<xsl:if test="@isSubMetric = 'true'">
									<xsl:attribute name="start-indent">1cm</xsl:attribute>
								</xsl:if>
								<xsl:value-of select="@desc" />
							</fo:block>
						</fo:table-cell>
						<fo:table-cell padding="1.5pt"><fo:block text-align="end"><xsl:value-of select="." /></fo:block></fo:table-cell>
						<fo:table-cell padding="1.5pt"><fo:block text-align="end"><xsl:value-of select="@refValue" /></fo:block></fo:table-cell>
					</fo:table-row>
				</xsl:for-each>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<!-- the CNV parts are laid out by QC_CNV.xsl only -->
	<xsl:template match="metricgroupCNV|cnv_charts" />

	<xsl:template match="qc_charts_text|exon_table_text">
		<fo:block font-size="12pt" font-weight="bold" space-before="10pt" space-after="4pt" keep-with-next.within-page="always">
			<xsl:value-of select="." />
		</fo:block>
	</xsl:template>

	<!-- the plots of an image element (path, path1, path2, path3 with the names name, name1), two to a row -->
	<xsl:template match="image">
		<fo:table table-layout="fixed" width="100%" space-before="4pt" keep-together.within-page="always">
			<fo:table-column column-width="9cm" />
			<fo:table-column column-width="9cm" />
			<fo:table-body>
				<fo:table-row>
					<xsl:call-template name="plot"><xsl:with-param name="path" select="@path" /><xsl:with-param name="name" select="@name" /></xsl:call-template>
					<xsl:call-template name="plot"><xsl:with-param name="path" select="@path1" /><xsl:with-param name="name" select="@name1" /></xsl:call-template>
				</fo:table-row>
				<xsl:if test="@path2 or @path3">
					<fo:table-row>
						<xsl:call-template name="plot"><xsl:with-param name="path" select="@path2" /></xsl:call-template>
						<xsl:call-template name="plot"><xsl:with-param name="path" select="@path3" /></xsl:call-template>
					</fo:table-row>
				</xsl:if>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template name="plot">
		<xsl:param name="path" />
		<xsl:param name="name" />
		<fo:table-cell padding="2pt">
			<xsl:if test="normalize-space($path) != ''">
				<fo:block text-align="center">
					<fo:external-graphic src="url('file:{$path}')" content-width="8.5cm" scaling="uniform" />
				</fo:block>
				<fo:block text-align="center" font-size="8pt"><xsl:value-of select="$name" /></fo:block>
			</xsl:if>
			<fo:block />
		</fo:table-cell>
	</xsl:template>

	<!-- the exons below the read-depth threshold: gene, transcript, exon, share of bases below it -->
	<xsl:template match="exon_table">
		<xsl:choose>
			<xsl:when test="rows/row">
				<fo:table table-layout="fixed" width="100%">
					<xsl:for-each select="columns/column">
						<fo:table-column column-width="4.5cm" />
					</xsl:for-each>
					<fo:table-header>
						<fo:table-row background-color="#d9d9d9">
							<xsl:for-each select="columns/column">
								<fo:table-cell padding="2pt"><fo:block font-weight="bold"><xsl:value-of select="text" /></fo:block></fo:table-cell>
							</xsl:for-each>
						</fo:table-row>
					</fo:table-header>
					<fo:table-body>
						<xsl:for-each select="rows/row">
							<fo:table-row border-bottom="0.3pt solid #c0c0c0">
								<xsl:for-each select="cells/cell">
									<fo:table-cell padding="1.5pt"><fo:block><xsl:value-of select="text" /></fo:block></fo:table-cell>
								</xsl:for-each>
							</fo:table-row>
						</xsl:for-each>
					</fo:table-body>
				</fo:table>
			</xsl:when>
			<xsl:otherwise>
				<fo:block><xsl:value-of select="normalize-space(.)" /></fo:block>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
