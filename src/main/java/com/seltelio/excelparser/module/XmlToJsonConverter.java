/*
 * Turns an XML string into JSON with org.json and writes the compact text as UTF-8 to the given
 * path, replacing any existing file.
 */
package com.seltelio.excelparser.module;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.XML;

public class XmlToJsonConverter {

    /**
     * 将xml字符串转换为json，并以UTF-8编码写入指定的文件
     *
     * @param xml xml字符串
     * @param filePath 输出的json文件路径
     *
     * @throws IOException 读写文件出错
     */
    public static void convert(String xml, String filePath) throws IOException {
        // Closing the writer at the end of the try block flushes the text to the file.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filePath), Charset.forName("UTF-8"))) {
            writer.write(XML.toJSONObject(xml).toString());
        }
    }
}
