/*
 * Stores and reads the downloaded theme's checksum in theme.xml under the app's files directory.
 * setMd5 writes the whole file through createXml as a theme root with one child per map entry, and
 * getMd5 scans for the first theme_md5 element and returns its text. Read and write errors are
 * only logged, so a missing, unreadable or malformed file reads as null and the caller cannot tell
 * that a write failed.
 */
package com.app.pay;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * 主题配置文件 (theme.xml) 的读写，保存下载的主题的 md5。
 */
public class ThemeXmlParser {
    private static final String MD5_TAG = "theme_md5";
    private final File file;

    public ThemeXmlParser(Context context) {
        file = new File(context.getFilesDir(), "theme.xml");
    }

    /** 读取保存的 md5，没有时为 null。 */
    public String getMd5() {
        if (!file.exists()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && MD5_TAG.equals(parser.getName())) {
                    // nextText returns the element's text, such as the encrypted checksum written
                    // by setMd5.
                    return parser.nextText();
                }
            }
        } catch (Exception e) {
            LogTag.verbose("getMd5 error: " + e);
        }
        return null;
    }

    public void setMd5(String md5) {
        createXml(Collections.singletonMap(MD5_TAG, md5));
    }

    /** 以 map 的每一项为一个节点写出配置文件。 */
    public void createXml(Map<String, String> map) {
        // FileOutputStream truncates the file, so each call replaces everything written before;
        // setMd5 therefore leaves only the theme_md5 entry.
        try (OutputStream os = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(os, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "theme");
            for (Map.Entry<String, String> entry : map.entrySet()) {
                serializer.startTag(null, entry.getKey()).text(entry.getValue()).endTag(null, entry.getKey());
            }
            serializer.endTag(null, "theme");
            serializer.endDocument();
        } catch (Exception e) {
            LogTag.verbose("createXml error: " + e);
        }
    }
}
