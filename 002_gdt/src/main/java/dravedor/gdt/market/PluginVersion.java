/*
 * Shows a modal dialog listing the version history of one plugin and writes the version the user
 * double-clicks into a caller's editor. createContent builds the table and at once fetches and
 * fills it over HTTP, before open shows the shell. open then blocks in an event loop until a
 * choice or the close button disposes the shell.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.swt.SWT;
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

public class PluginVersion {
	private Shell shell;
	private Table table;
	
	/**
	 * Set only by the two-argument constructor and sent as the pluginId query parameter.
	 */
	private String appPluginId;
	private StringEditor pluginVersionEditor;
	
	public PluginVersion() {
	}

	public PluginVersion(StringEditor pluginVersionEditor, String appPluginId) {
		this.pluginVersionEditor = pluginVersionEditor;
		this.appPluginId = appPluginId;
	}
	
	/**
	 * Returns only after the shell is disposed, so the caller can read the editor right after this
	 * call.
	 */
	public void open(){
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("插件版本");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(680), SWTUtils.zoom(475));
        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle rect = shell.getBounds();
        // Same centring as the plugin list: a 1080-high monitor at y 0 and a 475-high shell give y
        // = (1080 - 475) / 2 = 302.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
        shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		
		shell.open();
		shell.layout();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
		    }
		}
	}
	
	private void createContent(){
		table = new Table(shell, SWT.VIRTUAL|SWT.FULL_SELECTION|SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		        
	    FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
        formData.right = new FormAttachment(100, -5);
        formData.top = new FormAttachment(0, 5);
        formData.bottom = new FormAttachment(99, -5);
        table.setLayoutData(formData);
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
	    table.setFont(font);
	    // Released with the table, since a font is an operating-system resource.
	    table.addDisposeListener(e -> font.dispose());
	    
		TableColumn versionColumn = new TableColumn(table, SWT.NONE);
		versionColumn.setText("版本号");
		versionColumn.setWidth(100);
		TableColumn statusColumn=new TableColumn(table, SWT.NONE);
		statusColumn.setText("状态");
		statusColumn.setWidth(80);
	    TableColumn dateColumn=new TableColumn(table, SWT.NONE);
	    dateColumn.setText("更新日期");
	    dateColumn.setWidth(200);
	    TableColumn summaryColumn=new TableColumn(table, SWT.NONE);
	    summaryColumn.setText("版本介绍");
	    summaryColumn.setWidth(400);
	    
	    // The request runs while the dialog is being built on the UI thread; only IOException is
	    // raised, while a non-200 status or a nonzero errcode just leaves the table empty.
	    String cookieText = MarketUtil.getCookie();
		try(CloseableHttpClient httpClient =  HttpClients.createDefault()){
			String baseUrl = MarketUtil.baseUrl;
			HttpGet httpGet = 
					new HttpGet(String.format("%s/plugin/version/history?pluginId=%s&isTrial=false", baseUrl, appPluginId));
			httpGet.addHeader("Cookie",cookieText);
			try(CloseableHttpResponse response = httpClient.execute(httpGet);){
				if(response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity,"utf-8"));
					if(responseResult.getIntValue("errcode")==0) {
						JSONArray content = responseResult.getJSONArray("content");
						for(int i=0;i<content.size();i++) {
							JSONObject versionInfo = content.getJSONObject(i);
							String version = versionInfo.getString("versionId");
							String uploadDate = versionInfo.getString("date");
							JSONArray lines = versionInfo.getJSONArray("versionLines");
							// Joins the content of every version line with newlines, so lines "Fix
							// A" and "Add B" become "Fix A\nAdd B" in the introduction column.
							String versionSummary = lines.stream().map(l -> ((JSONObject)l).getString("content"))
									.collect(Collectors.joining("\n"));
							// Every row starts with the listed status and switches to the trial
							// label only when isTrial is true.
							String status = "已上架";
							if(versionInfo.getBooleanValue("isTrial")) {
								status="体验版";
							}
							TableItem subItem = new TableItem(table, SWT.NONE);
							// Column order matches the headers: version, status, update date,
							// introduction.
							subItem.setText(new String[]{version,status,uploadDate,versionSummary});
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
	
		// Double-click picks the version and closes the dialog
		table.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if(selection.length<=0) {
					return;
				}
				TableItem item=selection[0];
				// Column 0 is the versionId, which becomes the editor value; closing the shell
				// lets open return.
				pluginVersionEditor.setValue(item.getText(0));
				shell.close();
			}
		});
	}
}
