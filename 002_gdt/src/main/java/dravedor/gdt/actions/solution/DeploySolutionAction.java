/*
 * Shows a modal dialog that installs an application package, either from a local .app file or by
 * downloading one from a solution market, and then deploys it. run builds the widgets. The two
 * image buttons hold the install mode as Boolean data, and switchType shows the editors that
 * belong to the current mode. The confirm button reaches widgetSelected, which validates the input
 * and starts a worker thread; that thread may call downloadSolutionFile and then calls doDeploy to
 * copy, resolve, create tables for and register the package. The shell, editors and progress bar
 * are shared fields, and the worker touches them only through Display.syncExec.
 */
package dravedor.gdt.actions.solution;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.SolutionMarket;
import dravedor.gdt.market.SolutionVersion;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Serves as its own selection listener for the confirm button, so widgetSelected below is the
 * deploy entry point rather than a generic callback.
 */
public class DeploySolutionAction extends WorkbenchWindowActionDelegateAdapter {

	private static Logger log = Logger.getLogger(DeploySolutionAction.class);
	
	/**
	 * Recreated on every run; all later callbacks, including those from the worker thread, open
	 * their dialogs on this shell and close it.
	 */
	private Shell shell;

	private StringEditor solutionFileEditor;

	private StringEditor solutionNameEditor;

	/**
	 * Used only in online mode, where its value, not the name editor's, becomes the solution name;
	 * its label matches the name editor's and it sits in the same slot as the file editor.
	 */
	private StringEditor solutionIdEditor;

	/**
	 * Used only in online mode; widgetSelected also reads the market user id from this editor's
	 * data under the key appUserId.
	 */
	private StringEditor solutionVersionEditor;

	/**
	 * Each mode button keeps a Boolean in its data and the listeners cast it, so the data must
	 * never be null or a non-Boolean.
	 */
	private ImageButton offlineButton;

	private ImageButton onlineButton;

	/**
	 * Enabled only while the id editor holds a non-blank value, as maintained by the id editor's
	 * modify listener.
	 */
	private Button versionBrowse;

	/**
	 * Indeterminate bar shown while the worker thread runs; every exit path of that thread hides
	 * it again.
	 */
	private ProgressBar progressBar;

	@Override
	public void run(IAction action) {
		final Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("安装应用");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(200));

		Label typeLabel = new Label(shell, SWT.NONE);
		typeLabel.setText("安装类型");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.left = new FormAttachment(0, SWTUtils.zoom(26));
		typeLabel.setLayoutData(formData);

		offlineButton = new ImageButton(shell, Images.loadImage("/select/select_ON.png"),
				Images.loadImage("/select/select_ON.png"));
		formData = new FormData();
		formData.top = new FormAttachment(typeLabel, 0, SWT.TOP);
		formData.left = new FormAttachment(typeLabel, SWTUtils.zoom(36), SWT.RIGHT);
		// Offline is the starting mode: offline data is true and online data is false.
		offlineButton.setData(true);
		offlineButton.setLayoutData(formData);
		offlineButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clicking either button flips the mode, even if it is already the selected one.
				// For example, clicking offline while offline is true sets online to true and
				// offline to false.
				boolean select = (boolean) offlineButton.getData();
				onlineButton.setData(select);
				offlineButton.setData(!select);
				switchType();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Removes every MouseExit and MouseEnter listener the button carries, so within this file
		// its image changes only through setImage in switchType.
		Listener[] listeners = offlineButton.getListeners(SWT.MouseExit);
		for (Listener listener : listeners) {
			offlineButton.removeListener(SWT.MouseExit, listener);
		}

		listeners = offlineButton.getListeners(SWT.MouseEnter);
		for (Listener listener : listeners) {
			offlineButton.removeListener(SWT.MouseEnter, listener);
		}

		Label offlineLabel = new Label(shell, SWT.NONE);
		offlineLabel.setText("离线");
		formData = new FormData();
		formData.top = new FormAttachment(offlineButton, SWTUtils.zoom(1), SWT.TOP);
		formData.left = new FormAttachment(offlineButton, SWTUtils.zoom(5), SWT.RIGHT);
		offlineLabel.setLayoutData(formData);

