/*
 * Runs a workbench action that opens a modal dialog for packing source-deployed solution
 * extensions, either one at a time or in batch, and can optionally tag their sources in SVN. run
 * builds the widgets, fills a checkable table and default pack versions from the extension
 * definition manager, and wires the listeners. Setting the pack type last fires the listener that
 * switches between the single and batch layouts. openSVNHistory shows the tag history for the
 * chosen extension. buttonOK validates the input on the UI thread, then packs on a background
 * thread, posting progress and results back through the display.
 */
package dravedor.gdt.actions.extension;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNURL;

public class PackExtensionAction extends WorkbenchWindowActionDelegateAdapter {
	// 打包类型：单个打包、批量打包
	private final static String SinglePack = "单个打包";
	private final static String MultiPack = "批量打包";

	/**
	 * Parent of every message dialog; the worker thread in buttonOK touches it only inside
	 * syncExec.
	 */
	private Shell shell;
	private ComboEditor packTypeEditor; // 打包类型选择
	private ComboEditor solutionNameEditor; // 扩展名称选择显示
	private StringEditor packVersionEditor;
	private Table extensionTable; // 扩展列表显示选择
	private BooleanEditor markVersionEditor;
	private StringEditor versionDescEditor;

	/**
	 * Indeterminate bar, shown only while the worker thread is packing.
	 */
	private ProgressBar progressBar;
	private ImageButton svnTagsButton; // 历史打包记录
	/**
	 * Disabled while a pack runs so a second click cannot start another worker; re-enabled in the
	 * worker's finally block while the shell still exists.
	 */
	private Button buttonOK;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		// Application-modal, so the workbench cannot be used until the dialog is closed.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("扩展打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(520), SWTUtils.zoom(400));

		// 组件初始化
		packTypeEditor = new ComboEditor(shell, "打包类型", SinglePack, MultiPack);
		packTypeEditor.setLabelRatio(30);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(35);
		packTypeEditor.setLayoutData(formData);

