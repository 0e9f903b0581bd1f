/*
 * Shows a modal dialog listing the published versions of one app and lets the user pick one. The
 * version list is fetched synchronously inside createContent, before the window is opened, so the
 * dialog appears only after the request finishes. Each row keeps the app-user id returned by the
 * server. A double-click writes the chosen version string into the StringEditor and attaches that
 * id to it before closing the window.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 应用版本
 * 
 */
public class SolutionVersion {
	private Shell shell;
	private Table table;
	/**
	 * Inserted into the request URL as given, without URL encoding.
	 */
	private String appId;
	private StringEditor solutionVersionEditor;
	private ProgressBar progressBar;

	public SolutionVersion() {
	}

	public SolutionVersion(StringEditor solutionVersionEditor, String appId) {
		this.solutionVersionEditor = solutionVersionEditor;
		this.appId = appId;
	}

	/**
	 * Blocks until the dialog is closed, pumping UI events itself; it must be called on the SWT UI
	 * thread.
	 */
	public void open() {
		Display display = Display.getCurrent();
		this.shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		this.shell.setText("应用版本");
		this.shell.setLayout(new FormLayout());
		// 设置应用版本窗口的初始大小
		this.shell.setSize(SWTUtils.zoom(680), SWTUtils.zoom(475));
		// 设置应用版本窗口在屏幕中央显示
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = this.shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		// Centred on the primary monitor using the scaled size: a shell 680 wide on a 1920-wide
		// monitor at x=0 gets x = (1920 - 680) / 2 = 620.
		int y = bounds.y + (bounds.height - rect.height) / 2;
		this.shell.setLocation(x, y);
		this.shell.setBackground(
				Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		this.shell.open();
		this.shell.layout();
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private void createContent() {
		this.table = new Table(this.shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		this.table.setHeaderVisible(true);
		this.table.setLinesVisible(true);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(0, 5);
		formData.bottom = new FormAttachment(99, -5);
		this.table.setLayoutData(formData);
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		this.table.setFont(font);
		this.table.addDisposeListener(e -> font.dispose());

		// 创建应用版本数据传递中的进度条
		this.progressBar = new ProgressBar(this.shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		// The bar occupies a strip 5 scaled pixels high along the bottom edge of the shell.
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100);
		this.progressBar.setLayoutData(formData);
		// Created hidden, so it takes no visible space until something shows it.
		this.progressBar.setVisible(false);

		TableColumn versionColumn = new TableColumn(this.table, SWT.NONE);
		versionColumn.setText("版本号");
		versionColumn.setWidth(100);
		TableColumn statusColumn = new TableColumn(this.table, SWT.NONE);
		statusColumn.setText("状态");
		statusColumn.setWidth(80);
		TableColumn dateColumn = new TableColumn(this.table, SWT.NONE);
		dateColumn.setText("更新日期");
		dateColumn.setWidth(150);
		TableColumn summaryColumn = new TableColumn(this.table, SWT.NONE);
		summaryColumn.setText("版本介绍");
		summaryColumn.setWidth(450);
		String cookieText = MarketUtil.getCookie();
		// An IOException here escapes from open before the window is shown.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String baseUrl = MarketUtil.baseUrl;
			HttpGet httpGet = new HttpGet(String.format("%s/developer/appInfo?appId=%s", baseUrl, this.appId));
			httpGet.addHeader("Cookie", cookieText);
			// 请求结果
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
				// A non-200 status or a non-zero errcode leaves the table empty with no error,
				// unlike the market search, which throws on a bad status.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity responseEntity = httpResponse.getEntity();
					// 正文内容
					JSONObject responseJson = JSONObject
							.parseObject(EntityUtils.toString(responseEntity, "utf-8"));
					if (responseJson.getIntValue("errcode") == 0) {
						JSONObject content = responseJson.getJSONObject("content");
						
						// Read once at the content level, so every row carries the same id.
						String appUserId =content.getString("appUserId");
						JSONArray jsonArray = content.getJSONArray("versionArray");
						// Keeps only the calendar day of the upload time; hours and minutes are
						// dropped.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						for (int i=0;i<jsonArray.size() ;i++) {
							JSONObject versionObject = jsonArray.getJSONObject(i);
							String version = versionObject.getString("version");
							Timestamp timestamp = versionObject.getTimestamp("uploadDate");
							Date uploadDate = new Date(timestamp.getTime());
							JSONArray jsonLines = versionObject.getJSONArray("lines"); 
							// Joins the description lines into one cell, e.g. ["fix A","add B"]
							// becomes "fix A\nadd B".
							String lines = String.join("\n", jsonLines.toJavaList(String.class));
							TableItem subItem = new TableItem(this.table,SWT.NONE);
							String status = "已上架";
							// A missing isTrial field reads as false, so such versions are shown
							// with the published status.
							if(versionObject.getBooleanValue("isTrial")){
								status="体验版";
							}
							subItem.setText(new String[] { version,status, sdf.format(uploadDate), lines });
							// Stored per row under the key that the double-click handler reads
							// back.
							subItem.setData("appUserId", appUserId);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
		// Registered after the rows are loaded, since the fetch above has already completed by
		// this point.
		this.table.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if (selection.length <= 0) {
					return;
				}
				TableItem tableItem = selection[0];
				solutionVersionEditor.setValue(tableItem.getText(0));
				// Copies the row's app-user id onto the editor under the same key, so the caller
				// receives it along with the version.
				solutionVersionEditor.setData("appUserId", tableItem.getData("appUserId"));
				shell.close();
			}
		});
	}
}
