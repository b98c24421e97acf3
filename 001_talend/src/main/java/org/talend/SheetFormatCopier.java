/*
 * Copies row heights and hidden flags, the default row height, column widths and hidden flags, and
 * merged regions from one sheet to another, while rows are copied to possibly shifted indexes.
 * Each copyRow call records how its source index maps to its target index, stored as compact runs.
 * copySheetProperties must come after the last copyRow, because merged regions are remapped
 * through those runs. Column settings come from a Layout read from the file when one is given, and
 * otherwise from the source sheet's own widths.
 */
package org.talend;

import java.util.Arrays;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

final class SheetFormatCopier {

  /**
   * POI column widths are in 1/256 of a character, so a width of 8.43 characters becomes
   * round(2158.08) = 2158.
   */
  private static final int COLUMN_WIDTH_UNITS_PER_CHARACTER = 256;

  private final Sheet source;

  private final Sheet target;

  private final SheetColumnLayoutReader.Layout layout;

  // runs of copied rows sharing the same source-to-target offset
  private int[] runStartTargets = new int[16];

  /**
   * runOffsets[i] is the source index minus the target index for run i, so a run's first source
   * row is runStartTargets[i] + runOffsets[i].
   */
  private int[] runOffsets = new int[16];

  private int runCount;

  /**
   * Total number of rows recorded; it marks the end of the last run when counting copied rows.
   */
  private int copiedRows;

  SheetFormatCopier(final Sheet source, final Sheet target,
      final SheetColumnLayoutReader.Layout layout) {
    this.source = source;
    this.target = target;
    this.layout = layout;
  }

  void copyRow(final Row sourceRow, final Row targetRow) {
    recordRowMapping(sourceRow.getRowNum(), targetRow.getRowNum());
    copyRowProperties(sourceRow, targetRow);
  }

  void copySheetProperties() {
    applyDefaultRowHeight();
    copyColumnProperties();
    copyMergedRegions();
  }

  private void recordRowMapping(final int sourceRowIndex, final int targetRowIndex) {
    final int offset = sourceRowIndex - targetRowIndex;
    // A new run starts only when the offset changes. For example, source rows 0,1,2 copied to
    // targets 0,1,2 and then source rows 5,6 copied to targets 3,4 give two runs: (0, offset 0)
    // and (3, offset 2). Both arrays double in size when full.
    if (runCount == 0 || runOffsets[runCount - 1] != offset) {
      if (runCount == runStartTargets.length) {
        runStartTargets = Arrays.copyOf(runStartTargets, runCount * 2);
        runOffsets = Arrays.copyOf(runOffsets, runCount * 2);
      }
      runStartTargets[runCount] = targetRowIndex;
      runOffsets[runCount] = offset;
      runCount++;
    }
    copiedRows++;
  }

  private void copyRowProperties(final Row sourceRow, final Row targetRow) {
    final short height = sourceRow.getHeight();
    // A non-positive height is left alone so the target keeps its default; the zero-height flag is
    // only ever set, never cleared.
    if (height > 0) {
      targetRow.setHeight(height);
    }
    if (sourceRow.getZeroHeight()) {
      targetRow.setZeroHeight(true);
    }
  }

  private void applyDefaultRowHeight() {
    final short defaultRowHeight = source.getDefaultRowHeight();
    if (defaultRowHeight > 0) {
      target.setDefaultRowHeight(defaultRowHeight);
    }
  }

  private void copyMergedRegions() {
    for (final CellRangeAddress region : source.getMergedRegions()) {
      final int firstRow = countBelow(region.getFirstRow());
      // Counting the rows below lastRow + 1 and subtracting one gives the target index of the last
      // copied row inside the region.
      final int lastRow = countBelow(region.getLastRow() + 1) - 1;
      // Skips regions that start after every copied row or hold no copied row at all, and regions
      // that shrink to a single cell, which cannot be merged.
      if (firstRow >= copiedRows || lastRow < 0 || firstRow > lastRow
          || firstRow == lastRow && region.getFirstColumn() == region.getLastColumn()) {
        continue;
      }
      target.addMergedRegion(new CellRangeAddress(firstRow, lastRow,
          region.getFirstColumn(), region.getLastColumn()));
    }
  }

