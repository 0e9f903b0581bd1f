package dravedor.gdt.core;

import java.util.List;

/**
 * IDE中项目的管理接口 包括项目的创建、配置、部署和刷新
 */
public interface IDEProjectManager {
	
	/**
	 * 创建层
	 * 
	 * @param layerName 层名称
	 */
	public void createLayer(String layerName);
	
	/**
	 * 创建方案包
	 * 
	 * @param solutionName 方案包名称
	 */
	public void createSolution(String solutionName);
	
	/**
	 * 创建方案包下的插件
	 * 
	 * @param solutionName	方案包名称
	 * @param pluginName	插件名称
	 */
	public void createSolutionPlugin(String solutionName, String pluginName);
	
	
	/**
	 * 创建扩展
	 * 
	 * @param extensionName 扩展名称
	 */
	public void createExtension(String extensionName);

	/**
	 * 部署层
	 * 
	 * @param layerName
	 */
	public void deploymentLayer(String layerName);

	/**
	 * 部署方案包
	 * 
	 * @param solutionName
	 */
	public void deploymentSolution(String solutionName);
	
	/**
	 * Deploys plugin pluginName of solution solutionName. It is the deployment
	 * counterpart of createSolutionPlugin.
	 */
	public void deploymentSolutionPlugin(String solutionName, String pluginName);
	
	/**
	 * 配置用户库
	 * 
	 * @return
	 */
	public List<String> configureUserLibrary();

	/**
	 * 方案包和层 配置源文件夹
	 */
	public void configureSourceDir();
	
	/**
	 * 刷新项目
	 * @param projects
	 */
	public void refreshProject(String... projects);

	/**
	 * 设置项目的jdk版本
	 * 
	 * @param compliances
	 */
	public void setCompliance(String... compliances);
}
