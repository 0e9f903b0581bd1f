/*
 * Holds designer-wide constants and helpers that build reply strings. readFrameworkVersion opens
 * the framework jar under the container directory and scans its version.txt for a "version=" line.
 * If no line matches, it falls back to the development framework version.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

public class ProjectConst {

    /**
     * 调试模式
     */
    public static final boolean DEBUG = false;

    /**
     * GOT文件命名空间URI
     */
    public static final String NAMESPACE_GOT = "http://www.dravedor.info/GOT";

    /**
     * 项目命令命名空间URI
     */
    public static final String NAMESPACE_COMMAND = "http://www.dravedor.info/Command";

    public static final String TRUE = "true";

    /**
     * The result is "false", a newline, then msg; e.g. FALSE("no file") gives "false\nno file".
     */
    public static final String FALSE(String msg) {
        return "false\n" + msg;
    }

    public static final String ERROR(String msg) {
        // The extra 16 covers the 15 tag characters; a null msg throws here.
        StringBuffer sb = new StringBuffer(msg.length() + 16);
        sb.append("<Error>").append(msg).append("</Error>");
        return sb.toString();
    }

    /**
     * 读取Server框架版本
     */
    public static String readFrameworkVersion() {
        DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
        File frameworkJarFile = new File(environment.getContainerDir(),
            "WEB-INF/lib/DravedorERPFramework.jar");
        // try-with-resources closes the jar on every path, including the early return.
        try (ZipFile zipFile = new ZipFile(frameworkJarFile);) {
            ZipEntry zipEntry = zipFile.getEntry("dravedor/erp/version.txt");
            List<String> lines = IOUtils.readLines(zipFile.getInputStream(zipEntry), Charsets.UTF_8);
            for (String line : lines) {
                if (line.indexOf("=") != -1) {
                    // "version=1.0" returns "1.0"; a line with a second "=", or "version=" with an
                    // empty value, is skipped.
                    String[] kv = line.split("=");
                    if (kv.length == 2 && kv[0].equals("version")) {
                        return kv[1];
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure, including a missing version.txt entry, is wrapped in ERPException.
            throw new ERPException(
                "获取Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar版本信息错误", ex);
        }
        /*
         * 未找到版本行时，返回开发环境版本
         */
        FrameworkVersion frameworkVersion = FrameworkVersion.getInstance();
        return frameworkVersion.getVersion();
    }
}
