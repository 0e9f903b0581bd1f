/*
 * Shows a modal dialog that packs a source-deployed solution, either as a GPK file that can also
 * be uploaded to the app market or as an APP pack produced by the solution service. run builds the
 * form and attaches listeners that propose the next version from the solution's current one and
 * keep the market and trial checkboxes consistent. buttonOK validates the inputs on the UI thread,
 * then packs on a background thread that pauses Eclipse automatic build, re-resolves layer and
 * solution definitions, and can tag the packed folders in SVN. The widget fields are shared by
 * run, the listeners and the worker, so run must come first.
 */
package dravedor.gdt.actions.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.core.ApplicationSerializer;
import dravedor.gdt.core.ApplicationSerializerImpl;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.svn.SVNTagHistoryDialog;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.tmatesoft.svn.core.SVNURL;

/**
 * 打包成应用安装包
 */
public class PackSolutionGPKAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Values offered in the pack-type combo; the pack-type listener and the worker both compare
     * against them exactly, so any other value gets a notice in the listener and runs no packing
     * branch in the worker.
     */
    private static final String PACK_TYPE_GPK = "GPK";
    private static final String PACK_TYPE_APP = "APP";

    /**
     * Used only by the GPK branch of the worker; APP packs go through SolutionService instead.
     */
    private ApplicationSerializer applicationSerializer = new ApplicationSerializerImpl();

    /**
     * Widgets are created by run and read later by buttonOK, openSVNHistory and the worker thread,
     * so they stay null until run has been called.
     */
    private Shell shell;
    private ComboEditor solutionNameEditor;
    private StringEditor packVersionEditor;
    private ComboEditor packTypeEditor;
    private BooleanEditor uploadMarket;
    private StringEditor versionDescEditor;
    private BooleanEditor markVersionEditor;
    private ProgressBar progressBar;
    private ImageButton svnVersionButton;
    private BooleanEditor trialVersion;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // Application-modal, so the workbench windows are blocked while packing options are
        // entered.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("应用打包");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(550), SWTUtils.zoom(445));

        // 应用名称
        solutionNameEditor = new ComboEditor(shell, "应用名称");
        solutionNameEditor.setLabelRatio(35);
        solutionNameEditor.setRequired(false);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        formData.right = new FormAttachment(35);
        solutionNameEditor.setLayoutData(formData);

        // 当前版本
        StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
        currentVersionEditor.setLabelRatio(40);
        currentVersionEditor.setEditable(false);
        currentVersionEditor.setRequired(false);
        currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 65, 0, true);

        // 是否标记版本
        markVersionEditor = new BooleanEditor(shell, "版本标记");
        markVersionEditor.setLabelRatio(60);
        markVersionEditor.setRequired(false);
        markVersionEditor.rightLayoutData(currentVersionEditor, 10, 88, -5, true);
        markVersionEditor.setValue(false);

        // 打包方式
        packTypeEditor = new ComboEditor(shell, "打包方式");
        packTypeEditor.setLabelRatio(35);
        packTypeEditor.setRequired(false);
        packTypeEditor.setItems(PACK_TYPE_GPK, PACK_TYPE_APP);
        packTypeEditor.belowLayoutData(solutionNameEditor, 10, true);

        // 打包版本
        packVersionEditor = new StringEditor(shell, "打包版本");
        packVersionEditor.setLabelRatio(40);
        formData = new FormData();
        formData.top = new FormAttachment(packTypeEditor, 0, SWT.TOP);
        formData.left = new FormAttachment(currentVersionEditor, 0, SWT.LEFT);
        formData.right = new FormAttachment(currentVersionEditor, 0, SWT.RIGHT);
        packVersionEditor.setLayoutData(formData);

        svnVersionButton = new ImageButton(shell,
                Images.loadImage("/svn/svn_history.gif"), Images.loadImage("/svn/svn_history.gif"));
        formData = new FormData();
        formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
        formData.top = new FormAttachment(packVersionEditor, 0, SWT.TOP);
        formData.bottom = new FormAttachment(packVersionEditor, 0, SWT.BOTTOM);
        svnVersionButton.setLayoutData(formData);
        svnVersionButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));
        // Disabled until a solution is chosen; the solution-name listener switches it on or off
        // according to whether the name is blank.
        svnVersionButton.setEnabled(false);

        // 是否上传商店
        uploadMarket = new BooleanEditor(shell, "上传商店");
        uploadMarket.setLabelRatio(60);
        uploadMarket.setRequired(false);
        uploadMarket.belowLayoutData(markVersionEditor, 10, true);
        // Unticking the market upload also unticks the trial flag, because the trial flag is only
        // used when an upload happens.
        uploadMarket.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!uploadMarket.getValue()) {
                    trialVersion.setValue(false);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // 体验版
        trialVersion = new BooleanEditor(shell, "体验版");
        trialVersion.setLabelRatio(60);
        trialVersion.setRequired(false);
        trialVersion.rightLayoutData(uploadMarket, 0, 100, -5, true);
        // Ticking the trial flag ticks the upload too; with the listener above, the checkboxes
        // cannot leave trial on while upload is off.
        trialVersion.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (trialVersion.getValue()) {
                    uploadMarket.setValue(true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // 版本说明
        versionDescEditor = new StringEditor(shell, "版本说明", true);
        versionDescEditor.setLabelRatio(11);
        versionDescEditor.setMessage("描述版本更新内容");
        formData = versionDescEditor.belowLayoutData(packTypeEditor, 10, true);
        formData.left = new FormAttachment(packTypeEditor, SWTUtils.zoom(7), SWT.LEFT);
        formData.right = new FormAttachment(trialVersion, 0, SWT.RIGHT);
        // The description box stretches down to 55 zoomed pixels above the bottom edge, leaving
        // room for the OK and Cancel row placed beneath it.
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));

        // 确定取消按钮
        Button buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText("确定");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        formData.right = new FormAttachment(45);
        buttonOK.setLayoutData(formData);
        buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
        formData.left = new FormAttachment(55);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            shell.close();
        }));

        // Only solutions whose deployment mode is Source are offered; their names are collected
        // into the combo items.
        String[] sourceSolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                .getSolutions().stream()
                .filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
                .map(SolutionDefinition::getSolutionName)
                .toArray(String[]::new);
        solutionNameEditor.setItems(sourceSolutions);
        // A blank name disables the SVN history button and clears the proposed version; otherwise
        // the current version is shown and a next version is proposed from it.
        solutionNameEditor.addModifyListener(e -> {
            String solutionName = solutionNameEditor.getValue();
            if (StringUtils.isBlank(solutionName)) {
                svnVersionButton.setEnabled(false);
                packVersionEditor.setValue("");
                return;
            }
            svnVersionButton.setEnabled(true);

            SolutionDefinition solutionDefinition =
                    ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            String currentVersion = solutionDefinition.getSolutionVersion();
            currentVersionEditor.setValue(currentVersion);
            String packVersion = currentVersion;
            // Three-part versions get their last part bumped by one: 1.2.3 gives 1.2.4, and 1.2.9
            // gives 1.2.10. Versions that match neither pattern are proposed unchanged.
            if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
                String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
                // Integer.parseInt drops leading zeros, so the result can be shorter than the
                // original part: 007 becomes 8, while 09 becomes 10 with the same length.
                String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
                // Only the shorter case is padded, e.g. 8 from 007 is rebuilt at width three; 10
                // from 09 is kept as it is.
                if (packSubversion.length() < currentSubversion.length()) {
                    // 保留0前缀
                    packSubversion = StringHelper.long2str(Long.parseLong(packSubversion), currentSubversion.length());
                }
                packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
                packVersionEditor.setValue(packVersion);
            } else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
                packVersionEditor.setValue(currentVersion + ".0");
            } else {
                packVersionEditor.setValue(packVersion);
            }
        });
        // GPK makes the market checkbox editable and ticks it; APP locks it off, since only the
        // GPK branch of the worker uploads.
        packTypeEditor.addModifyListener(e -> {
            String packType = packTypeEditor.getValue();
            if (PACK_TYPE_GPK.equals(packType)) {
                uploadMarket.setEditable(true);
                uploadMarket.setValue(true);
            } else if (PACK_TYPE_APP.equals(packType)) {
                uploadMarket.setEditable(false);
                uploadMarket.setValue(false);
            } else {
                MessageDialog.openInformation(shell, "提示", String.format("无效的打包方式：%s", packType));
            }
        });

        // An indeterminate bar in a 5-pixel zoomed strip along the bottom edge, hidden until a
        // pack runs.
        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
        formData.bottom = new FormAttachment(100, 0);
        progressBar.setLayoutData(formData);
        progressBar.setVisible(false);

        // The default solution and pack type are set only after every listener above is attached.
        showInScreenCenter(shell);
        if (sourceSolutions.length > 0) {
            solutionNameEditor.setValue(sourceSolutions[0]);
        }
        packTypeEditor.setValue(PACK_TYPE_GPK);
    }

    /**
     * Opens the SVN tag history for the chosen solution; a blank name does nothing. The repository
     * root is taken from the working copy of the app layers folder under the Dravedor directory,
     * and the solution's folder under tags/app is browsed from there.
     */
    private void openSVNHistory(SelectionEvent e) {
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            return;
        }

        try {
            SVNClient svnClient = SVNClient.get();
            File dravedorDir = FrameworkEnvironment.getDravedorDir();
            File layer = new File(dravedorDir,
                    "Project/Server/DravedorERP/WEB-INF/layers/app");
            SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
            // The false flag tells SVNKit the segment is not yet URI-encoded.
            SVNURL solutionURL = rootURL.appendPath("/tags/app/" + solutionName, false);

            SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(solutionURL);
            historyDialog.open();
        } catch (Exception e1) {
            // Any failure from the client, URL building or dialog is shown as a notice instead of
            // propagating.
            MessageDialog.openInformation(shell, "提示", e1.getMessage());
        }
    }

    /**
     * Checks, in order, solution name, pack version, version format and description; the first
     * failure shows a notice and returns before any packing starts.
     */
    public void buttonOK(SelectionEvent event) {
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "打包应用不允许为空");
            return;
        }
        String packVersion = packVersionEditor.getValue();
        if (StringUtils.isBlank(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "打包版本号不允许为空");
            return;
        }
        if (!packVersion.matches("^[1-9][0-9]*(\\.\\d+){2}")) {
            MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
            return;
        }
        String description = versionDescEditor.getValue();
        if (StringUtils.isBlank(description)) {
            MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
            return;
        }
        // All widget values are read here on the UI thread, because SWT widgets may only be
        // touched from that thread; the worker uses these copies and reaches the UI only through
        // syncExec.
        boolean markVersion = markVersionEditor.getValue();
        String packType = packTypeEditor.getValue();
        boolean market = uploadMarket.getValue();
        final Boolean trial = trialVersion.getValue();
        Button buttonConfirm = (Button) event.widget;
        // Disabled so a second pack cannot start while this one runs; the finally block turns it
        // back on.
        buttonConfirm.setEnabled(false);
        new Thread(() -> {
            // The automatic build setting is remembered so the finally block only turns it back on
            // if it was on before.
            boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
            if (automaticallyBuild) {
                EclipsePluginUtils.disableAutomaticallyBuild();
            }
            try {
                Display.getDefault().syncExec(() -> {
                    progressBar.setVisible(true);
                });
                if (PACK_TYPE_GPK.equals(packType)) {
                    File applicationFile = applicationSerializer.packApplication(solutionName, packVersion);
                    if (market) {
                        // 上传到商店
                        try {
                            new AppMarketServiceImpl().uploadSolution(applicationFile, description, false, trial);
                        } catch (Exception ex) {
                            // Rewrapped with an upload prefix so the outer catch logs it and shows
                            // the combined message.
                            throw new Exception("上传应用商店失败" + ex.getMessage(), ex);
                        }
                    }
                } else if (PACK_TYPE_APP.equals(packType)) {
                    ObjectContainer.getInstance(SolutionService.class).packSolution(solutionName, packVersion);
                }

                File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
                // Server and client paths that hold the solution's sources, model, binaries and
                // Application.xml; they are only used as the working-copy inputs for SVN tagging
                // below.
                File[] sourceFiles = new File[]{
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/binary/lib",
                                solutionName)),
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/model",
                                solutionName)),
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/%s",
                                solutionName, "Application.xml")),
                        new File(projectDir, String.format("/Server/LayerProject/app_%s", solutionName)),
                        new File(projectDir, String.format("/Client/DravedorERP/layers/app/%s", solutionName)),
                        new File(projectDir, String.format("/Client/LayerProject/src/app_%s", solutionName)),
                };
                // Layer definitions are resolved before solution definitions, after packing, for
                // both pack types.
                ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
                ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolutions();
                // The success notice is shown before tagging, so a tagging failure appears as a
                // second, error dialog after it.
                Display.getDefault().syncExec(() -> {
                    MessageDialog.openInformation(shell, "提示", "打包成功");
                });
                if (markVersion) {
                    try {
                        // The tag path is built from solution and pack version, e.g.
                        // /app/demo/1.2.4, with the description passed along.
                        SVNClient.get().markTagByWC(sourceFiles,
                                String.format("/app/%s/%s", solutionName, packVersion), description);
                    } catch (Exception e) {
                        throw new Exception(String.format("应用%s标记SVN版本错误", solutionName), e);
                    }
                }
            } catch (Exception e) {
                // Any exception from packing, upload, resolving or tagging ends here: it is logged
                // and its message is shown in an error dialog on the UI thread.
                log.error(String.format("打包%s应用错误", solutionName), e);
                Display.getDefault().syncExec(() -> {
                    MessageDialog.openError(shell, "提示", e.getMessage());
                });
            } finally {
                Display.getDefault().syncExec(() -> {
                    // The dialog may have been closed while packing ran.
                    if (!progressBar.isDisposed()) {
                        // Checking the bar alone is enough, because the button belongs to the same
                        // shell and is disposed together with it.
                        progressBar.setVisible(false);
                        buttonConfirm.setEnabled(true);
                    }
                });
                // Restored after the UI reset, whether packing succeeded or failed.
                if (automaticallyBuild) {
                    EclipsePluginUtils.enableAutomaticallyBuild();
                }
            }
        }).start();
    }
}
