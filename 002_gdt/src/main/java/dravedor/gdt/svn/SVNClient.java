/*
 * Wraps SVNKit for two jobs: finding a working copy's repository root, and tagging working-copy
 * paths in one commit. One shared instance is exposed through get. Each call creates its own
 * client manager and disposes of it in finally.
 */
package dravedor.gdt.svn;

import java.io.File;
import java.util.Arrays;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * SVN客户端（SVNKit，默认配置与认证）
 * 
 */
public class SVNClient {
	private static final SVNClient INSTANCE = new SVNClient();

	public static SVNClient get() {
		return INSTANCE;
	}

	/**
	 * 工作副本所在仓库的根地址；不是工作副本时抛出SVNKit的异常
	 */
	public SVNURL getRepositoryRootURL(File path) throws SVNException {
		SVNClientManager clientManager = SVNClientManager.newInstance();
		try {
			return clientManager.getWCClient().doInfo(path, SVNRevision.UNDEFINED).getRepositoryRootURL();
		} finally {
			clientManager.dispose();
		}
	}

	/**
	 * 把工作副本中的路径一次提交复制到 仓库根/tags+tagPath 下（如 /tags/app/crm/1.2.0），不存在的路径跳过
	 */
	public void markTagByWC(File[] paths, String tagPath, String message) throws SVNException {
		SVNCopySource[] sources = Arrays.stream(paths).filter(File::exists)
				.map(path -> new SVNCopySource(SVNRevision.UNDEFINED, SVNRevision.WORKING, path))
				.toArray(SVNCopySource[]::new);
		// At least one path must exist, because the repository root is taken from the first
		// existing source.
		SVNURL tagURL = getRepositoryRootURL(sources[0].getFile()).appendPath("tags" + tagPath, false);
		SVNClientManager clientManager = SVNClientManager.newInstance();
		try {
			// Copies rather than moves, creates any missing parents under tags, and fails the
			// commit if the destination already exists.
			clientManager.getCopyClient().doCopy(sources, tagURL, false, true, true, message, null);
		} finally {
			clientManager.dispose();
		}
	}
}
