/*
 * Copies every sheet of the workbook named by the first argument into a new streaming workbook
 * written to the second, opening the source read-only with the optional third argument as its
 * password. Column layouts are read from the same file first, keyed by sheet name. Each sheet gets
 * its own SheetFormatCopier, which is fed each row after that row's values are copied. The
 * copier's sheet-wide properties are applied once all rows are done.
 */
package org.talend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

// Example caller of the format helpers: copies each sheet's values and format into a new workbook,
// closing up the rows missing in the source.
public final class CopySheetFormat {

  private CopySheetFormat() {
  }

  public static void main(final String[] args) throws Exception {
    // A missing third argument passes a null password.
    final String password = args.length > 2 ? args[2] : null;
    final Map<String, SheetColumnLayoutReader.Layout> layouts = SheetColumnLayoutReader.read(args[0], password);
    try (Workbook source = WorkbookFactory.create(new File(args[0]), password, true);
        SXSSFWorkbook target = new SXSSFWorkbook();
        OutputStream out = new FileOutputStream(args[1])) {
      for (final Sheet sourceSheet : source) {
        final Sheet targetSheet = target.createSheet(sourceSheet.getSheetName());
        final SheetFormatCopier copier = new SheetFormatCopier(sourceSheet, targetSheet,
            layouts.get(sourceSheet.getSheetName()));
        for (final Row sourceRow : sourceSheet) {
          // The next row index is the number of rows already created, so source rows 0, 1, 3 and 4
          // become target rows 0, 1, 2 and 3.
          final Row targetRow = targetSheet.createRow(targetSheet.getPhysicalNumberOfRows());
          for (final Cell cell : sourceRow) {
            // Cells keep their source column index; only row indexes shift.
            copyValue(cell, targetRow.createCell(cell.getColumnIndex()));
          }
          copier.copyRow(sourceRow, targetRow);
        }
        copier.copySheetProperties();
      }
      target.write(out);
    }
  }

  /**
   * Formulas are copied as formula text, not as their cached result. Blank and error cells get no
   * value and stay empty in the copy.
   */
  private static void copyValue(final Cell cell, final Cell copy) {
    switch (cell.getCellType()) {
      case NUMERIC:
        copy.setCellValue(cell.getNumericCellValue());
        break;
      case BOOLEAN:
        copy.setCellValue(cell.getBooleanCellValue());
        break;
      case FORMULA:
        copy.setCellFormula(cell.getCellFormula());
        break;
      case STRING:
        copy.setCellValue(cell.getStringCellValue());
        break;
      default:
        break;
    }
  }
}
