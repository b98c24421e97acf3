/*
 * Reads each worksheet's column layout from an .xlsx file, decrypting it first when a password is
 * given, and returns the layouts keyed by sheet name. read picks the plain or the encrypted path,
 * and both hand the opened package to readPackage, which streams every sheet's XML through parse.
 * parse scans only the elements before the cell data and fills a Layout with the sheet's default
 * widths plus one ColumnRange per col element. Any failure, including a wrong password, yields an
 * empty map rather than an exception.
 */
package org.talend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

final class SheetColumnLayoutReader {

  private SheetColumnLayoutReader() {
  }

  static Map<String, Layout> read(final String fileName, final String password) {
    try {
      // A null or empty password takes the unencrypted path, and that package is opened read-only.
      if (StringUtils.isNotEmpty(password)) {
        return readEncrypted(fileName, password);
      }
      try (OPCPackage pkg = OPCPackage.open(new File(fileName), PackageAccess.READ)) {
        return readPackage(pkg);
      }
    } catch (final Exception ex) {
      return new HashMap<>();
    }
  }

  private static Map<String, Layout> readEncrypted(final String fileName, final String password) throws Exception {
    try (FileInputStream fis = new FileInputStream(fileName)) {
      // A password-protected workbook is an OLE2 container that holds the encryption info and the
      // encrypted package stream.
      try (POIFSFileSystem fs = new POIFSFileSystem(fis)) {
        final EncryptionInfo info = new EncryptionInfo(fs);
        final Decryptor decryptor = Decryptor.getInstance(info);
        // A wrong password is not treated as an error here: it gives an empty map, just as a
        // failure in read does.
        if (!decryptor.verifyPassword(password)) {
          return new HashMap<>();
        }
        try (InputStream data = decryptor.getDataStream(fs); OPCPackage pkg = OPCPackage.open(data)) {
          return readPackage(pkg);
        }
      }
    }
  }

  private static Map<String, Layout> readPackage(final OPCPackage pkg) throws Exception {
    final Map<String, Layout> result = new HashMap<>();
    final XSSFReader reader = new XSSFReader(pkg);
    final XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
    while (sheets.hasNext()) {
      // The sheet name is read after next(), so it belongs to the stream that was just returned.
      try (InputStream sheetXml = sheets.next()) {
        result.put(sheets.getSheetName(), parse(sheetXml));
      }
    }
    return result;
  }

  private static Layout parse(final InputStream sheetXml) throws Exception {
    final XMLInputFactory factory = XMLInputFactory.newInstance();
    // DTD and external entity support are switched off so that the sheet XML cannot pull in
    // outside content.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    final XMLStreamReader xml = factory.createXMLStreamReader(sheetXml);
    final Layout layout = new Layout();
    try {
      while (xml.hasNext()) {
        if (xml.next() != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        final String name = xml.getLocalName();
        // column layout precedes the cell data, so stop there
        if ("sheetData".equals(name)) {
          return layout;
        }
        if ("sheetFormatPr".equals(name)) {
          layout.defaultColWidth = parseDouble(xml.getAttributeValue(null, "defaultColWidth"));
          layout.baseColWidth = parseDouble(xml.getAttributeValue(null, "baseColWidth"));
        } else if ("col".equals(name)) {
          addRange(layout, xml);
        }
      }
    } finally {
      // The finally block also runs for the early return at sheetData; it closes the reader, while
      // readPackage closes the underlying stream.
      xml.close();
    }
    return layout;
  }

  private static void addRange(final Layout layout, final XMLStreamReader xml) {
    // Missing or non-numeric attributes come back as null, and width may stay null. min and max
    // are 1-based and inclusive, so min="3" max="5" becomes the 0-based range 2..4.
    final Double min = parseDouble(xml.getAttributeValue(null, "min"));
    final Double max = parseDouble(xml.getAttributeValue(null, "max"));
    final Double width = parseDouble(xml.getAttributeValue(null, "width"));
    if (min == null || max == null) {
      return;
    }
    final boolean hidden = isTrue(xml.getAttributeValue(null, "hidden"));
    layout.ranges.add(new ColumnRange(min.intValue() - 1, max.intValue() - 1, width, hidden));
  }

  private static boolean isTrue(final String value) {
    // Accepts the XML boolean forms 1 and true; anything else, including a missing attribute,
    // counts as not hidden.
    return "1".equals(value) || "true".equalsIgnoreCase(value);
  }

  private static Double parseDouble(final String value) {
    if (value == null) {
      return null;
    }
    try {
      return Double.valueOf(value);
    } catch (final NumberFormatException ex) {
      return null;
    }
  }

  static final class Layout {

    /**
     * Null when the sheet has no sheetFormatPr, or when the attribute is absent or not a number.
     */
    Double defaultColWidth;

    Double baseColWidth;

    final List<ColumnRange> ranges = new ArrayList<>();
  }

  static final class ColumnRange {

    /**
     * 0-based inclusive column index; it is -1 if the file lists min="0".
     */
    final int first;

    final int last;

    /**
     * Width in characters as stored in the file, or null when the col element has no width.
     */
    final Double width;

    final boolean hidden;

    ColumnRange(final int first, final int last, final Double width,
        final boolean hidden) {
      this.first = first;
      this.last = last;
      this.width = width;
      this.hidden = hidden;
    }
  }
}
