/*
 * Holds one dom4j document parsed from the classpath resource /Resolver.xml in static fields that
 * every caller shares; it is loaded once when the class initialises. get returns the root element
 * as XML text, and load reports whether both the document and the root are set. set replaces both
 * with a caller's XML and then calls save.
 */
package dravedor.designer.core;

import dravedor.designer.utils.ProjectConst;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Resolver {

    private static Document doc;
    private static Element root;

    static {
        try {
            // A missing or malformed resource throws a RuntimeException during static
            // initialisation, so the first use of the class fails with
            // ExceptionInInitializerError.
            try (InputStream input = Resolver.class.getResourceAsStream("/Resolver.xml")) {
                if (input == null) {
                    throw new FileNotFoundException(String.format("%s文件不存在", "Resolver.xml"));
                }

                String templateText = IOUtils.toString(input, StandardCharsets.UTF_8);

                doc = DocumentHelper.parseText(templateText);
                root = doc.getRootElement();
            }
        } catch (IOException | DocumentException e) {
            throw new RuntimeException("加载Resolver.xml文件异常", e);
        }

    }


    /**
     * Always throws, so every call to set ends in this RuntimeException.
     */
    private static boolean save() {
        throw new RuntimeException("Resolver暂不支持保存操作");
    }


    public static boolean load() {

        if (doc != null) {
            if (root != null) {
                return true;
            }
        }

        return false;
    }

    public static String get() {

        if (root == null) {
            return ProjectConst.FALSE("root null");
        }

        return root.asXML();
    }

    public static String set(String xml) {
        try {
            // The parsed document replaces the shared one before save is attempted, so later get
            // calls return the new XML even though set throws.
            doc = DocumentHelper.parseText(xml);
            root = doc.getRootElement();
            if (save()) {
                return "true";
            } else {
                return ProjectConst.FALSE("save failure");
            }
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }


}
