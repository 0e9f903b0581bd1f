/*
 * Keeps, for each Java file, a CodeHQLReference that records which tables the file's HQL
 * statements use, and keeps that record current as workspace resources change. The constructor
 * schedules a background job that scans the source packages of the LayerProject project and builds
 * a reference for each .java unit. resourceChanged does nothing until that scan has ended. After
 * that, an added Java file gets a new reference at once and a removed one is dropped at once.
 * Changed Java files, and XML files in a folder named tables, go to a second job. That job
 * rebuilds the references of the changed Java files, then rechecks every reference against the
 * table each XML file names. The map is shared by the listener thread and both jobs.
 */
package dravedor.gdt.code;

import dravedor.gdt.util.EclipsePluginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

@SuppressWarnings({ "deprecation" })
public class CodeCompletetionManager implements IResourceChangeListener{

	private static Logger log = Logger.getLogger(CodeCompletetionManager.class);

	// Keyed by full workspace path, such as "/LayerProject/src/a/B.java"; the visitor and
	// updateTableRelation both build keys with getFullPath().toString(), so their lookups match.
	private Map<String, CodeHQLReference> hqlReferences = new ConcurrentHashMap<String, CodeHQLReference>();
	
	// Written only in the scan job's finally block, so it turns true even when the scan throws; if
	// the constructor returns early, no job sets it.
	private boolean initFinish = false;
	 
	public CodeCompletetionManager() {
	        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	        
	        IProject layerProject = workspaceRoot.getProject("LayerProject");
	        if (layerProject == null) {
	            return;
	        }
	        
	        // The scan runs off the constructing thread, and each package fragment is one unit of
	        // progress.
	        Job job = new Job("初始化CodeCompletetionManager") {
	            protected IStatus run(IProgressMonitor monitor) {
	            	try {
	            		IJavaProject javaProject = JavaCore.create(layerProject);
	    	            IPackageFragment[] packages = javaProject.getPackageFragments();
	    	            
	    	            monitor.beginTask("初始化CodeCompletetionManager", packages.length);
	    	            
	    	            for (IPackageFragment packageFragment : packages) {
	    	            	monitor.subTask("正在初始化" + packageFragment.getElementName());
	    	                // Only source fragments are read; fragments of any other kind add only
	    	                // their progress unit.
	    	                if (packageFragment.getKind() == IPackageFragmentRoot.K_SOURCE) {
	    	                    for (ICompilationUnit unit : packageFragment.getCompilationUnits()) {
	    	                        IFile file = (IFile) unit.getResource();
	    	                        
	    	                        if(!file.getName().endsWith(".java")){
	    	                        	 continue;
										}

										// Creates a reference, or rebuilds one that already exists
										// for the path.
										updateTableRelation(file);
	    	                    }
	    	                    
	    	                }
	    	                
	    	                monitor.worked(1);
	                	}

					} catch (Exception e) {
						log.error("初始化Code和HQL关联关系异常", e);
	                } finally {
	                	initFinish = true;
	                }
	                
	                return Status.OK_STATUS;
	            }
	        };
	        
	        job.schedule();
	    }

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Until the startup scan has ended and set initFinish, every change is ignored.
		if(!initFinish){
			return;
		}
		Job currentJob = Job.getJobManager().currentJob();

		// "HQL关联校验" is the name of the job scheduled at the end of this method, so events raised
		// while that job runs do not schedule another one.
		if(currentJob == null || 
				"Implicit Job".equals(currentJob.getName()) || 
				"构建工作空间".equals(currentJob.getName()) || 
				"HQL关联校验".equals(currentJob.getName())
				){
			//没有当前任务或处于上述任务中时不处理
			return;
		}
		
		boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();

		// With automatic building off, changes are not tracked.
		if(!automaticallyBuild){
			return;
		}
		
		IResourceDelta delta = null;
		if(null == (delta = event.getDelta())){
			return;
		}

		// Filled by the visitor, then read by the job; both lists are final so the anonymous
		// classes can capture them.
		final List<IFile> xmlFiles = new ArrayList<IFile>();

