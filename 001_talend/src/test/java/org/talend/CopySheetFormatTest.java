/*
 * Three tests share one source workbook that has a gap at row 2, a hidden row, a wide and a hidden
 * column, and merged regions. The first runs the whole copy through files in a temporary folder.
 * The second runs the layout reader on an agile-encrypted copy with a right and a wrong password.
 * The third gives the copier no layout and checks that column widths come from the source sheet.
 */
package org.talend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;

class CopySheetFormatTest {

  @TempDir
  Path dir;

  // rows 0, 1, 3 and 4, row 1 higher, row 4 hidden; column 1 wider, column 2 hidden
  private static XSSFWorkbook source() {
    final XSSFWorkbook workbook = new XSSFWorkbook();
    final XSSFSheet sheet = workbook.createSheet("data");
    sheet.setDefaultRowHeight((short) 400);
    sheet.setDefaultColumnWidth(12);
    // Setting the XML default width separately makes it 14.5 while the base width stays 12, so the
    // copy's two values can be told apart.
    sheet.getCTWorksheet().getSheetFormatPr().setDefaultColWidth(14.5);
    sheet.setColumnWidth(1, 20 * 256);
    sheet.setColumnHidden(2, true);
    for (final int row : new int[] {0, 1, 3, 4}) {
      sheet.createRow(row).createCell(0).setCellValue("row " + row);
    }
    sheet.getRow(1).setHeight((short) 600);
    sheet.getRow(4).setZeroHeight(true);
    // This region spans source rows 3 and 4, which close up to 2 and 3. The other two regions both
    // touch the absent row 2, and the test expects neither in the copy.
    sheet.addMergedRegion(new CellRangeAddress(3, 4, 0, 1));
    sheet.addMergedRegion(new CellRangeAddress(2, 2, 3, 4));
    sheet.addMergedRegion(new CellRangeAddress(2, 3, 5, 5));
    return workbook;
  }

  @Test
  void copiesValuesAndFormatClosingUpMissingRows() throws Exception {
    final Path source = dir.resolve("source.xlsx");
    final Path target = dir.resolve("target.xlsx");
    try (XSSFWorkbook workbook = source(); OutputStream out = Files.newOutputStream(source)) {
      workbook.write(out);
    }
    // No third argument is given, so the source is opened without a password.
    CopySheetFormat.main(new String[] {source.toString(), target.toString()});
    try (XSSFWorkbook workbook = new XSSFWorkbook(target.toFile())) {
      final XSSFSheet sheet = workbook.getSheet("data");
      // Source row 3 has moved up into the gap left by the missing row 2.
      assertEquals("row 3", sheet.getRow(2).getCell(0).getStringCellValue());
      assertEquals(20 * 256, sheet.getColumnWidth(1));
      assertTrue(sheet.isColumnHidden(2));
      final CTSheetFormatPr format = sheet.getCTWorksheet().getSheetFormatPr();
      assertEquals(14.5, format.getDefaultColWidth());
      assertEquals(12, format.getBaseColWidth());
      assertEquals(400, sheet.getDefaultRowHeight());
      assertEquals(600, sheet.getRow(1).getHeight());
      // The hidden source row 4 is now at index 3.
      assertTrue(sheet.getRow(3).getZeroHeight());
      assertEquals(List.of(new CellRangeAddress(2, 3, 0, 1)), sheet.getMergedRegions());
    }
  }

  @Test
  void readsLayoutOfPasswordProtectedWorkbook() throws Exception {
    final Path file = dir.resolve("protected.xlsx");
    try (POIFSFileSystem fs = new POIFSFileSystem(); XSSFWorkbook workbook = source()) {
      // The workbook is written through the encryptor into a POIFS container, which produces a
      // password-protected file.
      final Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
      encryptor.confirmPassword("secret");
      try (OutputStream data = encryptor.getDataStream(fs)) {
        workbook.write(data);
      }
      try (OutputStream out = Files.newOutputStream(file)) {
        fs.writeFilesystem(out);
      }
    }
    final SheetColumnLayoutReader.Layout layout = SheetColumnLayoutReader.read(file.toString(), "secret").get("data");
    assertEquals(14.5, layout.defaultColWidth);
    assertEquals(12, layout.baseColWidth);
    final SheetColumnLayoutReader.ColumnRange wide = layout.ranges.get(0);
    final SheetColumnLayoutReader.ColumnRange hidden = layout.ranges.get(1);
    // The width is in characters: 20 * 256 units read back as 20.0.
    assertEquals(List.of(1, 1, 20.0, false, 2, 2, true),
        List.of(wide.first, wide.last, wide.width, wide.hidden, hidden.first, hidden.last, hidden.hidden));
    // A wrong password yields an empty map rather than an exception.
    assertEquals(Map.of(), SheetColumnLayoutReader.read(file.toString(), "wrong"));
  }

  @Test
  void takesColumnsFromSourceSheetWithoutLayout() throws Exception {
    try (XSSFWorkbook workbook = source(); SXSSFWorkbook target = new SXSSFWorkbook()) {
      final SXSSFSheet sheet = target.createSheet("data");
      // With a null layout, the copier's sheet properties still carry the width of column 1 and
      // the hidden column 2.
      new SheetFormatCopier(workbook.getSheet("data"), sheet, null).copySheetProperties();
      assertEquals(20 * 256, sheet.getColumnWidth(1));
      assertTrue(sheet.isColumnHidden(2));
    }
  }
}