		solutionNameEditor = new ComboEditor(shell, "扩展名称");
		solutionNameEditor.setLabelRatio(30);
		solutionNameEditor.rightLayoutData(packTypeEditor, 10, 75, 0, true);
		solutionNameEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// 对应svn tag 按钮生效和不生效
			if (StringUtils.isBlank(solutionNameEditor.getValue())) {
				svnTagsButton.setEnabled(false);
			} else {
				svnTagsButton.setEnabled(true);
			}
		}));

		StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(30);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.belowLayoutData(packTypeEditor, 10, true);

		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(32);
		packVersionEditor.setRequired(true);
		packVersionEditor.belowLayoutData(solutionNameEditor, 10, -20, true);

		svnTagsButton = new ImageButton(shell, Images.loadImage("/svn/svn_history.gif"),
				Images.loadImage("/svn/svn_history.gif"));
		svnTagsButton.setEnabled(false); // 初始为非激活状态
		formData = new FormData();
		formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(packVersionEditor, SWTUtils.zoom(1), SWT.TOP);
		formData.bottom = new FormAttachment(packVersionEditor, SWTUtils.zoom(-1), SWT.BOTTOM);
		svnTagsButton.setLayoutData(formData);
		svnTagsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));

		markVersionEditor = new BooleanEditor(shell, "版本标记");
		markVersionEditor.setLabelRatio(70);
		markVersionEditor.setRequired(false);
		markVersionEditor.rightLayoutData(svnTagsButton, 10, 100, -10, true);
		markVersionEditor.setValue(false);
		// Stored as false and made read-only here, so buttonOK reads false unless other code
		// changes it.
		markVersionEditor.setEditable(false);

		versionDescEditor = new StringEditor(shell, "版本说明", true);
		versionDescEditor.setLabelRatio(12);
		versionDescEditor.setMessage("描述版本更新内容");
		formData = new FormData();
		formData.top = new FormAttachment(currentVersionEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		// The description editor and the extension table fill the same area above the buttons; the
		// pack-type listener shows exactly one of them at a time.
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		versionDescEditor.setLayoutData(formData);

		extensionTable = new Table(shell, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		extensionTable.setHeaderVisible(true);
		extensionTable.setLinesVisible(true);
		extensionTable.setVisible(false);
		formData = new FormData();
		formData.top = new FormAttachment(packTypeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		extensionTable.setLayoutData(formData);

		TableColumn selectColumn = new TableColumn(extensionTable, SWT.CENTER);
		selectColumn.setWidth(SWTUtils.zoom(30));
		selectColumn.setImage(Images.loadImage("/select/select_None.png"));
		// The column's data flag holds what the next header click applies: true means "check all
		// rows".
		selectColumn.setData(true);
		selectColumn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// Trace: the flag starts true, so the first click checks every row, stores false and
			// shows the select-all image; the second click unchecks every row and restores true
			// and the select-none image.
			boolean checked = (boolean) selectColumn.getData();
			Arrays.stream(extensionTable.getItems()).forEach(item -> item.setChecked(checked));
			selectColumn.setData(!checked);
			selectColumn.setImage(checked ? Images.loadImage("/select/select_All.png")
					: Images.loadImage("/select/select_None.png"));
		}));

		TableColumn solutionColumn = new TableColumn(extensionTable, SWT.NONE);
		solutionColumn.setWidth(SWTUtils.zoom(200));
		solutionColumn.setText("扩展名称");

		TableColumn currentVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		currentVersionColumn.setWidth(SWTUtils.zoom(90));
		currentVersionColumn.setText("当前版本");

		TableColumn packVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		packVersionColumn.setWidth(SWTUtils.zoom(90));
		packVersionColumn.setText("打包版本");

		// Only extensions in Source deployment mode are offered; the same filter is repeated for
		// the single-mode combo, so the table and combo list the same names.
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().stream()
				.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
				.forEach(extension -> {
					TableItem item = new TableItem(extensionTable, SWT.NONE);
					item.setText(0, "");
					item.setText(1, extension.getSolutionName());

					String currentVersion = extension.getExtensionVersion();
					// This runs once per extension; the name combo's modify listener below then sets
					// the version fields to the chosen extension's row.
					currentVersionEditor.setValue(currentVersion);

					svnTagsButton.setEnabled(true);
					item.setText(2, currentVersion);
					// 末位版本号加一作为默认打包版本，保持原有位数
					String packVersion = currentVersion;
					// The whole string must be a version with at least two parts and a non-zero
					// leading digit; otherwise the current version is reused unchanged as the pack
					// version.
					if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
						String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
						// Example: "1.2.3" gives "1.2.4", and "1.0.9" gives "1.0.10" because the
						// new part is longer, not shorter. A last part beyond the int range throws
						// NumberFormatException out of run. A two-part "2.5" becomes "2.6", which
						// buttonOK later rejects because it needs exactly three parts.
						String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
						if (packSubversion.length() < currentSubversion.length()) {
							packSubversion = StringHelper.long2str(Long.parseLong(packSubversion),
									currentSubversion.length());
						}
						packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
					}
					item.setText(3, packVersion);
					packVersionEditor.setValue(packVersion);
				});

		// Column 3 holds the per-row pack version that the name listener below copies into the
		// pack version editor.
		SWTUtils.editorTableCell(extensionTable, 3);
		solutionNameEditor.addModifyListener(e -> Arrays.stream(extensionTable.getItems())
				.filter(item -> item.getText(1).equals(solutionNameEditor.getValue())).findFirst().ifPresent(item -> {
					currentVersionEditor.setValue(item.getText(2));
					packVersionEditor.setValue(item.getText(3));
				}));

		buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonOK.setLayoutData(formData);
		buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		// Registered before the initial setValue at the end of run, so that call fires it and
		// builds the starting single-pack layout.
		packTypeEditor.addModifyListener(e -> {
			String packType = packTypeEditor.getValue();
			if (SinglePack.equals(packType)) {
				solutionNameEditor.setVisible(true);
				packVersionEditor.belowLayoutData(solutionNameEditor, 10, -20, true);
				currentVersionEditor.setVisible(true);
				markVersionEditor.setVisible(true);
				versionDescEditor.setVisible(true);
				extensionTable.setVisible(false);

				String[] solutionNames = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
						.getSolutionExtensions().stream()
						.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
						.map(extension -> extension.getSolutionName()).toArray(String[]::new);
				solutionNameEditor.setItems(solutionNames);
				// With no source extensions the combo stays empty and unselected, and buttonOK
				// then reports that no extension was chosen.
				if (solutionNames != null && solutionNames.length > 0) {
					solutionNameEditor.setValue(solutionNames[0]);
					solutionNameEditor.setEditable(true);
				}
			} else { // 批量打包
				solutionNameEditor.setVisible(false);
				// In batch mode the single pack version editor moves up beside the pack-type
				// combo, and buttonOK applies its one value to every checked row.
				packVersionEditor.rightLayoutData(packTypeEditor, 10, 75, 0, true);
				currentVersionEditor.setVisible(false);
				extensionTable.setVisible(true);
				versionDescEditor.setVisible(false);
			}
			shell.layout();
		});

		// Attached to the bottom 5 pixels (scaled) of the shell, below the buttons.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);

		// 窗口展示在屏幕中央
		showInScreenCenter(shell);

		// Must come after all widgets and listeners exist, because the listener it fires uses them
		// and calls shell.layout().
		packTypeEditor.setValue(SinglePack);
	}

	/**
	 * 根据包含svn.tag的path，展示svn tag的版本
	 */
	private void openSVNHistory(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			return;
		}

		try {
			SVNClient svnClient = SVNClient.get();
			File dravedorDir = FrameworkEnvironment.getDravedorDir();
			// Working-copy folder of the extension layer under the framework directory; only its
			// repository root URL is used.
			File layer = new File(dravedorDir, String.format("Project/Server/DravedorERP/WEB-INF/layers/ext/%s", solutionName));

			SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
			// Tags are looked up under /tags/ext/<name> relative to the repository root, matching
			// the tag path used when packing.
			SVNURL layerURL = rootURL.appendPath("/tags/ext/" + solutionName, false);

			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		} catch (Exception e1) {
			// Any failure, such as the folder not being an SVN working copy, is shown as a message
			// instead of being thrown out of the listener.
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
		}
	}

	private void buttonOK(SelectionEvent event) {
		String packType = packTypeEditor.getValue();

		// 获取待打包的扩展名称
		List<String> packExtensions = new ArrayList<>();
		// Single mode packs the named extension, batch mode the checked table rows.
		if (SinglePack.equals(packType) && StringUtils.isNotBlank(solutionNameEditor.getValue())) {
			packExtensions.add(solutionNameEditor.getValue());
		} else if (MultiPack.equals(packType)) {
			TableItem[] items = extensionTable.getItems();
			if (items != null && items.length > 0) {
				List<String> selectTableItems = Arrays.stream(items).filter(TableItem::getChecked)
						.map(tableItem -> tableItem.getText(1)).collect(Collectors.toList());
				packExtensions.addAll(selectTableItems);
			}
		}

		// Reached in single mode with a blank name, or in batch mode with no checked rows.
		if (packExtensions.isEmpty()) {
			MessageDialog.openInformation(shell, "提示", "打包的扩展不允许为空");
			return;
		}

		// 检测应用版本
		String packVersion = packVersionEditor.getValue();
		if (StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "打包版本不允许为空");
			return;
		}

		if (!packVersion.matches("^[1-9][0-9]*(\\.\\d+){2}")) {
			MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
			return;
		}

		// SVN版本标记参数
		boolean markVersion = markVersionEditor.getValue();
		String description = versionDescEditor.getValue();

		// All widget values are read above, before the thread starts, because the worker must not
		// read SWT widgets off the UI thread.
		buttonOK.setEnabled(false);
		new Thread(() -> {

			// 当前工作空间是否有申请构建
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			// Automatic building is switched off while files are rewritten and switched back on in
			// finally only if it was on before.
			if (automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}

			try {
				Display.getDefault().syncExec(() -> {
					// 展示打包进度条
					progressBar.setVisible(true);
				});

				File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
				packExtensions.forEach(solutionName -> {
					log.info(String.format("打包应用扩展%s", solutionName));

					// 待SVN保存的文件
					File[] sourceFiles = {
							new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/binary/lib", solutionName)),
							new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/model", solutionName)),
							new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/%s", solutionName, "Extension.xml")),
							new File(projectDir, String.format("/Server/LayerProject/ext_%s", solutionName)),
							new File(projectDir, String.format("/Client/DravedorERP/layers/ext/%s", solutionName)),
							new File(projectDir, String.format("/Client/LayerProject/src/ext_%s", solutionName))};
					// Each extension is packed before its sources are tagged. For extension "demo"
					// at version 1.0.1 the tag path is "/ext/demo/1.0.1".
					ObjectContainer.getInstance(SolutionService.class).packSolutionExtension(solutionName, packVersion);
					if (markVersion) {
						try {
							SVNClient.get().markTagByWC(sourceFiles, String.format("/ext/%s/%s", solutionName, packVersion),
									description);
						} catch (Exception ex1) {
							// The wrapped exception escapes forEach, so the remaining extensions
							// are not packed and resolveLayers is skipped; extensions packed
							// before it stay packed.
							throw new RuntimeException(String.format("应用扩展%s标记SVN版本错误", solutionName), ex1);
						}
					}
				});

				// Runs once, after all extensions are packed, and only if none of them failed.
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();

				// 打包成功
				Display.getDefault().syncExec(() -> {
					MessageDialog.openInformation(shell, "提示", "扩展打包完成");
					shell.close();
				});
			} catch (Throwable ex) {
				// Catching Throwable ensures any failure ends in a message on the UI thread rather
				// than a silently dead worker thread.
				log.error("打包扩展错误", ex);
				Display.getDefault().syncExec(() -> MessageDialog.openInformation(shell, "提示", "扩展打包错误：" + ex.getMessage()));
			} finally {
				Display.getDefault().syncExec(() -> {
					// The shell is closed after a successful pack.
					if (!progressBar.isDisposed()) {
						progressBar.setVisible(false);
						buttonOK.setEnabled(true);
					}
				});

				// Runs after the UI reset, on the worker thread, on both success and failure
				// paths.
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
			}
		}).start();
	}

}
