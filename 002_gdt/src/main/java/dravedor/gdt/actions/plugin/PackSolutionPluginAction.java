/*
 * Packs a solution plugin whose deployment mode is Source into a plugin file, and can also upload
 * that file to the app market and tag its sources in SVN. run builds a modal dialog and fills the
 * solution combo with solutions deployed as Package. Choosing a solution lists its Source-mode
 * plugins, and choosing a plugin shows its current version and proposes the next one. The OK
 * handler validates the inputs on the UI thread, then packs, resolves, uploads and tags on a
 * background thread, and sends every widget update back through Display.syncExec. Automatic
 * workspace building is switched off while packing runs and switched back on afterwards.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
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
 * Each call to run builds a new shell and reassigns every widget field, so the handlers always
 * work on the most recently opened dialog.
 */
public class PackSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Parent of every message dialog, including those the packing thread shows through syncExec.
	 */
	private Shell shell;
	
	private ComboEditor solutionNameEditor;
	private ComboEditor pluginNameEditor;
	private StringEditor packVersionEditor;
	private BooleanEditor uploadMarketEditor;
	private StringEditor versionDescEditor;
	private BooleanEditor markVersionEditor;
	private ProgressBar progressBar;
	private ImageButton svnTagButton;
	/**
	 * Kept consistent with uploadMarketEditor by two listeners, so that a trial build always
	 * implies an upload.
	 */
	private BooleanEditor trialVersion;

	/**
	 * Listeners are attached before any value is set, and the solution combo is filled only at the
	 * very end, after pluginNameEditor and its listener exist. Filling it then cascades through
	 * both modify listeners.
	 */
	public void run(IAction action) {
		Display display = Display.getCurrent();
		this.shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		this.shell.setText("插件打包");
		this.shell.setLayout(new FormLayout());
		this.shell.setSize(SWTUtils.zoom(530), SWTUtils.zoom(445));
		
		this.solutionNameEditor = new ComboEditor(this.shell, "应用名称");
		this.solutionNameEditor.setLabelRatio(35);
		this.solutionNameEditor.setRequired(true);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(35);
		this.solutionNameEditor.setLayoutData(formData);
		
		// This listener reads pluginNameEditor, which is created further down. It can only be
		// triggered once the solution combo gets items at the end of run, so by then that field is
		// set.
		this.solutionNameEditor.addModifyListener(e -> {
			SolutionPluginDefinitionManager pluginMgr = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			// Only plugins in Source deployment mode are offered for packing. When there are none,
			// the plugin combo is emptied and its value cleared; otherwise the first plugin is
			// selected.
			String[] sourcePlugins = pluginMgr.getSolutionPlugins(this.solutionNameEditor.getValue())
					.stream().filter(plugin -> plugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source).map(plugin -> plugin.getName()).toArray(len -> new String[len]);
			
			if (sourcePlugins == null || sourcePlugins.length == 0) {
				this.pluginNameEditor.setItems();
				this.pluginNameEditor.setValue("");
			} else {
				this.pluginNameEditor.setItems(sourcePlugins);
				this.pluginNameEditor.setValue(sourcePlugins[0]);
			}
		});
		
		 // Local and read-only. The plugin listener below captures it to display the selected
		 // plugin's stored version.
		 StringEditor currentVersionEditor = new StringEditor(this.shell, "当前版本");
		 currentVersionEditor.setLabelRatio(40);
		 currentVersionEditor.setEditable(false);
		 currentVersionEditor.setRequired(false);
		 currentVersionEditor.rightLayoutData(this.solutionNameEditor, 10, 65, 0, true);
		 
		this.markVersionEditor = new BooleanEditor(this.shell, "版本标记");
		this.markVersionEditor.setLabelRatio(60);
		this.markVersionEditor.setRequired(false);
		this.markVersionEditor.rightLayoutData(currentVersionEditor, 10, 88, -5, true);
		this.markVersionEditor.setValue(false);
		
		this.pluginNameEditor = new ComboEditor(this.shell, "插件名称");
		this.pluginNameEditor.setLabelRatio(35);
		this.pluginNameEditor.setRequired(true);
		this.pluginNameEditor.belowLayoutData(this.solutionNameEditor, 10, true);
		
		this.packVersionEditor = new StringEditor(this.shell, "打包版本");
		this.packVersionEditor.setLabelRatio(40);
		formData = new FormData();
		formData.top = new FormAttachment(this.pluginNameEditor, 0, SWT.TOP);
		formData.left = new FormAttachment(currentVersionEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(currentVersionEditor, 0, SWT.RIGHT);
		this.packVersionEditor.setLayoutData(formData);

		// Stays disabled until a plugin with a known definition is selected, because its history
		// lookup needs both names.
		this.svnTagButton = new ImageButton(this.shell, Images.loadImage("/svn/svn_history.gif"), Images.loadImage("/svn/svn_history.gif"));
		formData = new FormData();
		formData.left = new FormAttachment(this.packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
		formData.top = new FormAttachment(this.packVersionEditor, 0, SWT.TOP);
		formData.bottom = new FormAttachment(this.packVersionEditor, 0, SWT.BOTTOM);
		this.svnTagButton.setEnabled(false);
		this.svnTagButton.setLayoutData(formData);
		this.svnTagButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));
		
		this.uploadMarketEditor = new BooleanEditor(this.shell, "上传商店");
		this.uploadMarketEditor.setLabelRatio(60);
		this.uploadMarketEditor.setRequired(false);
		this.uploadMarketEditor.setValue(true);
		this.uploadMarketEditor.belowLayoutData(markVersionEditor, 10, true);
		
		// Turning upload off also clears the trial flag. trialVersion is assigned further down,
		// but this listener only runs on user clicks, after run has returned.
		this.uploadMarketEditor.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!uploadMarketEditor.getValue()) {
					trialVersion.setValue(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		this.trialVersion = new BooleanEditor(this.shell, "体验版");
		this.trialVersion.setLabelRatio(60);
		this.trialVersion.setRequired(false);
		this.trialVersion.rightLayoutData(this.uploadMarketEditor, 0, 100, -5, true);
		
		// The mirror rule: turning trial on forces upload on.
		this.trialVersion.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (trialVersion.getValue()) {
					uploadMarketEditor.setValue(true);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		this.versionDescEditor = new StringEditor(this.shell, "版本说明", true);
		this.versionDescEditor.setLabelRatio(11);
		this.versionDescEditor.setMessage("描述版本更新内容");
		// belowLayoutData returns a FormData that is then changed here: the description spans from
		// the plugin row to the trial checkbox's right edge, and stops 55 zoomed pixels above the
		// bottom to leave room for the buttons.
		formData = this.versionDescEditor.belowLayoutData(this.pluginNameEditor, 10, true);
		formData.left = new FormAttachment(this.pluginNameEditor, SWTUtils.zoom(7), SWT.LEFT);
		formData.right = new FormAttachment(this.trialVersion, 0, SWT.RIGHT);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));
		
		Button buttonOK = new Button(this.shell, SWT.PUSH);
		buttonOK.setText("确定");
		// OK ends at 45% of the width and Cancel starts at 55%, so the pair sits centred with a
		// gap between them.
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(this.versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.right = new FormAttachment(45);
		buttonOK.setLayoutData(formData);
		buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
		
		Button buttonCancel = new Button(this.shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));
		
		// Proposes a pack version from the stored one. An unknown plugin clears both version
		// fields and disables the SVN history button.
		this.pluginNameEditor.addModifyListener(e -> {
	       	 String pluginName = this.pluginNameEditor.getValue();
	       	 SolutionPluginDefinitionManager solutionPluginDefinitionMgr = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
	       	 SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionMgr.getSolutionPlugin(pluginName);
	       	 if (solutionPluginDefinition == null) {
	       		currentVersionEditor.setValue("");
	    	 	this.packVersionEditor.setValue("");
	    	 	this.svnTagButton.setEnabled(false);
	       	 } else {
	       		String currentVersion = solutionPluginDefinition.getVersion();
	       		currentVersionEditor.setValue(currentVersion);
		       	 String packVersion = currentVersion;
		    	 // A three-part version has its last part incremented: 1.2.9 becomes 1.2.10, and
		    	 // 1.2.09 parses to 9, becomes 10 and gives 1.2.10. When the incremented number
		    	 // has fewer digits than the original, as with 008 becoming 9, it is passed to
		    	 // StringHelper.long2str with the original width.
		    	 if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
		    		 String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
		    		 String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
			         if (packSubversion.length() < currentSubversion.length()) {
		    	            packSubversion = StringHelper.long2str (Long.parseLong(packSubversion), currentSubversion.length());
		    	     }
			         packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
		    	     this.packVersionEditor.setValue(packVersion);
		    	 } else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
		    		 this.packVersionEditor.setValue(currentVersion + ".0");
		    	 } else {
		    		 this.packVersionEditor.setValue(packVersion);
		    	 }
		    	 this.svnTagButton.setEnabled(true);
	       	 }
		});
		
		// A 5-pixel indeterminate strip along the bottom edge, hidden until packing starts.
		this.progressBar = new ProgressBar(this.shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		this.progressBar.setLayoutData(formData);
		this.progressBar.setVisible(false);
		
		showInScreenCenter(this.shell);
		
		// Only solutions in Package deployment mode are listed. Selecting the first one triggers
		// the plugin listing above.
		SolutionDefinitionManager solutionDefinitionMgr = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		String[] binarySolutions = solutionDefinitionMgr.getSolutions()
				.stream().filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Package).map(solution -> solution.getSolutionName())
				.toArray(len -> new String[len]);
		
		if (binarySolutions == null || binarySolutions.length == 0) {
			this.solutionNameEditor.setItems();
			this.solutionNameEditor.setValue("");
		} else {
			this.solutionNameEditor.setItems(binarySolutions);
			this.solutionNameEditor.setValue(binarySolutions[0]);
		}
	}
	
	/**
	 * Takes the repository root from the plugin's server layer working copy and opens the tag
	 * history under /tags/plg/<solution>/<plugin>. It does nothing if either name is blank, and
	 * any failure is shown as an information dialog carrying the exception message.
	 */
	private void openSVNHistory(SelectionEvent e) {
		String solutionName = this.solutionNameEditor.getValue();
		String solutionPluginName = this.pluginNameEditor.getValue();
		if (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName)) {
			return;
		}
		try {
			SVNClient svnClient = SVNClient.get();
			File dravedorDir = FrameworkEnvironment.getDravedorDir();
			File layer = new File(dravedorDir, String.format("Project/Server/DravedorERP/WEB-INF/layers/plg/%s/%s", solutionName, solutionPluginName));
			SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
			SVNURL layerURL = rootURL.appendPath("/tags/plg/" + solutionName + "/" + solutionPluginName, false);
			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		} catch(Exception e1) {
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
		}
	}

	/**
	 * Checks run in this order, and the first one that fails shows a message and returns:
	 * solution, plugin, version, description.
	 */
	private void buttonOK(SelectionEvent e) {
		
		String solutionName = this.solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(this.shell, "提示", "应用名称不允许为空");
			return;
		}
		
		String pluginName = this.pluginNameEditor.getValue();
		if (StringUtils.isBlank(pluginName)) {
			MessageDialog.openInformation(this.shell, "提示", "插件名称不允许为空");
			return;
		}
		
		String packVersion = this.packVersionEditor.getValue();
		if (StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(this.shell, "提示", "打包版本不允许为空");
			return;
		}
		
		// matches needs the whole string to fit, so 1.0.0 and 10.2.33 pass, while 1.0, 01.0.0 and
		// 1.0.0-beta are rejected.
		if (!packVersion.matches("^[1-9][0-9]*(\\.\\d+){2}")) { // 打包版本只能是主要版本号.次要版本号.修补版本号的格式，三位数字
			MessageDialog.openInformation(this.shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
			return;
		}
		
		String description = this.versionDescEditor.getValue();
		if (StringUtils.isBlank(description)) {
			MessageDialog.openInformation(this.shell, "提示", "版本说明不允许为空");
			return;
		}
		
		// Every widget value is read here on the UI thread, because SWT widgets may not be touched
		// from the packing thread.
		boolean markVersion = this.markVersionEditor.getValue();
		boolean uploadMarket = this.uploadMarketEditor.getValue();
		Boolean trial = this.trialVersion.getValue();
		// Disabling the clicked button blocks a second, overlapping pack. The finally block
		// enables it again if the dialog still exists.
		Button buttonOK = (Button) e.widget;
		buttonOK.setEnabled(false);
		new Thread(() -> {
			// The automatic-build state is remembered so that only a setting that was on gets
			// turned back on at the end.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if (automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}
			try {
				Display.getDefault().syncExec(() -> this.progressBar.setVisible(true));
				File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
				// The server lib and model folders, the plugin descriptor, the server and client
				// layer projects, and the client layer folder. They are tagged together when
				// version marking is chosen.
				File[] sourceFiles = new File[] { new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/binary/lib", solutionName ,pluginName)),
						new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/model", solutionName ,pluginName)),
						new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/%s", solutionName ,pluginName, "ApplicationPlugin.xml")),
						new File(projectDir, String.format("/Server/LayerProject/plg_%s", pluginName)),
						new File(projectDir, String.format("/Client/DravedorERP/layers/plg/%s/%s", solutionName ,pluginName)),
						new File(projectDir, String.format("/Client/LayerProject/src/plg_%s", pluginName))
				};
				SolutionPluginSerializer solutionPluginSerializer = ObjectContainer.getInstance(SolutionPluginSerializer.class);
				// Packing happens first. Layers and plugin definitions are then resolved again
				// before the packed file is used.
				solutionPluginSerializer.packSolutionPlugin(solutionName, pluginName, packVersion);
				
				LayerDefinationManager layerDefinationMgr = ObjectContainer.getInstance(LayerDefinationManager.class);
				layerDefinationMgr.resolveLayers();
				SolutionPluginDefinitionManager solutionPluginDefinitionMgr = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				solutionPluginDefinitionMgr.resolveSolutionPlugins();
				
				// The upload takes the packed file from BakProject/<plugin>.plugin.
				File solutionPluginFile = new File(FrameworkEnvironment.getDravedorDir(), String.format("BakProject/%s%s", pluginName, ".plugin"));
				// A failed upload is rethrown with its message, so the outer handler reports it
				// and the SVN tag step is skipped.
				if (uploadMarket) {
					try {
						new AppMarketServiceImpl().uploadSolutionPlugin(solutionPluginFile, description, false, trial);
					} catch (Exception ex) {
						throw new RuntimeException("插件上传应用商店错误： " + ex.getMessage(), ex);
					}
				}
				
				if (markVersion) {
					try {
						// The tag path joins solution, plugin and pack version, for example
						// /plg/<solution>/<plugin>/1.2.10.
						SVNClient.get().markTagByWC(sourceFiles, String.format("/plg/%s/%s/%s", solutionName, pluginName, packVersion), description);
					} catch (Exception ex) {
						throw new RuntimeException("插件标记SVN Tag错误", ex);
					}
				}
				Display.getDefault().syncExec(() -> MessageDialog.openInformation(this.shell, "提示", "插件打包完成"));
			} catch(Throwable ex){
				log.error(String.format("插件【%s】打包错误", solutionName), ex);
				Display.getDefault().syncExec(() -> MessageDialog.openError(this.shell, "提示", String.format("插件打包错误：%s", ex.getMessage())));
			} finally {
				Display.getDefault().syncExec(() -> {
					// The dialog may have been closed while packing ran.
					if (!this.progressBar.isDisposed()) {
						this.progressBar.setVisible(false);
						buttonOK.setEnabled(true);
					}
				});
				// Runs after the UI reset, whether packing succeeded or failed.
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
			}
		}).start();
	}
}