		onlineButton = new ImageButton(shell, Images.loadImage("/select/select_off.png"),
				Images.loadImage("/select/select_off.png"));
		formData = new FormData();
		formData.top = new FormAttachment(offlineButton, 0, SWT.TOP);
		formData.left = new FormAttachment(offlineLabel, SWTUtils.zoom(36), SWT.RIGHT);
		onlineButton.setData(false);
		onlineButton.setLayoutData(formData);
		onlineButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean select = (boolean) onlineButton.getData();
				offlineButton.setData(select);
				onlineButton.setData(!select);
				switchType();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		listeners = onlineButton.getListeners(SWT.MouseExit);
		for (Listener listener : listeners) {
			onlineButton.removeListener(SWT.MouseExit, listener);
		}

		listeners = onlineButton.getListeners(SWT.MouseEnter);
		for (Listener listener : listeners) {
			onlineButton.removeListener(SWT.MouseEnter, listener);
		}

		Label onlineLabel = new Label(shell, SWT.NONE);
		onlineLabel.setText("在线");
		formData = new FormData();
		formData.top = new FormAttachment(onlineButton, SWTUtils.zoom(2), SWT.TOP);
		formData.left = new FormAttachment(onlineButton, SWTUtils.zoom(5), SWT.RIGHT);
		onlineLabel.setLayoutData(formData);

