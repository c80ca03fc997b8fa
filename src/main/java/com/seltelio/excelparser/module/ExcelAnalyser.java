/*
 * Reads an .xlsx workbook from disk and flattens selected sheets into plain maps and lists of
 * strings. analyse loads the workbook through loadFile and keeps only sheets named "conf" or
 * "meta", or whose names start with "data". For each kept sheet it builds a map whose "head" is
 * the text of row 0 and whose "body" is one list per later row. Every cell's text comes from
 * getValue. The result maps each sheet name to its map.
 */
package com.seltelio.excelparser.module;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelAnalyser {

    /**
     * 加载Excel
     *
     * @param filePath 文件路径
     *
     * @return excel装载到对象
     */
    private static XSSFWorkbook loadFile(String filePath) {
        // Starts from an empty workbook, so a missing or unreadable file leaves a workbook with no
        // sheets and analyse returns an empty map instead of failing.
        XSSFWorkbook result = new XSSFWorkbook();
        // The stream is closed by try-with-resources once the workbook has been read from it.
        try (InputStream is = new FileInputStream(filePath)) {
            result = new XSSFWorkbook(is);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ExcelAnalyser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ExcelAnalyser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * 解析导入的Excel文件
     *
     * @param filePath 文件路径
     *
     * @return 解析的结果
     */
    public static Map<String, Map> analyse(String filePath) {
        XSSFWorkbook excelSource = loadFile(filePath);
        Map<String, Map> result = new HashMap<>();
        for (int i = 0; i < excelSource.getNumberOfSheets(); i++) {
            XSSFSheet sheet = excelSource.getSheetAt(i);
            String key = sheet.getSheetName();
            // Any other sheet is dropped; for example "data1" and "dataItems" are kept, while
            // "Data1" and "notes" are not.
            if ("conf".equals(key) || "meta".equals(key) || key.startsWith("data")) {
                Map subResult = new HashMap();
                List head = new ArrayList();
                // Every kept sheet must have a row 0, and the head ends at its first missing cell:
                // with A, B and D filled, the head holds only the A and B values.
                for (int j = 0; j < sheet.getRow(0).getLastCellNum(); j++) {
                    XSSFCell cell = sheet.getRow(0).getCell(j);
                    if (cell == null) {
                        break;
                    } else {
                        head.add(getValue(cell));
                    }
                }
                subResult.put("head", head);
                List body = new ArrayList();
                // getLastRowNum is a zero-based index of the last row, so the bound is inclusive,
                // and body index n holds sheet row n+1.
                for (int j = 1; j <= sheet.getLastRowNum(); j++) {
                    List bodyContent = new ArrayList();
                    XSSFRow row = sheet.getRow(j);//空行为null，按无内容处理
                    for (int k = 0; row != null && k < row.getLastCellNum(); k++) {
                        XSSFCell cell = row.getCell(k);
                        if (cell == null) {//空单元格按空字符串处理，不截断该行
                            bodyContent.add("");
                            continue;
                        }
                        bodyContent.add(getValue(cell));
                    }
                    // Empty rows are still added as empty lists, so body positions keep lining up
                    // with sheet rows; callers skip them by checking isEmpty.
                    body.add(bodyContent);
                }
                subResult.put("body", body);
                result.put(key, subResult);
            }
        }
        return result;
    }

    /**
     * 提取xls的数据，转换成字符串
     */
    private static String getValue(XSSFCell xssfCell) {
        if (null == xssfCell) {
            return "0";
        }
        int cellType = xssfCell.getCellType() == XSSFCell.CELL_TYPE_FORMULA ? xssfCell.getCachedFormulaResultType() : xssfCell.getCellType();//公式按其计算结果的类型取值
        if (cellType == XSSFCell.CELL_TYPE_BOOLEAN) {
            return String.valueOf(xssfCell.getBooleanCellValue());
        } else if (cellType == XSSFCell.CELL_TYPE_NUMERIC) {
            // Numbers go through String.valueOf(double), so a cell holding 1 yields "1.0";
            // XmlParser compares flags against "1.0" for this reason.
            return String.valueOf(xssfCell.getNumericCellValue());
        } else {
            // Every other type, including a formula with a string result, is read as a string.
            return xssfCell.getStringCellValue();
        }
    }

}
