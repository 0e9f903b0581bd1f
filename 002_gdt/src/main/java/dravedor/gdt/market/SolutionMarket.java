/*
 * Shows a modal dialog in which the user searches a remote app market and picks one app, whose id
 * is written into the StringEditor given to the constructor. The constructor stores that editor
 * and reads the label of the "obj" layer, which each query sends as the domains filter. open
 * builds and centres the window, calls createContent, then runs its own event loop until the
 * window is disposed. Pressing Enter in the search box or clicking the search button runs
 * queryApp, which replaces the table rows with the server's results. A double-click copies the
 * selected row's id into the editor and closes the dialog.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.net.URLEncoder;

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

/**
 * 应用列表
 * 
 */
public class SolutionMarket {
	/**
	 * Created anew on each open call; the double-click listener closes it to end the blocking loop
	 * in open.
	 */
	private Shell shell;
	private Text searchText;
	private Table table;
	private StringEditor solutionIdEditor;
	/**
	 * Sent unencoded as the domains parameter of every query; the no-argument constructor leaves
	 * it and the editor null.
	 */
	private String layerNamespace;

	public SolutionMarket() {
	}

	public SolutionMarket(StringEditor solutionIdEditor) {
		this.solutionIdEditor = solutionIdEditor;
		// Looked up from the shared ObjectContainer once, at construction, so a later change to
		// the layer label is not seen by this instance.
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getLayer("obj");
		this.layerNamespace = layer.getLayerLabel();
	}

	/**
	 * Blocks the caller until the dialog is closed, because it pumps the display's events itself;
	 * it must run on the SWT UI thread, as Display.getCurrent returns null elsewhere.
	 */
	public void open() {
		Display display = Display.getCurrent();
		this.shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		this.shell.setText("应用列表");
		this.shell.setLayout(new FormLayout());
		// 设置应用列表窗口的初始大小
		this.shell.setSize(SWTUtils.zoom(550), SWTUtils.zoom(425));

		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = this.shell.getBounds();
		// Centres on the primary monitor, not on the parent window: for a monitor at x=0 of width
		// 1920 and a shell 550 wide, x = (1920 - 550) / 2 = 685.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		// 将应用列表窗口显示在屏幕的中间位置上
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
		// 创建搜索框窗口
		this.searchText = new Text(this.shell, SWT.BORDER);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0,
				SWTUtils.zoom(5));
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		// Ends the box at 50% of the shell width minus 2, so the search box takes the left half
		// and the button sits just after it.
		formData.right = new FormAttachment(50, SWTUtils.zoom(-2));
		this.searchText.setLayoutData(formData);
		this.searchText.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Only the main Enter key triggers a search; the keypad Enter reports a different
				// key code.
				if (e.keyCode == SWT.CR) {
					queryApp();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {

			}
		});
		// 创建搜索按钮
		ImageButton queryButton = new ImageButton(shell, Images.loadImage("/search.png"),
				Images.loadImage("/search_hover.png"));
		queryButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		formData = new FormData(); // 此处需要新建立一个formData, 不能复用已存在的
		formData.left = new FormAttachment(this.searchText, SWTUtils.zoom(3), SWT.RIGHT);
		formData.top = new FormAttachment(this.searchText, 0, SWT.TOP);
		// Aligns the button's top with the box and extends its bottom 2 scaled pixels below the
		// box's bottom edge.
		formData.bottom = new FormAttachment(this.searchText, SWTUtils.zoom(2), SWT.BOTTOM);
		queryButton.setLayoutData(formData);
		queryButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				queryApp();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		// 创建表格并设置其对齐方式及大小，指定表格字体风格，创建应用编号、应用名称和简介这三个表格列头
		this.table = new Table(this.shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		this.table.setHeaderVisible(true);
		this.table.setLinesVisible(true);
		formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(this.searchText, SWTUtils.zoom(10), SWT.BOTTOM);
		// Left, right and bottom margins are raw pixels while the top offset is scaled through
		// SWTUtils.zoom.
		formData.bottom = new FormAttachment(99, -5);
		this.table.setLayoutData(formData);
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL); // 微软雅黑，大小10，normal普通字体
		this.table.setFont(font);
		// The font is an operating-system resource that SWT does not free on its own, so it is
		// disposed together with the table.
		this.table.addDisposeListener(e -> font.dispose());
		TableColumn idColumn = new TableColumn(this.table, SWT.NONE);
		idColumn.setText("应用编号");
		idColumn.setWidth(180);
		TableColumn nameColumn = new TableColumn(this.table, SWT.NONE);
		nameColumn.setText("应用名称");
		nameColumn.setWidth(150);
		TableColumn summaryColumn = new TableColumn(this.table, SWT.NONE);
		summaryColumn.setText("简介");
		summaryColumn.setWidth(320);

		this.table.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();

				// A double-click with no row selected, for example on empty space, leaves the
				// dialog open.
				if (selection.length <= 0) {
					return;
				}
				TableItem tableItem = selection[0];
				// Column 0 holds the app id, as set in queryApp.
				solutionIdEditor.setValue(tableItem.getText(0));

				shell.close();
			}
		});
		
	}


	/**
	 * 查询应用
	 */
	private void queryApp() {
		// Cleared before the request, so each search replaces the old rows and a failed search
		// leaves the table empty.
		this.table.removeAll();
		String baseUrl = MarketUtil.baseUrl;
		// 用try-with-resources语句来处理Closable接口的对象,简化资源释放问题,使用try结构语句时，放在()中的资源将会在try结构结束时自动关闭，不用在finally释放
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			// Encodes the typed text for a query string, e.g. "a b" becomes "a+b".
			String info = URLEncoder.encode(this.searchText.getText(), "utf-8");
			// 设置查询应用的请求方式
			HttpGet httpGet = new HttpGet(
					String.format("%s/appuser/listNew?isActive=true&aboutMe=false&info=%s&domains=%s", baseUrl, info,
							this.layerNamespace));
			httpGet.addHeader("Cookie", MarketUtil.getCookie());
			// 接收响应结果
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
				// 成功获得响应结果，http code=200，表示请求成功
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity responseEntity = httpResponse.getEntity();
					// 获得响应结果的正文
					JSONObject responseJson = JSONObject
							.parseObject(EntityUtils.toString(responseEntity, "utf-8"));
					// 返回查询结果，errcode=0，表示没有服务器错误
					if (responseJson.getIntValue("errcode") == 0) {
						JSONArray jsonArray = responseJson.getJSONArray("content");
						// 将应用列表进行显示
						for (int i = 0; i < jsonArray.size(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String appName = jsonObject.getString("AppName");
							String appId = jsonObject.getString("AppId");
							String briefIntroduction = jsonObject.getString("BriefIntroduction");
							TableItem item = new TableItem(this.table, SWT.NONE);
							// Values go in column order: id, name, then summary.
							item.setText(new String[] { appId, appName, briefIntroduction });

						}
					}
				} else {
					// The exception propagates out of the key or button listener that called
					// queryApp.
					throw new RuntimeException("应用市场网络请求错误, http code=" + httpResponse.getStatusLine().getStatusCode());
				}
			}
		} catch (IOException e) {
			// Connection, read and encoding failures are all wrapped into one unchecked exception.
			throw new RuntimeException("查询应用列表时发生错误", e);
		}
	}
}
