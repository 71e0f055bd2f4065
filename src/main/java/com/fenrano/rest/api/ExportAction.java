/*
 * Builds an export from the JSON request body, either as an Excel workbook or as CSV text, and
 * stores it in the HTTP session with the request itself so a later request can use it. The
 * response only reports success. Before anything is generated, the masking and CSV override flags
 * are copied from the application settings onto the inherited formatter.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.ExportRequest;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * ExportAction prepares the export of a view or a report (CSV or EXCEL format) in the session
 */

@MadvocAction(value = "/api/export")
public class ExportAction extends ExportFormatter {

  private final Logger logger = LogManager.getLogger("ExportAction");
  private final String OUTPUT_EXCEL = "excel";
  private final String OUTPUT_PDF = "pdf";

  @RestAction(value = "#", method = "GET")
  public JsonResult info() {
    return export();
  }

  @RestAction(value = "#", method = "POST")
  public JsonResult export() {
    try {
      ExportRequest exportRequest = body(ExportRequest.class);
      // Both flags are set on the formatter before generateExcel or generateCSV is called, so the
      // generation below runs with the current application settings.
      setDisableMasking(AppSetting.open(request.getServletContext()).getDisableMaskingForExport());
      setDisableCSVExportOverride(AppSetting.open(request.getServletContext()).getDisableOverridesForExport());

      // The match trims the value and ignores case, so " Excel " selects the workbook; any value
      // other than excel or pdf falls through to CSV, and a null output throws and ends as a 500.
      if (exportRequest.getOutput().trim().equalsIgnoreCase(OUTPUT_EXCEL)) {
        HSSFWorkbook book = generateExcel(exportRequest);
        // Store the book and exportRequest in the session
        request.getSession(false).setAttribute("export-excel", book);
        // getSession(false) never creates a session; if none exists the call throws, and the catch
        // below reports it as a 500.
        request.getSession(false).setAttribute("export", exportRequest);
      }else if(exportRequest.getOutput().trim().equalsIgnoreCase(OUTPUT_PDF)){
        // PDF output is not produced by this action
      } else {
        StringBuffer sb = generateCSV(exportRequest);
        // The CSV goes under its own attribute, but both branches share the "export" key, so the
        // request of the most recent export replaces any earlier one.
        request.getSession(false).setAttribute("export-csv", sb);
        request.getSession(false).setAttribute("export", exportRequest);
      }

      return JsonResult.success();
    } catch (Exception e) {
      // Every failure, whatever its type, is logged and returned as a 500 whose message is the
      // localized EXPORTERROR text followed directly by the exception's message.
      logger.error("export Exception [" + e.getLocalizedMessage() + "]", e);
      throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "EXPORTERROR") + e.getLocalizedMessage()));
    }
  }
}