		// Starts hidden and takes the same position as the file editor; switchType shows exactly
		// one of the two.
		solutionIdEditor = new StringEditor(shell, "应用名称");
		solutionIdEditor.setWidth(SWTUtils.zoom(200));
		solutionIdEditor.setEditable(false);
		solutionIdEditor.setVisible(false);
		formData = new FormData();
		formData.top = new FormAttachment(typeLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		solutionIdEditor.setLayoutData(formData);

		solutionIdEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Any change of the chosen application clears the version, so a version picked for
				// an earlier application is never submitted with a new one.
				solutionVersionEditor.setValue("");

				if (StringUtils.isBlank(solutionIdEditor.getValue())) {
					versionBrowse.setEnabled(false);
				} else {
					versionBrowse.setEnabled(true);
				}
			}
		});

		solutionFileEditor = new StringEditor(shell, "应用文件");
		solutionFileEditor.setWidth(SWTUtils.zoom(200));
		solutionFileEditor.setEditable(false);
		formData = new FormData();
		formData.top = new FormAttachment(typeLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		solutionFileEditor.setLayoutData(formData);

		solutionFileEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// A blank path, such as an empty value set on the editor, skips parsing and leaves
				// the name as it is.
				if (StringUtils.isBlank(solutionFileEditor.getValue())) {
					return;
				}

				File solutionFile = new File(solutionFileEditor.getValue());
				// Scratch directory for the unpacked package; the finally block removes it whether
				// parsing succeeds or fails.
				File tempDir = FileUtils.mkTempDir();

				try {
					ZipUtils.unZipFiles(solutionFile, tempDir);

					// Expects a model folder holding at least one .got file and takes the first
					// one listFiles returns. If there is no match, the index or a null listing
					// throws, and the catch below handles it.
					File solutionGOTPackageFile = new File(tempDir, "/model").listFiles(new FileFilter() {
						@Override
						public boolean accept(File file) {
							return file.getName().endsWith(".got");
						}
					})[0];

					// The .got file is itself a zip archive; the solution name is the text of the
					// name element under the root of its Application.xml entry.
					try (ZipFile gotZIPFile = new ZipFile(solutionGOTPackageFile)) {
						ZipEntry entry = gotZIPFile.getEntry("Application.xml");

						try (InputStream inputStream = gotZIPFile.getInputStream(entry)) {
							Document document = DocumentHelper.parseText(IOUtils.toString(inputStream));
							String solutionName = document.getRootElement().elementText("name");
							solutionNameEditor.setValue(solutionName);
						}
					}
				} catch (Exception e) {
					// Any parse failure clears the name, so the blank-name check in widgetSelected
					// then refuses to deploy this file.
					log.warn("应用文件格式错误", e);
					solutionNameEditor.setValue("");
					MessageDialog.openInformation(shell, "提示", "应用文件格式错误");
				} finally {
					// Errors while deleting the scratch directory are ignored, so cleanup never
					// hides the parse result.
					try {
						FileUtils.deleteDirectory(tempDir);
					} catch (IOException e) {
					}
				}
			}
		});

		Button browse = new Button(shell, SWT.PUSH);
		browse.setText("浏览...");
		browse.setFocus();
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// In online mode the same button opens the market dialog, which receives the id
				// editor, instead of a file chooser.
				if ((boolean) onlineButton.getData()) {
					try {
						SolutionMarket dialog = new SolutionMarket(solutionIdEditor);
						dialog.open();
					} catch (Exception e1) {
						MessageDialog.openError(shell, "提示", e1.getMessage());
					}

					return;
				}

				FileDialog dialog = new FileDialog(shell);
				dialog.setFilterExtensions(new String[] { "*.app" });
				dialog.setText("应用文件");
				String path = dialog.open();

				if (StringUtils.isNotBlank(path)) {
					File solutionFile = new File(path);
					// Only an existing regular file is accepted; setting the editor value fires
					// the modify listener above, which fills in the name.
					if (solutionFile.exists() && solutionFile.isFile()) {
						solutionFileEditor.setValue(path);
						solutionFileEditor.setToolTipText(solutionFileEditor.getValue());
					} else {
						MessageDialog.openInformation(shell, "提示", "无效的应用文件");
					}
				}
			}

		});

		formData = new FormData();
		formData.width = SWTUtils.zoom(60);
		formData.top = new FormAttachment(solutionFileEditor, SWTUtils.zoom(-3), SWT.TOP);
		formData.left = new FormAttachment(solutionFileEditor, SWTUtils.zoom(5));
		browse.setLayoutData(formData);

		solutionVersionEditor = new StringEditor(shell, "应用版本");
		solutionVersionEditor.setEditable(false);
		solutionVersionEditor.setVisible(false);
		solutionVersionEditor.setWidth(SWTUtils.zoom(200));
		formData = new FormData();
		// The version editor and the name editor share this slot below the file editor; switchType
		// keeps only one of them visible.
		formData.top = new FormAttachment(solutionFileEditor, SWTUtils.zoom(15));
		formData.left = new FormAttachment(solutionFileEditor, 0, SWT.LEFT);
		solutionVersionEditor.setLayoutData(formData);

		versionBrowse = new Button(shell, SWT.PUSH);
		versionBrowse.setText("浏览...");
		versionBrowse.setFocus();
		versionBrowse.setEnabled(false);
		versionBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Does nothing in offline mode, where switchType also hides the button.
				if ((boolean) onlineButton.getData()) {
					String appId = solutionIdEditor.getValue();

					if (StringUtils.isBlank(appId)) {
						MessageDialog.openError(shell, "提示", "未选择应用");
						return;
					}

					// The version dialog receives the version editor and the application id chosen
					// earlier.
					SolutionVersion dialog = new SolutionVersion(solutionVersionEditor, appId);
					dialog.open();
					return;
				}
			}
		});
		formData = new FormData();
		formData.width = SWTUtils.zoom(60);
		formData.top = new FormAttachment(solutionVersionEditor, SWTUtils.zoom(-3), SWT.TOP);
		formData.left = new FormAttachment(solutionVersionEditor, SWTUtils.zoom(5));
		versionBrowse.setVisible(false);
		versionBrowse.setLayoutData(formData);

		solutionNameEditor = new StringEditor(shell, "应用名称");
		solutionNameEditor.setEditable(false);
		solutionNameEditor.setWidth(SWTUtils.zoom(200));
		formData = new FormData();
		formData.top = new FormAttachment(solutionFileEditor, SWTUtils.zoom(15));
		formData.left = new FormAttachment(solutionFileEditor, 0, SWT.LEFT);
		solutionNameEditor.setLayoutData(formData);

		Button buttonDeploy = new Button(shell, SWT.PUSH);
		buttonDeploy.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		formData.bottom = new FormAttachment(100, -15);
		formData.left = new FormAttachment(0, SWTUtils.zoom(80));
		buttonDeploy.setLayoutData(formData);
		// The confirm button is handled by this class's own widgetSelected.
		buttonDeploy.addSelectionListener(this);

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		formData.top = new FormAttachment(buttonDeploy, 0, SWT.TOP);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-80));
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// Pinned to the bottom edge of the shell, with a height of about 5 scaled pixels.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);

		showInScreenCenter(shell);

		// When the current layer is named sys, obj or iny, an error is shown and the file browse
		// button is disabled, but the dialog stays open.
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();

		if (layer.getLayerName().equals("sys")
				|| layer.getLayerName().equals("obj")
				|| layer.getLayerName().equals("iny")) {
			MessageDialog.openError(shell, "提示",
					String.format("当前层为【%s】, 无法创建应用", layer.getLayerName()));
			browse.setEnabled(false);
		}
	}

	/**
	 * 切换安装类型
	 */
	private void switchType() {
		// Driven only by the online flag, so the offline flag must already be updated to match
		// before this call.
		if ((boolean) onlineButton.getData()) {
			onlineButton.setImage(Images.loadImage("/select/select_ON.png"));
			offlineButton.setImage(Images.loadImage("/select/select_off.png"));

			solutionFileEditor.setVisible(false);
			solutionNameEditor.setVisible(false);
			solutionIdEditor.setVisible(true);
			solutionVersionEditor.setVisible(true);
			versionBrowse.setVisible(true);

			// The warning does not block the switch; the online fields stay visible even when the
			// market is unavailable.
			if (!MarketUtil.isAvailable()) {
				MessageDialog.openWarning(shell, "提示", "应用市场账号信息未设置或设置错误，无法进行在线安装");
			}
		} else {
			offlineButton.setImage(Images.loadImage("/select/select_ON.png"));
			onlineButton.setImage(Images.loadImage("/select/select_off.png"));

			solutionFileEditor.setVisible(true);
			solutionNameEditor.setVisible(true);
			solutionIdEditor.setVisible(false);
			solutionVersionEditor.setVisible(false);
			versionBrowse.setVisible(false);
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// All widget values are read here on the UI thread before the worker starts, because SWT
		// widgets can be accessed only from the display thread.
		final boolean online = (boolean) onlineButton.getData();
		final String solutionName = online ? solutionIdEditor.getValue() : solutionNameEditor.getValue();
		// In offline mode the user id and version are empty, and the name comes from the package's
		// Application.xml.
		final String appUserId = online ? (String) solutionVersionEditor.getData("appUserId") : "";
		final String version = online ? solutionVersionEditor.getValue() : "";
		final File localFile = new File(solutionFileEditor.getValue());

		// Each failed check shows a dialog and returns before the worker thread is created, so the
		// progress bar never appears.
		if (!online) {
			if (StringUtils.isBlank(solutionFileEditor.getValue())) {
				MessageDialog.openError(shell, "提示", "未选择应用文件");
				return;
			}

			if (!localFile.exists()) {
				MessageDialog.openError(shell, "提示", "应用文件不存在");
				return;
			}

			if (StringUtils.isBlank(solutionName)) {
				MessageDialog.openError(shell, "提示", "应用名称为空");
				return;
			}
		} else {
			if (StringUtils.isBlank(solutionName)) {
				MessageDialog.openError(shell, "提示", "未选择应用");
				return;
			}

			if (StringUtils.isBlank(version)) {
				MessageDialog.openError(shell, "提示", "未选择应用版本");
				return;
			}
		}

		// Runs download and deploy off the UI thread so the dialog stays responsive; each widget
		// change is wrapped in syncExec.
		new Thread(() -> {
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(true);
			});

			if (online) {
				File solutionFile = null;

				try {
					// A thrown exception shows its message in the dialog, while a null result
					// means the market replied with a non-200 status.
					solutionFile = downloadSolutionFile(solutionName, appUserId, version);
				} catch (Exception e1) {
					final String msg = e1.getMessage();
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openError(shell, "下载失败", String.format("获取应用的源包文件失败:%s", msg));
					});
					return;
				}

				if (solutionFile == null) {
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openError(shell, "下载失败", "获取应用的源包文件失败");
					});
					return;
				}
				doDeploy(solutionName, solutionFile);
			} else {
				doDeploy(solutionName, localFile);
			}
		}).start();
	}

	/**
	 * Copies the package to solutionsRoot/<name>.app, resolves it, creates the solution's tables
	 * and registers the deployment, reporting each outcome on the UI thread. A database failure
	 * still counts as deployed, whereas any other failure leaves the shell open.
	 */
	private void doDeploy(final String solutionName, final File solutionFile) {
		// For example, the name crm gives <solutionsRoot>/crm.app. A name containing path segments
		// such as ../x resolves elsewhere, and the canonical-path checks below reject it.
		File targetSolutionFile = new File(
				ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot(),
				solutionName + ".app");

		if (!isInsideDirectory(targetSolutionFile.getParentFile(), targetSolutionFile)
				|| !isInsideDirectory(ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot(),
						targetSolutionFile)) {
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(false);
				MessageDialog.openError(shell, "提示", "无效的应用名称");
			});

			return;
		}

		// An already-known solution name is refused, so a duplicate install never overwrites the
		// copied package or recreates its tables.
		boolean installSolution = !ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.solutionExists(solutionName);

		if (!installSolution) {
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(false);
				MessageDialog.openError(shell, "提示", "应用已部署，不允许重复安装");
			});

			return;
		}

		try {
			FileUtils.copyFile(solutionFile, targetSolutionFile, true);
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class)
					.resolveSolution(targetSolutionFile);

			// Holds a database failure so deployment can continue and the final message can
			// include the error instead of aborting.
			Throwable databaseThrowable = null;
			
			if(installSolution){
				try {
					/**
					 * 应用自带的数据字典文件优先于直接访问依赖应用的数据字典文件
					 */
					LocalDatadictionary datadictionary = new LocalDatadictionary();
					LayerDefinationManager layerDefinationManager = ObjectContainer
							.getInstance(LayerDefinationManager.class);
					LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		
					while (layerDefination != null) {
						if ("app".equals(layerDefination.getLayerName())) {
							File datadictionaryPath = new File(solutionDefinition.getSolutionModelDir(),
									"/got/datadictionary");
		
							datadictionary.addDatadictionary(datadictionaryPath);
							break;
						} else {
							/**
							 * 添加枚举及派生类型文件
							 */
							datadictionary.addEntityFiles(EntityType.Enum, layerDefination.getEntityFiles(EntityType.Enum));
							datadictionary.addEntityFiles(EntityType.DataType, layerDefination.getEntityFiles(EntityType.DataType));
		
							String upperLayer = layerDefination.getUpperLayer();
		
							if (StringUtils.isBlank(upperLayer)
									|| "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
								break;
							}
		
							layerDefination = layerDefinationManager.getLayer(upperLayer);
						}
					}
					
					Database database = null;
					try {
						// Table creation runs in one transaction on the development data area, so
						// a failure part-way rolls back the tables already created.
						database = DatabaseFactory.createDatabaseByDevDataArea(Collections.EMPTY_LIST);
						database.beginTransaction();
						
						Collection<Table> tables = datadictionary.readerTables();
						for(Table table : tables){
							String tableId = table.getTableId();
							
							// Only ids with a dot whose part before the last dot equals the
							// solution name are created. For example, with solution crm,
							// crm.Customer matches, crm.sub.Order gives crm.sub and is skipped,
							// and an id without a dot is skipped.
							if (tableId.contains(".") && solutionName.equals(tableId.substring(0, tableId.lastIndexOf(".")))) {
								// An existing table is only logged and never altered.
								if(!database.exitTable(table.getDBTableName())){
									database.createTable(table);
								}else{
									log.warn(String.format("应用表%s在数据库已存在，无法创建",table.getGOTTableName()));
								}
							}
						}
						
						database.commitTransaction();
					} catch (Exception ex) {
						// Rollback and close errors are swallowed, so the original exception is
						// the one logged and reported.
						try {
							database.rollbackTransaction();
						} catch (Exception e) {
						}
						
						log.error(String.format("应用%s数据库创建错误", solutionName), ex);
						databaseThrowable = ex;
					} finally {
						if (database != null)
							try {
								database.close();
							} catch (Exception e) {
							}
					}
				} catch (Exception ex) {
					// Catches failures while building the data dictionary, before any database
					// work starts.
					databaseThrowable = ex;
					log.error(String.format("应用%s数据库创建错误", solutionName), ex);
				}
			}

			// Registration happens even after a database error, so the solution counts as deployed
			// in both cases.
			ObjectContainer.getInstance(IDEProjectManager.class).deploymentSolution(solutionName);
			
			// Both branches close the shell; the second one adds the database error message to the
			// completion notice.
			if(databaseThrowable == null){
				Display.getDefault().syncExec(() -> {
					progressBar.setVisible(false);
					MessageDialog.openInformation(shell, "提示", "应用部署完成");
					shell.close();
				});
			}else{
				final String message = databaseThrowable.getMessage();
				Display.getDefault().syncExec(() -> {
					progressBar.setVisible(false);
					MessageDialog.openInformation(shell, "提示", String.format("应用部署完成，数据库拟合错误：%s",message));
					shell.close();
				});
			}
		} catch (Throwable ex) {
			// Reached when copying, resolving or registering fails; the shell stays open so the
			// user can retry.
			log.error("应用部署错误",ex);
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(false);
				MessageDialog.openError(shell, "提示", String.format("应用部署错误：%s", ex.getMessage()));
			});
		}
	}

	/**
	 * POSTs to the market with the stored cookie and expects JSON with errcode, errmsg and
	 * content. A non-zero errcode throws with errmsg, and otherwise the content URL is fetched
	 * with the same cookie into a fresh UUID temp directory as <name>.app. A non-200 reply returns
	 * null, and an IOException is logged and rethrown as a RuntimeException.
	 */
	private File downloadSolutionFile(String solutionName, String appUserId, String version) {
		String filename;

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String baseUrl = MarketUtil.baseUrl;
			String cookie = MarketUtil.getCookie();
			HttpPost httpPost = new HttpPost(String.format("%s/appuser/download/source?appUserId=%s&versionId=%s",
					baseUrl, appUserId, version));
			httpPost.addHeader("Cookie", cookie);

			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				if (response.getStatusLine().getStatusCode() == 200) {
					filename = solutionName + ".app";

					HttpEntity entity = response.getEntity();
					JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity,
							"utf-8"));

					if (responseResult.getInteger("errcode") != 0) {
						throw new RuntimeException(responseResult.getString("errmsg"));
					}

					URL url = new URL(responseResult.getString("content"));
					URLConnection connection = url.openConnection();
					connection.addRequestProperty("Cookie", cookie);

					// A random UUID subdirectory keeps concurrent or repeated downloads of the
					// same name from clashing.
					File tempDirectory = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
					tempDirectory.mkdirs();
					
					File appFile = new File(tempDirectory, filename);
					// Uses the same containment check as doDeploy, so a name that escapes the temp
					// directory is rejected before any file is created.
					if (!isInsideDirectory(tempDirectory, appFile)) {
						throw new RuntimeException("无效的应用名称");
					}
					appFile.createNewFile();
					
					try (InputStream inputStream = connection.getInputStream();
							FileOutputStream outputStream = new FileOutputStream(appFile)) {
						IOUtils.copy(inputStream, outputStream);
					}

					return appFile;
				} else {
					return null;
				}
			}
		} catch (IOException e) {
			log.error("下载源包时发生错误",e);
			throw new RuntimeException("下载源包时发生错误",e);
		}
	}

	/**
	 * Compares canonical paths and appends a separator before the prefix test. For example,
	 * /a/apps2/x is not inside /a/apps. The directory itself counts as not inside, and a null
	 * directory or an IOException returns false.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		if (directory == null) {
			return false;
		}
		try {
			String directoryPath = directory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
