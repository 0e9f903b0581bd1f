/*
 * Writes a layer's compiled classes and its sources into two jars in a target directory, then
 * copies the layer's lib directory there when it exists. packLayerSource calls packClass first,
 * and a failure there aborts the whole operation. packSource runs next, but its failures are only
 * logged, so a package can lack the source jar. Both jars carry a manifest marked Sealed, and the
 * class jar also records the framework version. Each jar is built by walking a directory tree and
 * checking every path, relative to that root, with isPack, which rejects only blank paths.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.filefilter.TrueFileFilter;

public class LayerSourcePackerImpl implements LayerSourcePacker {

    private static Logger log = Logger.getLogger(LayerSourcePackerImpl.class);

    @Override
    public void packLayerSource(String layer, File targetPath) {
        try {
            if (!targetPath.exists()) {
                targetPath.mkdirs();
            }

            log.debug("pack class");
            packClass(layer, targetPath);
            log.debug("pack source");
            try {
                // Source packing is best-effort: an exception here is logged as a warning, and the
                // lib copy below still runs.
                packSource(layer, targetPath);
            } catch (Exception e) {
                log.warn(String.format("打包层源码时出现错误：%s", layer), e);
            }
            File layerLibDir = ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(layer);
            if (layerLibDir.exists()) {
                FileUtils.copyDirectoryToDirectory(layerLibDir, targetPath);
            }

        } catch (Exception e) {
            // Any failure that is not caught above, such as the missing-classes exception from
            // packClass or an IO error, is rewrapped as ERPException.
            throw new ERPException("打包层源码时出现错误：", e);
        }

    }

    private void packClass(String layer, File targetPath)
            throws IOException {
        // For layer Sales, the jar is named layer_Sales.jar.
        File classJarFile = new File(targetPath, String.format("layer_%s.jar", layer));
        classJarFile.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // 密封
        mainAttributes.put(new Attributes.Name("Sealed"), "true");

        //框架版本
        mainAttributes
                .put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());


        LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
                .getLayer(layer);

        try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(classJarFile), manifest);) {
            // Compiled classes are read from the classes folder inside the layer's binary
            // directory, which must exist.
            File layerClassesDir = new File(layerDefination.getLayerBinaryDir(), "classes");
            if (!layerClassesDir.exists()) {
                throw new ERPException(String.format("层%s字节码文件目录不存在：%s", layer, layerClassesDir.getAbsolutePath()));
            }

            // Directories are listed as well as files so that the jar gets explicit directory
            // entries. The root itself is removed because its relative-path substring would start
            // past the end of its own path.
            Collection<File> files = FileUtils.listFilesAndDirs(layerClassesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
            files.remove(layerClassesDir);

            for (File file : files) {
                // Example: root /l/classes and file /l/classes/a/B.class give a/B.class, where the
                // +1 skips the separator.
                String relativePath = file.getAbsolutePath()
                        .substring(layerClassesDir.getAbsolutePath().length() + 1);
                if (isPack(relativePath, layer)) {
                    if (file.isFile()) {
                        // Entry names always use forward slashes, whatever the platform's
                        // separator.
                        JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
                        jarEntry.setMethod(JarEntry.DEFLATED);
                        jarEntry.setTime(file.lastModified());
                        jarOutputStream.putNextEntry(jarEntry);

                        // Copies the file in 4096-byte chunks until read returns -1 at end of
                        // file.
                        byte[] readBuffer = new byte[4096];
                        try (InputStream inputStream = new FileInputStream(file)) {
                            int count;
                            while ((count = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                                jarOutputStream.write(readBuffer, 0, count);
                            }
                        }
                    } else {
                        // A directory entry name ends with a slash. It is STORED with size and CRC
                        // set to zero because a stored entry needs both before putNextEntry, and a
                        // directory has no data.
                        JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
                        jarEntry.setMethod(JarEntry.STORED);
                        jarEntry.setTime(file.lastModified());
                        jarEntry.setSize(0);
                        jarEntry.setCrc(0);
                        jarOutputStream.putNextEntry(jarEntry);
                    }
                }
            }
        }
    }

    private void packSource(String layer, File targetPath)
            throws IOException {
        // For layer Sales, the source jar is named layer_Sales-source.jar; its manifest has no
        // framework version.
        File sourceJarFile = new File(targetPath, "layer_" + layer + "-source.jar");
        sourceJarFile.getParentFile().mkdirs();

        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mainAttributes.put(new Attributes.Name("Sealed"), "true");

        try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {
            File layerSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceRootDir(layer);
            // Only regular files are listed here, so the source jar has no separate directory
            // entries.
            Collection<File> files = FileUtils.listFiles(layerSourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
            for (File file : files) {
                String relativePath = file.getAbsolutePath()
                        .substring(layerSourceDir.getAbsolutePath().length() + 1);
                if (isPack(relativePath, layer)) {
                    JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
                    if (file.isFile()) {
                        jarEntry.setMethod(JarEntry.DEFLATED);
                    } else {
                        jarEntry.setMethod(JarEntry.STORED);
                        jarEntry.setSize(0);
                        jarEntry.setCrc(0);
                    }
                    jarEntry.setTime(file.lastModified());
                    jarOutputStream.putNextEntry(jarEntry);

                    if (file.isFile()) {
                        byte[] readBuffer = new byte[4096];
                        try (InputStream inputStream = new FileInputStream(file)) {
                            int count;
                            while ((count = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                                jarOutputStream.write(readBuffer, 0, count);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts every path except a blank one; the layer name is not consulted.
     */
    private boolean isPack(String relativePath, String layerName) {
        if (StringHelper.isBlank(relativePath)) {
            return false;
        }
        return true;
    }

}
