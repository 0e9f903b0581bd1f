/*
 * Uploads packaged apps and plugins to the app market. Each public method posts to its own
 * endpoint path through one upload routine. upload sends a multipart POST carrying the market
 * cookie and reads the JSON reply; a non-200 status or a non-zero errcode becomes a
 * RuntimeException.
 */
package dravedor.gdt.core;

import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.market.MarketUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 应用市场服务: 上传应用包(.gpk)及插件包(.plugin)
 */
public class AppMarketServiceImpl {

	public void uploadSolution(File file, String description, boolean flag, Boolean trial) throws IOException {
		upload("/developer/upload/app", file, description, flag, trial);
	}

	public void uploadSolutionPlugin(File file, String description, boolean flag, Boolean trial) throws IOException {
		upload("/developer/upload/plugin", file, description, flag, trial);
	}

	/**
	 * 上传被拒绝时抛出异常, 异常信息为应用市场返回的errmsg
	 */
	private void upload(String path, File file, String description, boolean flag, Boolean trial) throws IOException {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(MarketUtil.baseUrl + path);
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			// The description is sent as UTF-8 text; flag and trial are sent as strings, so a null
			// trial goes out as the text null.
			ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
			httpPost.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file)
					.addTextBody("description", description, text).addTextBody("flag", String.valueOf(flag))
					.addTextBody("trial", String.valueOf(trial)).build());
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
				// For example, a 500 reply throws with "http code=500" before the body is read.
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("应用市场网络请求错误, http code=" + httpResponse.getStatusLine().getStatusCode());
				}
				JSONObject responseJson = JSONObject.parseObject(EntityUtils.toString(httpResponse.getEntity(), "utf-8"));
				// getIntValue gives 0 when errcode is absent, so a reply without errcode counts as
				// success.
				if (responseJson.getIntValue("errcode") != 0) {
					throw new RuntimeException(responseJson.getString("errmsg"));
				}
			}
		}
	}
}
