/*
 * Shows a modal dialog that loads one application's plugins from the market service, lets the user
 * narrow them by a search key, and returns the chosen plugin to a caller's editor. open builds the
 * widgets, shows the shell and runs query, which fills both the cached pluginList and the table.
 * It then blocks in an event loop until the shell closes. keyFilter rebuilds the table from that
 * cache on Enter or the search button, so it depends on query having run first. A double-click
 * writes the selected row back to the editor and closes the shell, which ends open.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PluginMarket {
	private Shell shell;
	private Table table;
	
	private StringEditor pluginIdEditor;
	/**
	 * Only the two-argument constructor sets appId, pluginIdEditor and pluginList; query keeps
	 * just the entries whose AppId equals appId.
	 */
	private String appId;
	private Text searchText;
	/**
	 * Unfiltered copy of the query results; keyFilter always filters from this, so clearing the
	 * search restores every row.
	 */
	private JSONArray pluginList;
	
	public PluginMarket() {
	}
	
	public PluginMarket(String appId, StringEditor pluginIdEditor) {
		this.pluginIdEditor = pluginIdEditor;
		this.appId = appId;
		this.pluginList = new JSONArray();
	}

	/**
	 * Blocks the caller until the dialog is disposed, either by the close button or by a
	 * double-click choice.
	 */
	public void open(){
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("插件列表");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(570), SWTUtils.zoom(425));
        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle rect = shell.getBounds();
        // Centres on the primary monitor: with a monitor at x 0 that is 1920 wide and a shell 570
        // wide, x = (1920 - 570) / 2 = 675.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
        shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		
		shell.open();
		shell.layout();
		
		// Runs after the shell is open so the table already exists; the request is made on the UI
		// thread, so the dialog does not respond until it returns.
		query();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
		    }
		}
	}
	
	private void createContent(){
		searchText = new Text(shell, SWT.BORDER);
		FormData formData = new FormData();
	  	formData.top = new FormAttachment(0,SWTUtils.zoom(5));
		formData.left = new FormAttachment(0,SWTUtils.zoom(5));
		// The search box ends just before the middle of the shell, and the button below is
		// attached to its right edge and matches its height.
		formData.right = new FormAttachment(50,SWTUtils.zoom(-2));
		searchText.setLayoutData(formData);
		searchText.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Enter key triggers the search
				if(e.keyCode == SWT.CR) {
					keyFilter();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {}
		});
		
		ImageButton queryButton = new ImageButton(shell, Images.loadImage("/search.png"), Images.loadImage("/search_hover.png"));
		queryButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		formData = new FormData();
		formData.left = new FormAttachment(searchText,SWTUtils.zoom(3),SWT.RIGHT);
		formData.top = new FormAttachment(searchText,0,SWT.TOP);
		formData.bottom = new FormAttachment(searchText,SWTUtils.zoom(2),SWT.BOTTOM);
		queryButton.setLayoutData(formData);
		queryButton.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				keyFilter();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		table=new Table(shell, SWT.VIRTUAL|SWT.FULL_SELECTION|SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		formData = new FormData();
		formData.left = new FormAttachment(0, 5);
        formData.right = new FormAttachment(100, -5);
        formData.top = new FormAttachment(searchText, SWTUtils.zoom(10),SWT.BOTTOM);
        formData.bottom = new FormAttachment(99, -5);
        table.setLayoutData(formData);
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
	    table.setFont(font);
	    // The font is an operating-system resource, so it is released together with the table that
	    // uses it.
	    table.addDisposeListener(e -> font.dispose());
	    
		TableColumn idColumn=new TableColumn(table, SWT.LEFT);
		idColumn.setText("插件编号");
		idColumn.setWidth(180);
		
		TableColumn nameColumn=new TableColumn(table, SWT.LEFT);
		nameColumn.setText("插件名称");
		nameColumn.setWidth(150);
	    
		TableColumn summaryColumn=new TableColumn(table, SWT.LEFT);
	    summaryColumn.setText("简介");
	    summaryColumn.setWidth(320);
	    
	    // Double-click picks the plugin and closes the dialog
	    table.addListener(SWT.MouseDoubleClick, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if(selection.length<=0) {
					return;
				}
				TableItem item=selection[0];
				// Column 0 holds PluginNameSpace, so the editor shows the namespace while its data
				// carries the AppPluginId stored on the row.
				pluginIdEditor.setValue(item.getText(0));
				pluginIdEditor.setData(item.getData());
				shell.close();
			}
		});
	}

	/**
	 * Clears the table and refills it from pluginList; a blank or whitespace-only key shows every
	 * plugin. Matching is a case-sensitive substring test on AppPluginName or PluginNameSpace, so
	 * "log" matches a namespace "a.logging" but not "Logger".
	 */
	private void keyFilter() {
		table.removeAll();
		String key = searchText.getText();
		JSONArray matchList = this.pluginList;
		if (StringUtils.isNotBlank(key)) {
			matchList = (JSONArray) matchList.stream().filter(m -> {
				String appPluginName = ((JSONObject) m).getString("AppPluginName");
				String pluginNameSpace = ((JSONObject) m).getString("PluginNameSpace");
				if(appPluginName.contains(key) || pluginNameSpace.contains(key)) {
					return true;
				}
				return false;
			}).collect(Collectors.toCollection(JSONArray::new));
		}
		for(int i=0;i<matchList.size();i++) {
			JSONObject app = matchList.getJSONObject(i);
			String appPluginName = app.getString("AppPluginName");
			String pluginNameSpace = app.getString("PluginNameSpace");
			String appPluginId = app.getString("AppPluginId");
			String briefIntroduction = app.getString("BriefIntroduction");
			TableItem item = new TableItem(table, SWT.NONE);
			// Columns are namespace, name and introduction; the AppPluginId goes into the item
			// data for the double-click handler.
			item.setText(new String[]{
					pluginNameSpace,
					appPluginName,
					briefIntroduction
					});
			item.setData(appPluginId);
		}
	}
	
	/**
	 * Fetches the plugin list with the market cookie and the appId in the info parameter. A status
	 * other than 200 and any IOException both surface as RuntimeException, while a nonzero errcode
	 * leaves the list and table empty without error.
	 */
	private void query() {
		String baseUrl = MarketUtil.baseUrl;
		try(CloseableHttpClient httpClient =  HttpClients.createDefault()){
			HttpGet httpGet = 
					new HttpGet(String.format("%s/appuser/PluginlistNew?isActive=true&aboutMe=false&info=%s&", baseUrl,appId));
			httpGet.addHeader("Cookie",MarketUtil.getCookie());
			try(CloseableHttpResponse response = httpClient.execute(httpGet);){
				if(response.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("应用市场网络请求错误, http code="+response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity,"utf-8"));
				if(responseResult.getIntValue("errcode")==0) {
					JSONArray content = responseResult.getJSONArray("content");
					for(int i=0;i<content.size();i++) {
						JSONObject app = content.getJSONObject(i);
						String solutionId = app.getString("AppId");
						if(solutionId.equals(appId)) {
							// Cached before the row is added so keyFilter later works from exactly
							// the rows shown here.
							pluginList.add(app);
							String appPluginName = app.getString("AppPluginName");
							String pluginNameSpace = app.getString("PluginNameSpace");
							String appPluginId = app.getString("AppPluginId");
							String briefIntroduction = app.getString("BriefIntroduction");
							TableItem item = new TableItem(table, SWT.NONE);
							item.setText(new String[]{
									pluginNameSpace,
									appPluginName,
									briefIntroduction
									});
							item.setData(appPluginId);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询插件列表时发生错误", e);
		}
	}
}
