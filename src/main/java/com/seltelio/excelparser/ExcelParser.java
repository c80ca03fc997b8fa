/*
 * Command-line entry that converts the workbooks FileFilter picks from a source folder into files
 * under an output folder. When a third argument names an environment workbook, it is handed to
 * XmlParser.createEnvironment before any conversion, so the workbooks converted after it can use
 * its values.
 */
package com.seltelio.excelparser;

import com.seltelio.excelparser.module.ExcelAnalyser;
import com.seltelio.excelparser.module.FileFilter;
import com.seltelio.excelparser.module.XmlParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExcelParser {

    /**
     * 转表入口：将Excel目录下最后一次转表之后有修改的Excel文件转换为xml和json
     *
     * @param args Excel目录 输出目录 [环境变量表] [-s]，-s表示仅输出服务端的配置表
     *
     * @throws IOException 读写配置文件出错
     */
    public static void main(String[] args) throws IOException {
        List<String> params = new ArrayList<>(Arrays.asList(args));
        // remove returns true only if "-s" was present and drops that one occurrence, so the flag
        // may stand at any position.
        boolean isServerOnly = params.remove("-s");
        if (params.size() < 2) {
            System.out.println("用法: ExcelParser <Excel目录> <输出目录> [环境变量表] [-s]");
            System.exit(1);
        }
        File output = new File(params.get(1));
        output.mkdirs();
        if (params.size() > 2) {
            String serverId = XmlParser.createEnvironment(ExcelAnalyser.analyse(params.get(2)));
            System.out.println("<ExcelParser:INFO> serverId " + serverId);
        }
        for (String path : FileFilter.getChangedExcelFilesPath(new File(params.get(0)), output)) {
            System.out.println("<ExcelParser:INFO> 转换 " + path);
            try {
                System.out.print(XmlParser.Parse(ExcelAnalyser.analyse(path), output.getPath(), isServerOnly));
            } catch (Exception e) {
                System.out.print("！ERROR:" + path + " 转换失败 " + e + "\r\n");
            }
        }
    }
}
