/*
 * Lists spreadsheet files under a directory tree and narrows them to the ones changed since the
 * previous run. getAllExcelFilesPath walks the tree recursively and adds absolute paths ending in
 * "xls" or "xlsx" to the caller's list. getChangedExcelFilesPath keeps a "lastParseTime" entry in
 * config.properties inside the target directory. It returns the files modified after that time and
 * then stores the current time for the next run.
 */
package com.seltelio.excelparser.module;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileFilter {

    /**
     * 获取指定路径下的所有Excel文件的路径
     *
     * @param source 源路径
     * @param result 存放结果的对象
     *
     * @return 全部Excel文件路径
     */
    public static List<String> getAllExcelFilesPath(File source, List<String> result) {
        File[] child = source.listFiles();
        for (int i = 0; i < child.length; i++) {
            if (child[i].isDirectory()) {
                getAllExcelFilesPath(child[i], result);
            } else {
                String path = child[i].getAbsolutePath();
                // Takes the text after the last dot: "/in/item.xlsx" gives "xlsx". A name with no
                // dot gives the whole path, and the check is case-sensitive, so "ITEM.XLSX" is not
                // collected.
                String suffix = path.substring(path.lastIndexOf(".") + 1, path.length());
                if (suffix.equals("xls") || suffix.equals("xlsx")) {//忽略非Excel文件
                    result.add(path);
                }
            }
        }
        // Returns the same list it was given, with this directory's matches appended.
        return result;
    }

    /**
     * 获取指定路径下有修改的Excel文件的路径
     *
     * @param source 源路径
     * @param target 存放配置文件的路径，此路径下会自动创建一个名为config.properties的配置文件
     *
     * @return 最后一次转表之后有修改的文件的路径
     * @throws IOException 读写配置文件出错
     */
    public static List<String> getChangedExcelFilesPath(File source, File target) throws IOException {
        List<String> result = new ArrayList<>();
        List<String> files = getAllExcelFilesPath(source, new ArrayList<>());
        // Stored times carry only whole seconds, so the saved time is rounded down to the second
        // before the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean firstParse = false;
        // The properties file sits directly in target; its absence marks the first run.
        File conf = new File(target.getPath() + "/config.properties");
        if (!conf.exists()) {
            conf.createNewFile();
            firstParse = true;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(conf))) {
            Properties confProp = new Properties();
            // Taken once the file list is built; it becomes the next run's reference time.
            Date parseTime = new Date();
            confProp.load(in);
            if (firstParse) {
                try (OutputStream out = new FileOutputStream(conf)) {
                    confProp.setProperty("lastParseTime", sdf.format(parseTime));
                    confProp.store(out, "Create first parse Time.");
                }
                // On the first run every file found counts as changed.
                result = files;
            } else {
                Date lastParseTime;
                try {
                    // If the key is missing, parsing "" fails and the fallback below uses the
                    // current time, so no file counts as changed on that run.
                    lastParseTime = sdf.parse(confProp.getProperty("lastParseTime", ""));
                } catch (ParseException ex) {
                    Logger.getLogger(FileFilter.class.getName()).log(Level.SEVERE, null, ex);
                    lastParseTime = new Date();
                }
                for (int i = 0; i < files.size(); i++) {
                    File f = new File(files.get(i));
                    Date lastModified = new Date(f.lastModified());
                    // Only times strictly later than the stored time count; a file modified at
                    // exactly that instant is left out.
                    if (lastModified.after(lastParseTime)) {
                        result.add(files.get(i));
                    }
                }
                // The file is rewritten with the new time, and its header comment records the time
                // it replaces.
                try (OutputStream out = new FileOutputStream(conf)) {
                    confProp.setProperty("lastParseTime", sdf.format(parseTime));
                    confProp.store(out, "Before last parse time is: " + sdf.format(lastParseTime));
                }
            }
        }
        return result;
    }
}
