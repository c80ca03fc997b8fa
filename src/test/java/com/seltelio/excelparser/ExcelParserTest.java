/*
 * Builds xlsx workbooks in a temporary folder with Apache POI, runs ExcelParser.main on them while
 * capturing standard output, and checks the printed messages and the XML and JSON written. Each
 * workbook has three sheets. A conf sheet gives the server and client target paths, where NONE
 * writes nothing. A meta sheet describes the columns. A data sheet has a header row, a description
 * row, then data rows. The tests cover the server and client split, environment substitution, gaps
 * and formulas, repeated runs, the server-only flag and error reporting.
 */
package com.seltelio.excelparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelParserTest {

    /**
     * A fresh temporary folder per test keeps output files and their modification times from
     * carrying over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File excel;
    private File out;

    /**
     * Header of every meta sheet. Rows under it give label, variable name, type, target (BOTH, S
     * or C) and an optional static value, set to 1 in these tests.
     */
    private static final Object[] META_HEAD = {"列名", "变量名", "类型", "目标", "静态"};

    /**
     * 写一个xlsx文件，参数为交替的表名和行（null为空行或空单元格，"="开头为公式），修改时间设为10秒前
     */
    private static File xlsx(File file, Object... sheets) throws IOException {
        // Needed for nested paths such as sub/skill.xlsx.
        file.getParentFile().mkdirs();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream stream = new FileOutputStream(file)) {
            // Arguments alternate between sheet name and row array, so they are read two at a
            // time.
            for (int s = 0; s < sheets.length; s += 2) {
                Object[][] rows = (Object[][]) sheets[s + 1];
                XSSFSheet sheet = workbook.createSheet((String) sheets[s]);
                for (int r = 0; r < rows.length; r++) {
                    // A null row is skipped but still uses up an index, so the following rows keep
                    // their positions and the sheet has a real gap.
                    if (rows[r] == null) {
                        continue;
                    }
                    XSSFRow row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        if (rows[r][c] == null) {
                            continue;
                        } else if (rows[r][c].toString().startsWith("=")) {
                            row.createCell(c).setCellFormula(rows[r][c].toString().substring(1));
                        } else if (rows[r][c] instanceof Number) {
                            // Numbers become numeric cells holding a double, so 42 is stored as
                            // 42.0.
                            row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                        } else {
                            row.createCell(c).setCellValue(rows[r][c].toString());
                        }
                    }
                }
            }
            // Stores each formula's computed result in the file, so a reader that uses cached
            // values sees 2 and 6 in the gaps test.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(stream);
        }
        // Back-dating keeps the workbook older than the output written during a run. A later run
        // then treats it as unchanged unless its time is moved forward.
        file.setLastModified(System.currentTimeMillis() - 10000);
        return file;
    }

    /**
     * Environment workbook: names sit in the second column and values in the third. A null row at
     * index 3 checks that later rows are still read. serverId 7 is printed, greeting supplies "hi"
     * and the numeric baseId supplies 42.
     */
    private File environment() throws IOException {
        return xlsx(new File(tmp.getRoot(), "env.xlsx"), "data", new Object[][]{
            {"说明", "名称", "值"}, {"", "", ""}, {"", "serverId", "7"}, null, {"", "greeting", "hi"}, {"", "baseId", 42}});
    }

    /**
     * Workbook with id and name columns for both targets and one data row (1, 火). The caller gives
     * the server and client targets in conf.
     */
    private File simple(File file, String... conf) throws IOException {
        return xlsx(file, "conf", new Object[][]{{"服务端", "客户端"}, conf},
                "meta", new Object[][]{META_HEAD, {"编号", "id", "int", "BOTH"}, {"名称", "name", "string", "BOTH"}},
                "data", new Object[][]{{"编号", "名称"}, {"编号说明", "名称说明"}, {1, "火"}});
    }

    @Before
    public void folders() throws IOException {
        excel = tmp.newFolder("excel");
        // Only a path; main creates the folder itself.
        out = new File(tmp.getRoot(), "out");
    }

    /**
     * 以Excel目录、输出目录和其余参数运行main，返回打印的内容
     */
    private String run(String... rest) throws IOException {
        String[] args = new String[rest.length + 2];
        args[0] = excel.getPath();
        args[1] = out.getPath();
        System.arraycopy(rest, 0, args, 2, rest.length);
        // System.out is swapped so everything main prints is captured. It is restored in finally
        // even if main throws.
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // UTF-8 on both sides so the Chinese messages decode intact.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            ExcelParser.main(args);
        } finally {
            System.setOut(console);
        }
        String printed = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        // The captured text is echoed to the real console so it stays visible in test logs.
        console.print(printed);
        return printed;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void convertsFolderToServerAndClientXmlAndJson() throws IOException {
        // price goes only to the server file and icon only to the client file. "S:reward:first"
        // and "E:last" build a reward struct containing first and last. The static greeting cell
        // is filled from the environment.
        xlsx(new File(excel, "item.xlsx"), "conf", new Object[][]{{"服务端", "客户端"}, {"item/item.xml", "item.xml"}},
                "meta", new Object[][]{META_HEAD,
                    {"编号", "id", "int", "BOTH"},
                    {"价格", "price", "int", "S"},
                    {"图标", "icon", "string", "C"},
                    {"首项", "S:reward:first", "int", "BOTH"},
                    {"末项", "E:last", "int", "BOTH"},
                    {"问候", "greeting", "string", "BOTH", 1}},
                "data", new Object[][]{{"编号", "价格", "图标", "首项", "末项", "问候"},
                    {"说明", "说明", "说明", "说明", "说明", "说明"},
                    {1, 2, "sword.png", 3, 4, "${greeting}"}});
        // Server target NONE, so only a client file is written. The sub folder checks that nested
        // workbooks are found.
        simple(new File(excel, "sub/skill.xlsx"), "NONE", "skill.xml");
        // A non-xlsx file that the assertion below expects to be ignored.
        Files.write(new File(excel, "readme.txt").toPath(), "x".getBytes());

        String printed = run(environment().getPath());

        assertTrue(printed.contains("<ExcelParser:INFO> serverId 7"));
        assertFalse(printed.contains("readme.txt"));
        String server = read(new File(out, "serverXml/item/item.xml"));
        String client = read(new File(out, "clientXml/item.xml"));
        for (String xml : new String[]{server, client}) {
            assertTrue(xml.contains("<field name=\"reward\" type=\"struct\">"));
            assertTrue(xml.contains("<data id=\"1\">"));
            assertTrue(xml.replaceAll("\\s", "").contains(
                    "<reward><firsttype=\"int\">3</first><lasttype=\"int\">4</last></reward>"));
            assertTrue(xml.contains("<greeting type=\"string\">hi</greeting>"));
        }
        assertTrue(server.contains("<price type=\"int\">2</price>"));
        assertFalse(server.contains("<icon"));
        assertTrue(client.contains("<icon type=\"string\">sword.png</icon>"));
        assertFalse(client.contains("<price"));
        // Elements carry a type attribute, so org.json puts their text under "content". The root
        // element becomes the top-level key.
        JSONObject serverJson = new JSONObject(read(new File(out, "serverXml/item/item.json"))).getJSONObject("serverRoot");
        assertEquals(2, serverJson.getJSONObject("data").getJSONObject("price").getInt("content"));
        assertEquals(4, serverJson.getJSONObject("data").getJSONObject("reward").getJSONObject("last").getInt("content"));
        JSONObject clientJson = new JSONObject(read(new File(out, "clientXml/item.json"))).getJSONObject("clientRoot");
        assertEquals("hi", clientJson.getJSONObject("data").getJSONObject("greeting").getString("content"));
        assertEquals("sword.png", clientJson.getJSONObject("data").getJSONObject("icon").getString("content"));
        assertTrue(read(new File(out, "clientXml/skill.xml")).contains("<name type=\"string\">火</name>"));
        assertTrue(new File(out, "clientXml/skill.json").exists());
        // Only the item folder exists, because skill's server target is NONE.
        assertEquals(1, new File(out, "serverXml").list().length);
    }

    @Test
    public void staticFlagOnIdColumnFillsId() throws IOException {
        // Static flag 1 on both columns lets ${baseId} become the id 42 and ${greeting} become hi.
        xlsx(new File(excel, "static.xlsx"), "conf", new Object[][]{{"服务端", "客户端"}, {"static.xml", "NONE"}},
                "meta", new Object[][]{META_HEAD, {"编号", "id", "int", "BOTH", 1}, {"名称", "name", "string", "BOTH", 1}},
                "data", new Object[][]{{"编号", "名称"}, {"说明", "说明"}, {"${baseId}", "${greeting}"}});

        run(environment().getPath());

        String server = read(new File(out, "serverXml/static.xml"));
        assertTrue(server.contains("<data id=\"42\">"));
        assertTrue(server.contains("<name type=\"string\">hi</name>"));
    }

    @Test
    public void keepsCellsAfterEmptyCellsAndRowsAfterEmptyRowsAndReadsFormulas() throws IOException {
        // The first data row lacks a price, so no price element is written. Index 3 is an empty
        // row. The last row's formulas give id 2 and price 6.
        xlsx(new File(excel, "gaps.xlsx"), "conf", new Object[][]{{"服务端", "客户端"}, {"gaps.xml", "NONE"}},
                "meta", new Object[][]{META_HEAD, {"编号", "id", "int", "BOTH"}, {"价格", "price", "int", "BOTH"},
                    {"图标", "icon", "string", "BOTH"}},
                "data", new Object[][]{{"编号", "价格", "图标"}, {"说明", "说明", "说明"},
                    {1, null, "a.png"}, null, {"=1+1", "=2*3", "b.png"}});

        // No environment workbook is passed here.
        run();

        String server = read(new File(out, "serverXml/gaps.xml")).replaceAll("\\s", "");
        assertTrue(server.contains("<dataid=\"1\"><icontype=\"string\">a.png</icon></data>"));
        assertTrue(server.contains("<dataid=\"2\"><pricetype=\"int\">6</price><icontype=\"string\">b.png</icon></data>"));
    }

    @Test
    public void laterRunConvertsOnlyChangedWorkbooks() throws IOException {
        simple(new File(excel, "fire.xlsx"), "fire.xml", "fire.xml");
        File water = simple(new File(excel, "water.xlsx"), "water.xml", "water.xml");

        // Two success messages split the output into three parts, and 3 - 1 = 2.
        assertEquals(2, run().split("转换成功").length - 1);
        // Nothing changed, so the second run converts nothing.
        assertFalse(run().contains("转换"));
        // Moving water.xlsx ten seconds into the future makes it newer than its outputs, so only
        // it is converted again.
        water.setLastModified(System.currentTimeMillis() + 10000);
        String printed = run();
        assertTrue(printed.contains("water.xlsx"));
        assertFalse(printed.contains("fire.xlsx"));
    }

    @Test
    public void serverOnlyWritesNoClientFiles() throws IOException {
        simple(new File(excel, "fire.xlsx"), "fire.xml", "fire.xml");

        // The flag follows the two folder paths, and main removes it before reading positional
        // arguments.
        run("-s");

        assertTrue(new File(out, "serverXml/fire.xml").exists());
        assertFalse(new File(out, "clientXml").exists());
    }

    @Test
    public void reportsEachWorkbookAndGoesOnAfterErrors() throws IOException {
        // id 5 repeats at row index 4, which the message reports as 1-based row 5.
        xlsx(new File(excel, "dup.xlsx"), "conf", new Object[][]{{"服务端", "客户端"}, {"dup.xml", "dup.xml"}},
                "meta", new Object[][]{META_HEAD, {"编号", "id", "int", "BOTH"}},
                "data", new Object[][]{{"编号"}, {"说明"}, {5}, {6}, {5}});
        // The meta sheet has no id column, which is reported as a meta format error.
        xlsx(new File(excel, "badmeta.xlsx"), "conf", new Object[][]{{"服务端", "客户端"}, {"bad.xml", "bad.xml"}},
                "meta", new Object[][]{META_HEAD, {"名称", "name", "string", "BOTH"}},
                "data", new Object[][]{{"名称"}, {"说明"}, {"火"}});
        // No conf sheet. The failure message carries the workbook's absolute path.
        File noConf = xlsx(new File(excel, "noconf.xlsx"), "meta", new Object[][]{META_HEAD, {"编号", "id", "int", "BOTH"}});
        // A valid workbook converted alongside the failures shows that the loop goes on after
        // errors.
        simple(new File(excel, "fire.xlsx"), "fire.xml", "fire.xml");

        String printed = run();

        assertTrue(printed.contains("！ERROR:data表中id 5 冲突，后者在第5行"));
        assertTrue(printed.contains("！ERROR:meta表格式有误"));
        assertTrue(printed.contains("！ERROR:" + noConf.getAbsolutePath()));
        assertTrue(printed.contains("INFO:转换成功"));
        assertTrue(new File(out, "serverXml/fire.xml").exists());
    }
}
