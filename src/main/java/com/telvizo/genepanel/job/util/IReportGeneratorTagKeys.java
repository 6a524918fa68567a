/*
 * Holds the opening and closing markup tags that mark sections, images, fonts, tables and text in
 * a generated report, mostly as paired _START and _STOP (or _END) string constants, plus a file
 * extension and one message text. Being interface fields, every constant is implicitly public,
 * static and final, so all classes that implement or reference the interface share one fixed set
 * of values.
 */
package com.telvizo.genepanel.job.util;

import com.telvizo.genepanel.utility.Messages;

/**
 * This interface contains mapping from Tag id's to 
 * Tag names.
 * e.g. QC_START means start of QC section of the report
 */

public interface IReportGeneratorTagKeys {
	String QC_START = "<qc>";
	String QC_STOP = "</qc>";
	String for_reasearch_only_Start = "<research_only>";
	String for_reasearch_only_STOP = "</research_only>";
	String sureCall_Img_START = "<surecall_image>";
	String sureCall_Img_STOP = "</surecall_image>";
	String logo_Img_START = "<logo_image>";
	String logo_Img_STOP = "</logo_image>";
	String PREP_BY_START = "<prepared_by>";
	String PREP_BY_END = "</prepared_by>";
	String PREPARE_BY_TEXT_START = "<prepare_by_text>";
	String PREPARE_BY_TEXT_STOP = "</prepare_by_text>";
	String REPORT_GEN_BY_START = "<report_generated_by>";
	String REPORT_GEN_BY_STOP = "</report_generated_by>";	
	String REPORT_GEN_BY_TEXT_START = "<report_generated_by_text>";
	String REPORT_GEN_BY_TEXT_STOP = "</report_generated_by_text>";
	String SAMPLE_ATTR_START = "<sample_attr_text>";
	String SAMPLE_ATTR_STOP = "</sample_attr_text>";
	String QC_METRIC_TEXT_START = "<qc_metrics_text>";
	String QC_METRIC_TEXT_STOP = "</qc_metrics_text>";
	String QC_CHART_TEXT_START = "<qc_charts_text>";
	String QC_CHART_TEXT_STOP = "</qc_charts_text>";
	String CNV_CHART_TEXT_START = "<cnv_charts_text>";
	String CNV_CHART_TEXT_STOP = "</cnv_charts_text>";
	/**
	 * Unlike most tags here, both CNV chart tags begin with a space, so any exact match or string
	 * search against them has to include that space.
	 */
	String CNV_CHARTS_START = " <cnv_charts>";
	String CNV_CHARTS_STOP = " </cnv_charts>";
	/**
	 * Besides its leading space, this opening tag has no closing bracket, so it is the prefix of
	 * an image tag that goes on with a name attribute; only the matching closing tag is complete.
	 */
	String IMAGE_START = " <image name";
	String IMAGE_STOP = "</image>";
	/**
	 * The attribute pairs close with _END names rather than _STOP, as do PREP_BY and
	 * SURECALL_VERSION, so code that builds names from a suffix must use the right one.
	 */
	String ATTRIBUTES_START = "<attributes>";
	String ATTRIBUTE_START = "<attribute>";
	String ATTRIBUTES_END = "</attributes>";
	String ATTRIBUTE_END = "</attribute>";
	String INDEX_START = "<index>";
	String INDEX_STOP = "</index>";
	String NAME_START = "<name>";
	String NAME_STOP = "</name>";
	String VALUE_START = "<value>";
	String VALUE_STOP = "</value>";
	/**
	 * Not a tag but a file extension.
	 */
	String PNG_EXTENSION = ".png";
	String pageText_START = "<pageText>";
	String pageText_STOP = "</pageText>";
	/**
	 * Not a tag: the text comes from Messages once, when the interface is initialized, so a later
	 * change in what Messages returns does not alter this constant.
	 */
	String page = Messages.getMessage(151643);
	String common_font_START = "<common_font>";
	String common_font_STOP = "</common_font>";
	String sectionHeader_font_START = "<sectionHeader_font>";
	String sectionHeader_font_STOP = "</sectionHeader_font>";
	String EXON_TABLE_TEXT_START = "<exon_table_text>";
	String EXON_TABLE_TEXT_STOP = "</exon_table_text>";
	String EXON_TABLE_START = "<exon_table>";
	String EXON_TABLE_STOP = "</exon_table>";
	String COLUMNS_START = "<columns>";
	String COLUMNS_STOP = "</columns>";
	String COLUMN_START = "<column>";
	String COLUMN_STOP = "</column>";
	String ROWS_START = "<rows>";
	String ROWS_STOP = "</rows>";
	String ROW_START = "<row>";
	String ROW_STOP = "</row>";
	String ROW_INDEX_START = "<rowIndex>";
	String ROW_INDEX_STOP = "</rowIndex>";
	String CELLS_START = "<cells>";
	String CELLS_STOP = "</cells>";
	String CELL_START = "<cell>";
	String CELL_STOP = "</cell>";
	String TEXT_START = "<text>";
	String TEXT_STOP = "</text>";
	String NO_EXONS_AVAILABLE_START = "<no_exons_available>";
	String NO_EXONS_AVAILABLE_STOP = "</no_exons_available>";
	String tableHeader_Img_START = "<tableHeader_image>";
	String tableHeader_Img_STOP = "</tableHeader_image>";
	String IS_NOT_RELEASED_VERSION_START = "<IS_NOT_RELEASED_VERSION>";
	String IS_NOT_RELEASED_VERSION_STOP = "</IS_NOT_RELEASED_VERSION>";
	String SURECALL_VERSION_START = "<sureCallVersion>";
	String SURECALL_VERSION_END = "</sureCallVersion>";
}
