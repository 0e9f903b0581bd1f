/*
 * Builds a layer deployment package. It validates the named layer and stages its model archive,
 * compiled and source jars, and frontend files in a new temporary directory. It then zips that
 * directory into a .lyr file and places the result in the BakProject folder under the Dravedor
 * directory. packLayer runs the steps in order, and packLayerPackage must come last because it
 * zips whatever the three resource helpers left in the staging folder. In multi-layer mode it
 * walks down the lower-layer chain, building or reusing a .lyr for each layer, and bundles them
 * all into one .lyrs file. The staging directory is deleted in a finally block whether packing
 * succeeds or fails.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerValidator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 私有协议实现
 */
public class LayerSerializerImpl implements LayerSerializer {

    private static Logger log = Logger.getLogger(LayerSerializerImpl.class);

    @Override
    public void packLayer(String layer, String version, boolean multiLayer) {
        log.info(String.format("开始将层%s序列化为私有协议的二进制包", layer));
        log.info("检查层的合法性及一致性");
        LayerValidator layerValidator = ObjectContainer.getInstance(LayerValidator.class);
        // Validation runs before anything is created on disk, so if it throws, no staging
        // directory exists yet.
        layerValidator.validate(layer);
        // The random UUID suffix gives every packing run its own staging directory, so repeated or
        // concurrent runs never write into the same folder.
        File targetPath = new File(FileUtils.getTempDirectory(), "LayerPack" + UUID.randomUUID().toString());
        targetPath.mkdirs();
        try {
            packGOTResource(layer, version, new File(targetPath, "model"));
            packJavaResource(layer, new File(targetPath, "binary"));
            packFrontendResource(layer, new File(targetPath, "frontend"));
            // This step has to follow the three helpers because it zips every entry already in
            // targetPath: the model, binary and frontend folders plus the Layer.xml copied there
            // by packGOTResource.
            packLayerPackage(layer, version, targetPath, multiLayer);
        } finally {
            try {
                // A failed deletion is only logged, so it never replaces the result or the
                // exception of the packing itself.
                FileUtils.deleteDirectory(targetPath);
            } catch (IOException e) {
                log.warn(String.format("删除层打包中间过程资源目录异常：%s", targetPath.getAbsolutePath()), e);
            }
        }
    }

