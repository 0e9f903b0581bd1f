/*
 * Caches plugin images by path, so each icon is created once and then shared.
 */
package dravedor.gdt.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * 插件icons目录下的图片, 加载一次后缓存
 */
public class Images {

	private static Map<String, Image> images = new HashMap<String, Image>();

	/**
	 * @param path icons目录下的路径, 例如 "/search.png"
	 */
	public static Image loadImage(String path) {
		// The path is appended to /icons exactly as given, so it must start with '/'.
		return images.computeIfAbsent(path,
				p -> ImageDescriptor.createFromURL(Images.class.getResource("/icons" + p)).createImage());
	}
}
