/*
 * Turns the HTML table in an export request into CSV text or a single-sheet Excel workbook. Both
 * paths parse the HTML with Jsoup and store the request in a field read by the qualifier helpers.
 * They then walk thead rows as header cells (th), followed by tbody rows as data cells (td). Each
 * cell text passes through applyMask, and the Excel path then stores text that passes the numeric
 * check as a number parsed with the request's locale. The two setters change the output only if
 * called before generating.
 */
package com.fenrano.rest.api;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.rest.api.pojo.ExportRequest;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExportFormatter extends ActionBase {
	private final Logger logger = LogManager.getLogger("ExportActionBase");
	private final String SECTION_TYPE_DATA = "data"; 
	private final String SECTION_TYPE_HEADER = "header"; 
	
	/**
	 * When true, applyMask skips trimming, qualifier removal and formula masking, and only the
	 * double-quote wrapping applies.
	 */
	private boolean disableMasking = false;
	/**
	 * When true, CSV uses the request's field separator and qualifier and adds no double quotes;
	 * when false, it uses commas and wraps every value in double quotes.
	 */
	private boolean disableCSVExportOverride = false;
	/**
	 * Set by generateCSV and generateExcel; removeFieldQualifier dereferences it, so applyMask
	 * needs a generate call to have happened first.
	 */
	private ExportRequest exportRequest = null;
	
	protected void setDisableMasking(boolean disableMasking) {
		this.disableMasking = disableMasking;
	}
	
	protected void setDisableCSVExportOverride(boolean disableCSVExportOverride) {
		this.disableCSVExportOverride = disableCSVExportOverride;
	}

	private NumberFormat getNumberFormatter(String exportRequestLocale) {
		NumberFormat numberFormatter = null;
		// A null or empty locale tag falls back to English, as does any exception while building
		// the formatter.
		if(StringUtils.isEmpty(exportRequestLocale)) {
			numberFormatter = NumberFormat.getInstance(Locale.ENGLISH); 
		}else {
			try {
				numberFormatter = NumberFormat.getInstance(Locale.forLanguageTag(exportRequestLocale));
			} catch (Exception e) {
				numberFormatter = NumberFormat.getInstance(Locale.ENGLISH);
				logger.error("Locale provided cannot be used for Unknown locale ["+exportRequestLocale+"]. Reverting to Default ["+Locale.ENGLISH+"]",e.fillInStackTrace());
			}
		}
		return numberFormatter;
	}

	private String applyDoubleQuote(String val) {
		// Example: abc becomes "abc". Null values, values already starting with a double quote,
		// and every value when the override is disabled are returned unchanged.
		if(val != null && (!disableCSVExportOverride && !StringUtils.startsWith(val, "\""))) {
			val = "\""+val+"\"";
		}
		return val;
	}
	
	/*
	 * Security - Prevent Formula Injection by masking leading =, + or @ to avoid formula execution.
	 * Ensures the fields with negative numbers are represented as (1000) instead of -1000 
	 * */
	private String applyMask(String val) {
		// Example: " -1000 " is trimmed to "-1000", becomes "(1000)" and is returned as "(1000)"
		// in double quotes. "=SUM(A1)" gets a leading apostrophe. A lone "-" is kept, because the
		// length must exceed 1. Null input leaves maskedText null, and null is returned.
		String maskedText = null;
		if(disableMasking) {
			return applyDoubleQuote(val);
		}
		
		if(val!=null) {
			val = val.trim();
			String noFieldQualifier = removeFieldQualifier(val);
			boolean willApplyFieldQualifier = false;
			// The length differs only if removeFieldQualifier stripped something. In that case,
			// with the override disabled, the request's qualifier is put back around the masked
			// text further down.
			if(val.length() != noFieldQualifier.length()) {
				willApplyFieldQualifier = true;
			}
			
			if(noFieldQualifier.startsWith("-") && noFieldQualifier.length() > 1) {
				//Remove the "-" sign & add braces ()
				noFieldQualifier = "("+noFieldQualifier.substring(1)+")";
			}
			
			if(noFieldQualifier.startsWith("=") || noFieldQualifier.startsWith("+") || noFieldQualifier.startsWith("@")) {
				noFieldQualifier = "'"+noFieldQualifier;
			}
			
			//Duplicate any quotes found in the string. 
			maskedText =  noFieldQualifier.replaceAll("\"", "\"\"");
			if(logger.isDebugEnabled()) {
				logger.debug("TextFoundWithPossibleMaliciousFormulaMasked: "+maskedText);
			}
						
			if(willApplyFieldQualifier && disableCSVExportOverride) {
				maskedText =  exportRequest.getFieldQualifier()+maskedText+exportRequest.getFieldQualifier();
			}
			
		}
		return applyDoubleQuote(maskedText);
	}

	private String removeFieldQualifier(String val) {
		if(val!=null) {
			// With a non-empty qualifier present at both ends, one copy is cut from each end;
			// otherwise one leading and one trailing double quote are removed if present. Example
			// with qualifier ~: "~abc~" gives "abc".
			if(StringUtils.isNotEmpty(exportRequest.getFieldQualifier()) && val.startsWith(exportRequest.getFieldQualifier()) && val.endsWith(exportRequest.getFieldQualifier())) {
				val = val.substring(exportRequest.getFieldQualifier().length(),val.length()-exportRequest.getFieldQualifier().length());
			}else {
				val = val.replaceAll("^\"|\"$", "");
			}
		}
		return val;
	}

	protected StringBuffer generateCSV(ExportRequest exportRequest) {
		StringBuffer stringBuffer = new StringBuffer();

		Document document = Jsoup.parse(exportRequest.getHtml());
		this.exportRequest = exportRequest;
		
		// The header rows are written before the data rows into the same buffer, using the
		// request's separator only when the override is disabled.
		updateWithHeaderAndData(document,SECTION_TYPE_HEADER,stringBuffer, (disableCSVExportOverride ? exportRequest.getFieldSeparator() : ","));
		updateWithHeaderAndData(document,SECTION_TYPE_DATA,stringBuffer, (disableCSVExportOverride ? exportRequest.getFieldSeparator() : ","));
		
		return stringBuffer;
	}

	@SneakyThrows
	protected HSSFWorkbook generateExcel(ExportRequest exportRequest) {
		logger.debug("generate Excel exportRequest: "+exportRequest	);	
		Document document = Jsoup.parse(exportRequest.getHtml());
		this.exportRequest = exportRequest;
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet("export");
		NumberFormat numberFormatter = getNumberFormatter(exportRequest.getLocale());
		updateExcelSheet(workbook, sheet, document, numberFormatter,SECTION_TYPE_HEADER);
		updateExcelSheet(workbook, sheet, document, numberFormatter,SECTION_TYPE_DATA);

		/***
		 * Necessary fix to remove the empty row on the Excel Output.
		 */
		if(sheet.getRow(1) != null) {
		    // Moves every row from index 1 up by one, so the first written row lands at index 0;
		    // this runs only when row 1 exists.
		    sheet.shiftRows(1, sheet.getLastRowNum(), -1);
		}

		workbook.close();
		return workbook;
	}

	/**
	 * Builds a new style and font on each call, and updateExcelSheet calls it once per section.
	 */
	private HSSFCellStyle getDefaultHeaderCellStyle(HSSFWorkbook wb) {
		HSSFCellStyle headerCellStyle = wb.createCellStyle();
		headerCellStyle.setFillForegroundColor(IndexedColors.DARK_BLUE.index);
		headerCellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		HSSFFont headerFont = wb.createFont();
		headerFont.setColor(IndexedColors.WHITE.index);
		headerFont.setBold(true);
		headerCellStyle.setFont(headerFont);
		return headerCellStyle;
	}

	private void updateExcelSheet(HSSFWorkbook wb, HSSFSheet sheet, Document document, NumberFormat numberFormatter,String sectionType) {
		logger.debug("update workbook: " + wb +", sheet: "+sheet+", document: "+document+", numberFormatter: "+numberFormatter+", sectionType: "+sectionType);
		// Starts after the last existing row, so the data section continues below the header rows.
		int newRowCount = sheet.getLastRowNum()+1;
		HSSFCellStyle headerCellStyle = getDefaultHeaderCellStyle(wb);

		Elements sftags = document.getElementsByTag( (sectionType.equals(SECTION_TYPE_HEADER) ? "thead" : "tbody"));
		if(sftags!=null && sftags.size()>0) {
			for(Element sftag : sftags) {
				Elements trtags = sftag.getElementsByTag("tr");
				if(trtags!=null && trtags.size()>0) {
					for(Element trtag: trtags) {
						// Each tr gets a sheet row, even one with no matching cells.
						HSSFRow excelRow = sheet.createRow(newRowCount++);
						int columnNumber = 0;
						Elements thtags = trtag.getElementsByTag((sectionType.equals(SECTION_TYPE_HEADER) ? "th" : "td"));
						if(thtags!=null && thtags.size()>0) {
							for(Element thtag : thtags) {
								HSSFCell cell = excelRow.createCell(columnNumber++);

								// The first row is considered as header that we want styled differently
								if(sectionType.equals(SECTION_TYPE_HEADER)) {
									cell.setCellStyle(headerCellStyle);	
								}

								// The cell text and each input's value attribute are masked
								// separately and joined with newlines. Each piece carries its own
								// quoting before updateExcelCellValue strips only the outer
								// qualifier.
								Elements textInputCollection = thtag.getElementsByTag("input");
								if(textInputCollection != null && textInputCollection.size() > 0) {

									String cellValStr = "";
									cellValStr += applyMask(thtag.text())+"\n";
									for(Element textInputTag : textInputCollection) {
										cellValStr+=applyMask(textInputTag.attr("value"))+"\n";
									}
									cellValStr = cellValStr != null ? cellValStr.trim() : cellValStr;

									updateExcelCellValue(cell, numberFormatter, cellValStr);
								}else
									updateExcelCellValue(cell, numberFormatter, applyMask(thtag.text()));
							}
						}
					}
				}
			}
		}
	}
	/**
	 * The qualifier is stripped first, which undoes the quotes applyMask added. Only when
	 * CanvasSecurityUtils.isNumeric accepts the value does the locale formatter parse it into a
	 * numeric cell. A ParseException is logged, and the value falls back to rich text.
	 */
	private void updateExcelCellValue(HSSFCell excelCell,NumberFormat numberFormatter,String textValue) {
		if(textValue != null) {
			String unqualifiedValue = removeFieldQualifier(textValue);
			boolean isParsedAsNumber = false;
			if (CanvasSecurityUtils.isNumeric(unqualifiedValue) ) {
				try {
					double numericValue = numberFormatter.parse(unqualifiedValue).doubleValue();
					excelCell.setCellValue(numericValue);
					isParsedAsNumber = true;
				} catch (ParseException e) {
					logger.error("Error Parsing Text: "+textValue,e.fillInStackTrace());
				}

			}
			if(!isParsedAsNumber)
				excelCell.setCellValue(new HSSFRichTextString(unqualifiedValue));
		}else {
			excelCell.setCellValue(textValue);
		}
	}

	/*
	 * For CSV 
	 */
	private void  updateWithHeaderAndData(Document document, String sectionType, StringBuffer stringBuffer, String fieldSeparator) {
		logger.debug("update document: "+document+", sectionType: "+sectionType + ", stringBuffer: "+stringBuffer+", separator: "+fieldSeparator);

		Elements sftags = document.getElementsByTag( (sectionType.equals(SECTION_TYPE_HEADER) ? "thead" : "tbody"));
		if(sftags!=null && sftags.size()>0) {
			for(Element sftag : sftags) {
				Elements trtags = sftag.getElementsByTag("tr");
				if(trtags!=null && trtags.size()>0) {
					for(Element trtag: trtags) {
						// Records where this row starts in the shared buffer, so the
						// trailing-separator removal below touches only text this row wrote.
						int rowStart = stringBuffer.length();
						Elements thtags = trtag.getElementsByTag((sectionType.equals(SECTION_TYPE_HEADER) ? "th" : "td"));
						if(thtags!=null && thtags.size()>0) {
							for(Element thtag : thtags) {
								Elements textInputCollection = thtag.getElementsByTag("input");
								if(textInputCollection != null && textInputCollection.size() > 0) {

									String cellValStr = "";
									// In CSV, the input values are joined with two spaces instead
									// of newlines, and the whole cell is followed by one
									// separator.
									cellValStr += applyMask(thtag.text())+"  ";
									for(Element textInputTag : textInputCollection) {
										cellValStr+=applyMask(textInputTag.attr("value"))+"  ";
									}
									cellValStr = cellValStr != null ? cellValStr.trim() : cellValStr;									
									stringBuffer.append(cellValStr+fieldSeparator);
								}else {
									if(thtag.text() != null) {			
										stringBuffer.append(applyMask(thtag.text()));
									}
									stringBuffer.append(fieldSeparator);
								}			
							}
						}
						// The trailing separator is removed. This assumes a single-character
						// separator; a row with no cells has none to remove.
						if(stringBuffer.length() > rowStart)
							stringBuffer.delete(stringBuffer.length()-1,stringBuffer.length());
						
						// Each row ends with a newline, so a tr with no cells produces an empty
						// line.
						stringBuffer.append("\n");
					}
				}
			}
		}
	}

}
