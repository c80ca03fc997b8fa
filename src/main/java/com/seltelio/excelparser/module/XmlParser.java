/*
 * Converts the maps produced by ExcelAnalyser into XML and JSON configuration files for a server
 * side and a client side. createEnvironment fills the shared static environment from the name and
 * value columns of the "data" sheets, and staticConvert resolves Groovy GString templates against
 * that map, so any template sees whatever the most recent createEnvironment call stored. Parse
 * reads the "meta" sheet into a field schema element and a column mapping. It then turns each row
 * of every "data" sheet into a data element for the server document, the client document or both,
 * and writes the documents under basePath. Layout errors and duplicate ids come back as message
 * strings.
 */
package com.seltelio.excelparser.module;

import groovy.text.GStringTemplateEngine;
import groovy.text.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlParser {

    /**
     * Shared by every staticConvert call; each call compiles a new template with it.
     */
    public static GStringTemplateEngine templateEngine = new GStringTemplateEngine();
    /**
     * Static and shared by every caller; createEnvironment empties and refills it for each
     * workbook.
     */
    public static Map<String, String> environment = new HashMap<>();

    /**
     * 将内部静态转表data中的table转化为环境变量，之后的静态转表会使用 它作为环境变量去填充模板
     * 同时此方法还会返回环境变量中的serverId值
     *
     * @param table 解析Excel得到的结果
     *
     * @return serverId
     */
    public static String createEnvironment(Map table) {
        // Cleared first so names from a previously processed workbook cannot fill templates for
        // this one.
        environment.clear();
        String serverId = "";
        List<Map> datas = new ArrayList<>();
        for (Object key : table.keySet()) {
            String s = (String) key;
            if (s.startsWith("data")) {
                datas.add((Map) table.get(s));
            }
        }
        for (Map data : datas) {
            List dataBody = (ArrayList) data.get("body");
            // Body index 0 is the first row under the head, so variable rows begin at the third
            // sheet row.
            for (int i = 1; i < dataBody.size(); i++) {
                // Each non-empty row must have at least three cells: column 1 holds the variable
                // name and column 2 its value.
                List dataRow = (List) dataBody.get(i);
                if (dataRow.isEmpty()) {//跳过空行
                    continue;
                }
                System.out.println("<ExcelParser:INFO> 添加环境变量 " + dataRow.get(1).toString() + " " + dataRow.get(2).toString());
                if ("serverId".equals(dataRow.get(1).toString())) {
                    serverId = dataRow.get(2).toString();
                }
                // A name repeated across rows or sheets keeps its last value, and serverId follows
                // the same rule; it stays "" when no row names it.
                environment.put(dataRow.get(1).toString(), dataRow.get(2).toString());
            }
        }
        return serverId;
    }

    /**
     * 使用groovy提供的GStringTemplateEngine将模板字符串的内容根据已有的环境变量进行填充，然后返回填充后的结果
     *
     * @param source 模板字符串
     *
     * @return 填充后的结果
     */
    public static String staticConvert(String source) {
        try {
            // The source is compiled as a GString template, so placeholders such as ${host}
            // resolve from environment: with host mapped to "abc", "${host}/x" becomes "abc/x".
            Template template = templateEngine.createTemplate(source);
            return template.make(environment).toString();
        } catch (CompilationFailedException | ClassNotFoundException | IOException ex) {
            Logger.getLogger(XmlParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        // When compilation fails the text is returned unchanged, so untemplated values pass
        // through.
        return source;
    }

    /**
     * 将解析excel文件生成的map进一步按照xml的格式解析生成xml文件
     *
     * @param table 解析excel文件生成的map
     * @param basePath 输出文件的基础路径
     * @param isServerOnly 是否仅输出给服务端的配置表
     *
     * @return 执行的结果
     * @throws IOException 读写文件出错
     * @throws NullPointerException 空指针异常
     */
    public static String Parse(Map table, String basePath, boolean isServerOnly) throws IOException, NullPointerException {
        // Both the "conf" and "meta" sheets must be present in the table.
        Map conf = (Map) table.get("conf");
        Map meta = (Map) table.get("meta");
        List<Map> datas = new ArrayList<>();
        for (Object key : table.keySet()) {
            String s = (String) key;
            if (s.startsWith("data")) {
                datas.add((Map) table.get(s));
            }
        }
        List confBody = (ArrayList) conf.get("body");
        List metaBody = (ArrayList) meta.get("body");
        // Server and client files go under separate subfolders of basePath, and the paths taken
        // from conf are appended to them.
        String serverPath = basePath + "/serverXml/";
        String clientPath = basePath + "/clientXml/";
        Element serverRoot = new Element("serverRoot");
        Element clientRoot = new Element("clientRoot");
        Document serverDoc = new Document(serverRoot);
        Document clientDoc = new Document(clientRoot);
        Map metaMap = new HashMap();
        // The first meta body row must hold "编号" and "id" in its first two cells; any other layout
        // gives the error message below and writes nothing.
        if ("编号".equals(((ArrayList) metaBody.get(0)).get(0).toString())
                && "id".equals(((ArrayList) metaBody.get(0)).get(1).toString())) {
            /*变量的meta对应处理*/
            Element metaNode = new Element("meta");
            // The two stacks move together: the top of containerStack receives new field elements,
            // and the top of nameMapStack holds the names already used at that nesting level.
            LinkedList<Element> containerStack = new LinkedList<>();
            containerStack.push(metaNode);
            LinkedList<Map<String, Element>> nameMapStack = new LinkedList<>();
            nameMapStack.push(new HashMap<>());
            boolean skipUntilE = false;
            // The marker row is a normal field as well, so the schema starts with a field named
            // "id".
            for (List fieldRow : (List<List>) metaBody) {
                if (fieldRow.size() < 3) {//至少是3列以上才合法
                    continue;
                }
                String fieldNameComplex = fieldRow.get(1).toString();
                if (fieldNameComplex.isEmpty()) {//字段名不为空才合法
                    continue;
                }
                String firstChildFieldName = null;
                boolean S = false, E = false;
                String fieldName;
                if (fieldNameComplex.startsWith("S:")) {
                    // "S:reward:itemId" yields the struct name "reward" and its first child
                    // "itemId".
                    fieldName = fieldNameComplex.substring(2, fieldNameComplex.lastIndexOf(":"));
                    firstChildFieldName = fieldNameComplex.substring(fieldNameComplex.lastIndexOf(":") + 1, fieldNameComplex.length());
                    S = true;
                } else if (fieldNameComplex.startsWith("E:")) {
                    // "E:count" names the struct's last field, "count", which still belongs inside
                    // the struct.
                    fieldName = fieldNameComplex.substring(2);
                    E = true;
                } else {
                    fieldName = fieldNameComplex;
                }
                // Skipping ends at the first E-marked row, and that row is dropped as well.
                if (skipUntilE) {//跳过未闭合的E前面的所有字段
                    if (E) {
                        skipUntilE = false;
                    }
                    continue;
                }
                // Duplicates are checked only against names at the current nesting level, so the
                // same name may appear inside and outside a struct.
                Element previousSameNameNode = nameMapStack.peek().get(fieldName);
                if (previousSameNameNode != null) {//字段名无重复才合法
                    // The later duplicate is not added; instead the earlier node is flagged. A
                    // duplicated struct name drops its whole S-to-E block.
                    previousSameNameNode.setAttribute("repeated", "true");
                    if (S) {//跳过S到其E之间的所有字段
                        skipUntilE = true;
                    }
                    continue;
                }
                Element fieldNode = new Element("field");
                containerStack.peek().addContent(fieldNode);
                nameMapStack.peek().put(fieldName, fieldNode);
                fieldNode.setAttribute("name", fieldName);
                // The S row creates the struct node and, inside it, the first child; because
                // fieldNode now points at the child, the row's type below goes to the child and
                // the struct keeps type "struct".
                if (S) {//把S到E中间的所有字段包到新的结构体节点里
                    fieldNode.setAttribute("type", "struct");
                    containerStack.push(fieldNode);
                    nameMapStack.push(new HashMap<>());
                    fieldNode = new Element("field");
                    containerStack.peek().addContent(fieldNode);
                    nameMapStack.peek().put(firstChildFieldName, fieldNode);
                    fieldNode.setAttribute("name", firstChildFieldName);
                } else if (E) {//遇到E则结束当前结构体，回到外一层
                    // The E field has already been added to the struct, so popping afterwards
                    // leaves it inside; the type set below still reaches it.
                    containerStack.pop();
                    nameMapStack.pop();
                }
                fieldNode.setAttribute("type", fieldRow.get(2).toString());
            }
            /*加入meta节点*/
            serverRoot.addContent(metaNode);
            // A JDOM element can have only one parent, so the client tree receives a copy of the
            // schema.
            clientRoot.addContent(metaNode.clone());
            /*变量的data对应处理*/
            for (Map data : datas) {
                // Meta rows are consumed in order: a data column maps only when its title equals
                // column 0 of the next unused meta row. With meta names A, B, C and titles A, X,
                // B, C, columns 0, 2 and 3 map and column 1 is marked "NULL"; with titles B, A,
                // column 0 is marked and column 1 maps.
                List dataHead = (ArrayList) data.get("head");
                List dataBody = (ArrayList) data.get("body");
                int metaBodyCount = 0;
                for (int i = 0; i < dataHead.size(); i++) {
                    String columnName = "";
                    if (metaBodyCount < metaBody.size()) {
                        columnName = ((ArrayList) metaBody.get(metaBodyCount)).get(0).toString();
                    }
                    if (dataHead.get(i).toString().equals(columnName)) {//配置表和索引表标题符合则获取其信息
                        ArrayList metaRow = (ArrayList) metaBody.get(metaBodyCount);
                        String varName = metaRow.get(1).toString();
                        String varType = metaRow.get(2).toString();
                        // Column 3 chooses the output side, "S", "C" or "BOTH" in any case; any
                        // other value sends the column nowhere. A matched meta row needs at least
                        // four cells.
                        String convertTarget = metaRow.get(3).toString().toUpperCase();
                        String openStaticConvert = "0";
                        // The optional fifth column switches on template filling; a 1 in the sheet
                        // arrives as "1.0", which is the value checked later.
                        if (metaRow.size() >= 5) {
                            openStaticConvert = metaRow.get(4).toString();
                        }
                        Map metaUnit = new HashMap();
                        metaUnit.put("columnName", columnName);
                        metaUnit.put("varName", varName);
                        metaUnit.put("varType", varType);
                        metaUnit.put("convertTarget", convertTarget);
                        metaUnit.put("openStaticConvert", openStaticConvert);
                        // Keyed by the column index as an Integer, which the row loop looks up
                        // with j.
                        metaMap.put(i, metaUnit);
                        metaBodyCount++;
                    } else {//若配置表和索引表标题不符合，则不输出对应的变量
                        Map metaUnit = new HashMap();
                        metaUnit.put("varName", "NULL");//NULL作为此对应变量不合法的标记
                        metaMap.put(i, metaUnit);
                    }
                }
                // Ids are checked for uniqueness only within one data sheet.
                Map idFlag = new HashMap();//防止相同的id重复
                // Starts at body index 1, so the first row under the head is skipped, as in
                // createEnvironment.
                for (int i = 1; i < dataBody.size(); i++) {
                    Element serverElement = new Element("data");
                    Element clientElement = new Element("data");
                    List dataRow = (List) dataBody.get(i);
                    // Column 0 holds the id, and its meta entry decides whether the id is
                    // template-filled.
                    Map metaUnit = (Map) metaMap.get(0);
                    if (dataRow.size() >= 1) {
                        String rawId = dataRow.get(0).toString();
                        long id;
                        try {
                            if ("1.0".equals(metaUnit.get("openStaticConvert").toString())) {
                                rawId = staticConvert(rawId);
                            }
                            // Ids are parsed as doubles and then truncated: "12.0" gives 12 and
                            // "12.7" also gives 12.
                            id = Double.valueOf(rawId).longValue();
                        } catch (Exception e) {
                            // The first row whose id cannot be parsed, such as a blank id cell,
                            // ends this data sheet; later rows are not read.
                            break;
                        }
                        if (idFlag.get(id) != null) {
                            // Stops at once without writing any file. Body index i is zero-based
                            // sheet row i+1, so the one-based row is i+2: index 1 is reported as
                            // row 3.
                            return "！ERROR:data表中id " + id + " 冲突，后者在第" + (i + 2) + "行\r\n";
                        }
                        idFlag.put(id, true);
                        serverElement.setAttribute("id", Long.toString(id));
                        clientElement.setAttribute("id", Long.toString(id));
                        //集合节点的状态
                        boolean isCollection = false;
                        // These flags start true at each S column and turn false when a non-empty
                        // value is added for that side; the placeholder Collection elements are
                        // replaced at the first S column.
                        boolean isServerCollectionEmpty = false;
                        boolean isClientCollectionEmpty = false;
                        Element serverValueCollection = new Element("Collection");
                        Element clientValueCollection = new Element("Collection");
                        //遍历该行的每列对应数据
                        for (int j = 1; j < dataRow.size(); j++) {
                            // Reading stops at the first column beyond the mapped titles.
                            metaUnit = (Map) metaMap.get(j);
                            if (metaUnit == null) {//若该列传入表中未被定义，则跳出
                                break;
                            }
                            String valueName = metaUnit.get("varName").toString();
                            // Columns whose title did not match meta are left out of both
                            // documents.
                            if (valueName.equals("NULL")) {
                                //若传入表的标记map中该列无效，则跳过
                            } else {
                                String valueType = metaUnit.get("varType").toString();
                                String valueContent = dataRow.get(j).toString();
                                if ("1.0".equals(metaUnit.get("openStaticConvert").toString())) {
                                    valueContent = staticConvert(valueContent);
                                }
                                if ("int".equals(valueType)) {
                                    try {
                                        // Type "int" values are truncated to whole numbers, so
                                        // "3.0" becomes "3"; unparseable text becomes "", which is
                                        // then left out.
                                        valueContent = Integer.toString(Double.valueOf(valueContent).intValue());
                                    } catch (Exception e) {
                                        valueContent = "";
                                    }
                                }
                                // Prefixes come from the meta name column: "S:reward:itemId" opens
                                // a <reward> collection, and its own value becomes an <itemId>
                                // child.
                                if (valueName.startsWith("S:")) {//如果为集合标签，则新建集合DOM
                                    isCollection = true;
                                    isServerCollectionEmpty = true;
                                    isClientCollectionEmpty = true;
                                    String collectionName = valueName.substring(2, valueName.lastIndexOf(":"));
                                    serverValueCollection = new Element(collectionName);
                                    clientValueCollection = new Element(collectionName);
                                }
                                // The element name is the text after the last colon; plain names
                                // have no colon and are used whole.
                                Element serverValue = new Element(valueName.substring(valueName.lastIndexOf(":") + 1, valueName.length()));
                                Element clientValue = new Element(valueName.substring(valueName.lastIndexOf(":") + 1, valueName.length()));
                                serverValue.setAttribute("type", valueType);
                                serverValue.setText(valueContent);
                                clientValue.setAttribute("type", valueType);
                                clientValue.setText(valueContent);
                                // Empty values are never added on any side; a collection that got
                                // no values stays flagged empty and is left out.
                                switch (metaUnit.get("convertTarget").toString()) {
                                    case "S":
                                        if (isCollection) {
                                            if (!valueContent.equals("")) {
                                                isServerCollectionEmpty = false;
                                                serverValueCollection.addContent(serverValue);
                                            }
                                        } else {
                                            if (!valueContent.equals("")) {
                                                isServerCollectionEmpty = false;
                                                serverElement.addContent(serverValue);
                                            }
                                        }
                                        break;
                                    case "C":
                                        if (isCollection) {
                                            if (!valueContent.equals("")) {
                                                isClientCollectionEmpty = false;
                                                clientValueCollection.addContent(clientValue);
                                            }
                                        } else {
                                            if (!valueContent.equals("")) {
                                                isClientCollectionEmpty = false;
                                                clientElement.addContent(clientValue);
                                            }
                                        }
                                        break;
                                    case "BOTH":
                                        if (isCollection) {
                                            if (!valueContent.equals("")) {
                                                isServerCollectionEmpty = false;
                                                isClientCollectionEmpty = false;
                                                serverValueCollection.addContent(serverValue);
                                                clientValueCollection.addContent(clientValue);
                                            }
                                        } else {
                                            if (!valueContent.equals("")) {
                                                isServerCollectionEmpty = false;
                                                isClientCollectionEmpty = false;
                                                serverElement.addContent(serverValue);
                                                clientElement.addContent(clientValue);
                                            }
                                        }
                                        break;
                                }
                                // The closing column's own value is placed inside the collection
                                // first, and only then is the collection attached to the row.
                                if (valueName.startsWith("E:")) {//如果为集合结束标签，则将Collection集合加入父DOM
                                    isCollection = false;
                                    if (!isServerCollectionEmpty) {
                                        serverElement.addContent(serverValueCollection);
                                    }
                                    if (!isClientCollectionEmpty) {
                                        clientElement.addContent(clientValueCollection);
                                    }
                                }
                            }
                        }
                        // Every row with a valid id is added, even if all its values were empty.
                        serverRoot.addContent(serverElement);
                        clientRoot.addContent(clientElement);
                    }
                }
            }

            //将conf定义的输出文件路径提取出来
            List confOutputPath = (List) confBody.get(0);
            //初始化Dom并准备输出
            XMLOutputter XMLOut = new XMLOutputter(Format.getPrettyFormat());
            //xml输出的路径以及名称
            String serverFilePath = confOutputPath.get(0).toString();
            // The conf sheet's first body row gives the relative output paths: server in column 0
            // and client in column 1; "NONE" turns that output off.
            String clientFilePath = confOutputPath.get(1).toString();
            //输出xml
            if (!"NONE".equals(serverFilePath)) {
                //检查要存放输出文件的目录是否存在，若不存在则创建
                int lastIndex = serverFilePath.lastIndexOf('/');
                // Creates any missing parent folders of the output file: "cfg/item.xml" creates
                // basePath/serverXml/cfg/.
                if (lastIndex != -1) {
                    File file = new File(serverPath + serverFilePath.substring(0, lastIndex + 1));
                    if (!file.exists() && !file.isDirectory()) {
                        file.mkdirs();
                    }
                } else {
                    File file = new File(serverPath);
                    if (!file.exists() && !file.isDirectory()) {
                        file.mkdirs();
                    }
                }
                //生成xml
                StringWriter buffer = new StringWriter();
                // Rendered to a string once, so the XML file and the JSON conversion get the same
                // text.
                XMLOut.output(serverDoc, buffer);
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(serverPath + serverFilePath), Charset.forName("UTF-8"))) {
                    writer.write(buffer.toString());
                }
                // The JSON path swaps ".xml" for ".json", so "cfg/item.xml" is also written as
                // "cfg/item.json".
                XmlToJsonConverter.convert(buffer.toString(), serverPath + serverFilePath.replace(".xml", ".json"));
            }
            // Client output is also skipped when isServerOnly is set.
            if (!"NONE".equals(clientFilePath) && !isServerOnly) {
                //检查要存放输出文件的目录是否存在，若不存在则创建
                int lastIndex = clientFilePath.lastIndexOf('/');
                // Same folder creation as on the server side, but under basePath/clientXml.
                if (lastIndex != -1) {
                    File file = new File(clientPath + clientFilePath.substring(0, lastIndex + 1));
                    if (!file.exists() && !file.isDirectory()) {
                        file.mkdirs();
                    }
                } else {
                    File file = new File(clientPath);
                    if (!file.exists() && !file.isDirectory()) {
                        file.mkdirs();
                    }
                }
                //生成xml
                StringWriter buffer = new StringWriter();
                XMLOut.output(clientDoc, buffer);
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(clientPath + clientFilePath), Charset.forName("UTF-8"))) {
                    writer.write(buffer.toString());
                }
                XmlToJsonConverter.convert(buffer.toString(), clientPath + clientFilePath.replace(".xml", ".json"));
            }
            // Returned once every enabled output has been written; the first duplicate id or a bad
            // meta layout returns earlier.
            return "INFO:转换成功\r\n";
        } else {
            return "！ERROR:meta表格式有误\r\n";
        }
    }
}