    /**
     * 打包对象结构模型数据
     *
     * @param layerName
     * @param targetPath
     */
    private void packGOTResource(String layerName, String layerVersion, File targetPath) {
        LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
                .getLayer(layerName);

        LayerDefiner layerDefiner = ObjectContainer.getInstance(LayerDefiner.class);
        // The definition's fields are passed to LayerDefiner along with the requested version
        // before the model is zipped. A lower layer or lower-layer version that is null, empty or
        // whitespace is passed as an empty string.
        layerDefiner.defineLayer(layerDefination.getLayerDir(), layerDefination.getLayerNamespace(),
                layerDefination.getLayerName(), layerDefination.getLayerLabel(), layerVersion,
                StringUtils.isNotBlank(layerDefination.getLowerLayer()) ? layerDefination.getLowerLayer() : "" ,
                StringUtils.isNotBlank(layerDefination.getLowerLayerVersion()) ? layerDefination.getLowerLayerVersion() : "" ,
                layerDefination.enableSpec());


        File layerModelDir = new File(layerDefination.getLayerModelDir());
        if (layerModelDir.exists() && layerModelDir.isDirectory()) {
            // For layer Sales, this names the archive layer_Sales.got inside the model subfolder
            // of the staging directory.
            final File gotPack = new File(targetPath, String.format("layer_%s%s", layerName, ".got"));
            gotPack.getParentFile().mkdirs();
            try {
                ZipUtil.zipFiles(gotPack, "", layerModelDir.listFiles());
                log.info(String.format("成功打包层的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
            } catch (IOException e) {
                throw new ERPException("将层导出为GOT包时出现错误！", e);
            }

            try {
                File layerDef = new File(layerDefination.getLayerDir(), "Layer.xml");
                // Layer.xml is copied to the parent of targetPath, which is the staging root
                // beside model/, so it ends up at the top level of the layer's .lyr.
                FileUtils.copyFileToDirectory(layerDef, targetPath.getParentFile());
            } catch (IOException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("导出%s层定义文件错误", layerName), e);
            }
        } else {
            // A missing model directory stops packing with a WARN-typed ERPException, and nothing
            // more is staged for this layer.
            throw new ERPException(ERPExceptionType.WARN, String.format("指定位置不存在层的模型及资源文件：%s", layerModelDir.getAbsolutePath()));
        }

    }

    /**
     * 打包Java源码
     *
     * @param layer
     * @param targetPath
     */
    private void packJavaResource(String layer, File targetPath) {
        LayerSourcePacker layerSourcePacker = ObjectContainer.getInstance(LayerSourcePacker.class);
        // The class and source jars plus any lib folder are written into the binary subfolder.
        layerSourcePacker.packLayerSource(layer, targetPath);
        log.info("成功打包层的Java资源");
    }

    /**
     * 打包前端代码
     *
     * @param layerName
     * @param targetPath
     */
    private void packFrontendResource(String layerName, File targetPath) {
        // The frontend folder is created up front, so it exists in the package even when the layer
        // has no client folder under Project/Client/DravedorERP/layers.
        if (!targetPath.exists()) {
            targetPath.mkdirs();
        }
        try {
            LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
                    .getLayer(layerName);

            DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
            File frontendDir =
                    new File(environment.getDravedorDir(),
                            String.format("Project/Client/DravedorERP/layers/%s",layerDefination.getLayerName()));
            if(frontendDir.exists() && frontendDir.isDirectory()){
                FileUtils.copyDirectory(frontendDir
                        , targetPath, true);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("打包层%s的前端资源包时出现错误：", layerName), e);
        }
    }

    /**
     * 打包层部署包，包含Java源码、对象结构、前端资源包
     *
     * @param layerName
     * @param targetPath
     */
    private void packLayerPackage(String layerName, String version, File targetPath, boolean multiLayer) {
        try {
            List<File> lyrs = new ArrayList<>();
            File packLayerFile = new File(targetPath, "layer_" + layerName + ".lyr");
            // The file array is built before zipFiles runs, so the new .lyr is not included in
            // itself. At this point the staging root holds only the requested layer's resources.
            ZipUtil.zipFiles(packLayerFile, "", targetPath.listFiles());
            lyrs.add(packLayerFile);

            if(multiLayer){
                LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
                LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
                // Follows lower-layer links one definition at a time until a definition's lower
                // layer equals the marker string. Each step adds one .lyr to lyrs, ordered from
                // the requested layer downward.
                while (!"Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer())) {
                    layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());
                    packLayerFile = new File(targetPath, "layer_" + layerDefination.getLayerName() + ".lyr");



                    //处理LYR
                    if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {

                        // A Source-mode layer is rebuilt from scratch with the same three helpers
                        // in its own UUID subfolder of targetPath. That keeps its Layer.xml
                        // separate from the top layer's and lets packLayer's cleanup remove it.
                        File layerPackTempDir = new File(targetPath, UUID.randomUUID().toString());
                        layerPackTempDir.mkdirs();
                        packGOTResource(layerDefination.getLayerName(), version, new File(layerPackTempDir, "model"));
                        packJavaResource(layerDefination.getLayerName(), new File(layerPackTempDir, "binary"));
                        packFrontendResource(layerDefination.getLayerName(), new File(layerPackTempDir, "frontend"));
                        ZipUtil.zipFiles(packLayerFile, "", layerPackTempDir.listFiles());
                    } else {
                        // Any other deployment mode reuses an already deployed layer_<name>.lyr
                        // from the container's WEB-INF/layers folder when one exists. Otherwise
                        // the layer directory is zipped as it stands.
                        File layerFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir()
                                , String.format("WEB-INF/layers/layer_%s.lyr", layerDefination.getLayerName()));
                        if(layerFile.exists()){
                            FileUtils.copyFile(layerFile, packLayerFile);
                        }else {
                            ZipUtil.zipFiles(packLayerFile, "", new File(layerDefination.getLayerDir()).listFiles());
                        }

                    }

                    lyrs.add(packLayerFile);
                }

                String packName;
                // Example: layer Sales with version 2.1 gives layer_Sales_2.1.lyrs, while a null
                // or empty version gives layer_Sales.lyrs.
                if (version == null || "".equals(version)) {
                    packName = "layer_" + layerName + ".lyrs";
                } else {
                    packName = "layer_" + layerName + "_" + version +".lyrs";
                }

                final File layerPackage = new File(
                        ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject/" + packName);

                ZipUtil.zipFiles(layerPackage, "", lyrs.toArray(new File[lyrs.size()]));

            }else {
                String packName;
                if (version == null || "".equals(version)) {
                    packName = "layer_" + layerName + ".lyr";
                } else {
                    packName = "layer_" + layerName + "_" + version +".lyr";
                }

                final File layerPackage = new File(
                        ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject/" + packName);

                // Single-layer mode builds no outer archive and copies the one .lyr built above
                // straight into BakProject under the versioned name.
                FileUtils.copyFile(lyrs.get(0), layerPackage);


            }



        } catch (IOException e) {
            // IO failures from zipping or copying are rewrapped as ERPException naming the layer.
            throw new ERPException(String.format("打包层%s的整体部署包时出现错误：", layerName), e);
        }
    }
}