  // number of copied rows whose source row lies below the given source row
  private int countBelow(final int sourceRow) {
    // Binary search for the last run whose first source row is at or below sourceRow. This needs
    // copyRow to be called in ascending source and target order, with target rows starting at 0
    // and leaving no gaps, because the returned target index is read as a count.
    int low = 0;
    int high = runCount;
    while (low < high) {
      final int mid = (low + high) >>> 1;
      if (runStartTargets[mid] + runOffsets[mid] <= sourceRow) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    final int run = low - 1;
    if (run < 0) {
      return 0;
    }
    // With the runs above, countBelow(4) finds run 0 with targetRow 4, capped at the next start 3,
    // giving 3. countBelow(6) finds run 1 with targetRow 4, under copiedRows 5, giving 4. So a
    // source region over rows 1..5 maps to target rows 1..3.
    final int nextStart = run + 1 < runCount ? runStartTargets[run + 1] : copiedRows;
    final int targetRow = sourceRow - runOffsets[run];
    return Math.min(targetRow, nextStart);
  }

  private void copyColumnProperties() {
    if (layout == null) {
      copyColumnPropertiesFromSourceSheet();
      return;
    }
    copyDefaultColumnWidth();
    for (final SheetColumnLayoutReader.ColumnRange range : layout.ranges) {
      // Ranges from the file are clamped to column 0 and to the last .xlsx column index so that
      // out-of-range entries never reach setColumnWidth.
      final int last = Math.min(range.last,
          SpreadsheetVersion.EXCEL2007.getLastColumnIndex());
      for (int column = Math.max(range.first, 0); column <= last; column++) {
        if (range.width != null) {
          target.setColumnWidth(column,
              (int) Math.round(range.width * COLUMN_WIDTH_UNITS_PER_CHARACTER));
        }
        if (range.hidden) {
          target.setColumnHidden(column, true);
        }
      }
    }
  }

  private void copyDefaultColumnWidth() {
    if (layout.defaultColWidth == null && layout.baseColWidth == null) {
      return;
    }
    // The default width is written straight into the sheet XML so fractional values survive, since
    // setDefaultColumnWidth only takes whole characters.
    final XSSFSheet template = templateSheet();
    if (template == null) {
      fallbackCopyApproximateDefaultColumnWidth();
      return;
    }
    final CTWorksheet worksheet = template.getCTWorksheet();
    final CTSheetFormatPr format = worksheet.isSetSheetFormatPr()
        ? worksheet.getSheetFormatPr()
        : worksheet.addNewSheetFormatPr();
    if (layout.baseColWidth != null) {
      format.setBaseColWidth(layout.baseColWidth.longValue());
    }
    if (layout.defaultColWidth != null) {
      format.setDefaultColWidth(layout.defaultColWidth);
    }
  }

  private void fallbackCopyApproximateDefaultColumnWidth() {
    // Without an XSSF sheet to edit, the default width is rounded down (8.43 becomes 8), and
    // baseColWidth is used when no default width was read.
    final Double width = layout.defaultColWidth != null
        ? Double.valueOf(Math.floor(layout.defaultColWidth))
        : layout.baseColWidth;
    if (width != null) {
      target.setDefaultColumnWidth(width.intValue());
    }
  }

  private XSSFSheet templateSheet() {
    // For a streaming sheet, the settings go to the same-named sheet of the SXSSF workbook's
    // underlying XSSF workbook.
    if (target instanceof SXSSFSheet
        && target.getWorkbook() instanceof SXSSFWorkbook) {
      return ((SXSSFWorkbook) target.getWorkbook()).getXSSFWorkbook()
          .getSheet(target.getSheetName());
    }
    return target instanceof XSSFSheet ? (XSSFSheet) target : null;
  }

  private void copyColumnPropertiesFromSourceSheet() {
    // Widths are compared in 1/256-character units so that only columns differing from the default
    // are set. With no layout to narrow the range, every column up to the .xlsx limit is scanned.
    final int defaultWidth = source.getDefaultColumnWidth() * COLUMN_WIDTH_UNITS_PER_CHARACTER;
    final int lastColumnIndex = SpreadsheetVersion.EXCEL2007.getLastColumnIndex();
    for (int column = 0; column <= lastColumnIndex; column++) {
      final int width = source.getColumnWidth(column);
      if (width != defaultWidth) {
        target.setColumnWidth(column, width);
      }
      if (source.isColumnHidden(column)) {
        target.setColumnHidden(column, true);
      }
    }
  }
}
