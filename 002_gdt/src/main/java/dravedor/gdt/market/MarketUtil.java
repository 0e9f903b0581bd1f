/*
 * Reads the market address and account from system properties and logs in over HTTP to get a
 * session cookie. Every failure, from missing settings to I/O errors, yields an empty string
 * instead of an exception, and isAvailable relies on that.
 */
package dravedor.gdt.market;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * 应用市场地址及账号
 */
public class MarketUtil {
	/**
	 * 应用市场地址, 取自设置dravedor.market.url
	 */
	public static String baseUrl = System.getProperty("dravedor.market.url");

	/**
	 * 用设置中的应用市场账号登录, 返回会话Cookie; 登录被拒绝时返回空串, 由应用市场拒绝后续请求
	 */
	public static String getCookie() {
		String user = System.getProperty("dravedor.market.user");
		String password = System.getProperty("dravedor.market.password");
		// Unless both settings are present, no request is sent.
		if (StringUtils.isBlank(user) || StringUtils.isBlank(password)) {
			return "";
		}
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(baseUrl + "/login");
			httpPost.setEntity(new UrlEncodedFormEntity(
					Arrays.asList(new BasicNameValuePair("user", user), new BasicNameValuePair("password", password)), "utf-8"));
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
				Header header = httpResponse.getFirstHeader("Set-Cookie");
				if (httpResponse.getStatusLine().getStatusCode() != 200 || header == null) {
					return "";
				}
				// Keeps only the name=value pair before the first ';', so "SID=x; Path=/" gives
				// "SID=x".
				return header.getValue().split(";")[0];
			}
		} catch (IOException | IllegalArgumentException e) {
			// A malformed market address surfaces as IllegalArgumentException when HttpPost is
			// created.
			return "";
		}
	}

	/**
	 * 应用市场账号已设置且能登录
	 */
	public static boolean isAvailable() {
		// Performs a full login on each call.
		return StringUtils.isNotEmpty(getCookie());
	}
}