		final List<IFile> javaFiles = new ArrayList<IFile>();
		
		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta delta) throws CoreException {
					IResource resource = delta.getResource();
					
					// The leading slash makes split yield an empty first element: "/LayerProject"
					// gives length 2 and "/DravedorERP/WEB-INF" gives length 3. Only those two
					// levels are filtered, and deeper paths pass.
					String path = resource.getFullPath().toString();
					
					/** 只在 DravedorERP/WEB-INF 和 LayerProject 下检查 */
					if(
						(path.split("/").length == 2 && !path.startsWith("/DravedorERP") && !path.startsWith("/LayerProject")) 
						||
						(path.split("/").length == 3 && !path.startsWith("/DravedorERP/WEB-INF") && !path.startsWith("/LayerProject")) 
					){
						// Returning false skips the whole subtree below this resource.
						return false;
					}
				
					/** 不是文件时继续访问子节点 */
					if (resource.getType() != IResource.FILE) {
						// Projects and folders return true so their children are visited.
						return true;
					}
					
					IFile file = (IFile) resource;
					
					/** 不是xml或java文件:返回false */
					if(!file.getName().endsWith(".xml") 
							&& !file.getName().endsWith(".java")
							){
						return false;
					}
					
					/** 如果是以下三种任务:返回false */
					switch (delta.getKind()) {
					// An added Java file is parsed right here on the listener thread, while an
					// added XML file is queued only when its parent folder is named "tables".
					case IResourceDelta.ADDED:
						if(file.getName().endsWith(".xml")){
							String parent = file.getParent().getName();
							if(parent.equals("tables")){
								xmlFiles.add(file);
							}
							break;
						}
						
						if(file.getName().endsWith(".java")){
							if(hqlReferences.containsKey(path))
								hqlReferences.remove(path);
							hqlReferences.put(path, new CodeHQLReference(file));
						}
						
						break;
					// A removed Java file loses its reference, but no markers are rechecked.
					case IResourceDelta.REMOVED:
						if(file.getName().endsWith(".xml")){
							String parent = file.getParent().getName();
							if(parent.equals("tables")){
								xmlFiles.add(file);
							}
							break;
						}
						
						if(file.getName().endsWith(".java")){
							if(hqlReferences.containsKey(path))
								hqlReferences.remove(path);
						}
						break;
					// Changed Java files are not parsed here; the job rebuilds them later through
					// updateTableRelation.
					case IResourceDelta.CHANGED:
						if(file.getName().endsWith(".xml")){
							String parent = file.getParent().getName();
							if(parent.equals("tables")){
								xmlFiles.add(file);
							}
							break;
						}
						if(file.getName().endsWith(".java")){
							javaFiles.add(file);
						}
					break;
					default:
						break;
					}

					// Files have no children, so false ends the descent.
					return false;
				}
			});
		} catch (CoreException e) {
			log.error("监听项目空间变化时出现异常", e);
		}
		
		// No job is scheduled when nothing relevant changed.
		if(javaFiles.isEmpty() && xmlFiles.isEmpty()){
			return;
		}
		Job job = new Job("HQL关联校验") {
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("监听到文件变化, 正在校验关联HQL",
						javaFiles.size() + xmlFiles.size());
				for (IFile file : javaFiles) {
					monitor.setTaskName("正在解析" + file.getName());

					updateTableRelation(file);
					
					monitor.worked(1);
				}
				
				// XML files come after Java files, so references of changed Java files are rebuilt
				// before tables are checked against them.
				for (IFile file : xmlFiles) {
					monitor.setTaskName("正在解析" + file.getName());

					distributionXmlChange(file);
					
					monitor.worked(1);
				}
				
				monitor.done();

				return Status.OK_STATUS;
			}
		};

		job.schedule();
	}
	
	/**
	 * 更新Table和java关联信息
	 * 
	 * @param file
	 */
	public void updateTableRelation(IFile file){
			// An existing reference is reparsed in place; otherwise a new one is built and stored
			// under the file's full path.
			String path = file.getFullPath().toString();

			if(hqlReferences.containsKey(path)){
				CodeHQLReference hqlReference = hqlReferences.get(path);
				hqlReference.updateTableRelation(file);
			}else{
				CodeHQLReference hqlReference = new CodeHQLReference(file);
				hqlReferences.put(path, hqlReference);
			}
	}
	
	/**
	 * 对xml内容更改之后后, 检查关联Java与HQL是否有误
	 * @param xmlFile
	 */
	private void distributionXmlChange(IFile xmlFile) {
		
		String fileName = xmlFile.getName();
		
		if(!fileName.endsWith(".xml")){
			return;
		}
		
		// The table name is the file name without ".xml", with dots turned into underscores:
		// "sys.user.xml" becomes "sys.user", then "sys_user".
		String table = fileName.substring(0, fileName.length() - 4).replace(".", "_");
		
		// Every stored Java file is offered the table, and each one decides for itself whether it
		// uses it.
		for (CodeHQLReference hqlReference : hqlReferences.values()) {
			hqlReference.checkTableReference(table);
		}
	}

}
