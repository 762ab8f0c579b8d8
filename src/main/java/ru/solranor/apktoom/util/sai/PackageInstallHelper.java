/*
 * Installs one or more APK files through a single PackageInstaller session. installFiles gathers
 * each file's name, length and path, then creates a full-install session sized to their total. It
 * streams every file into that session and commits it with a PendingIntent aimed at
 * InstallService. The package name found while gathering is kept in a field and passed as an extra
 * on that intent, so InstallService can report it with the result. A failed write abandons the
 * session.
 */
package ru.solranor.apktoom.util.sai;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktoom.util.Constants;

public class PackageInstallHelper {
    
	private Context context;
	private PackageInstaller installer;
	/**
	 * Taken from the first file whose archive info yields a name. It is found again for each
	 * install and sent along with the status.
	 */
	private String packageName;
	
    public PackageInstallHelper(Context context){
        this.context = context.getApplicationContext();
        this.installer = this.context.getPackageManager().getPackageInstaller();
        packageName = null;
    }
	
	private int writeSessionFile(int sessionId, String filePath, long fileSize, String fileName, boolean progressCallback) {
		// A path of "-" means no source file. For an existing regular file, its actual length
		// overrides the fileSize argument.
		if("-".equals(filePath)) filePath = null;
		else if(filePath != null) {
			File file = new File(filePath);
			if(file.isFile()) {
				fileSize = file.length();
			}
		}
		int ret = 0, read;
		long written = 0;
		PackageInstaller.Session session = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			session = installer.openSession(sessionId);
			if (filePath != null) {
				in = new FileInputStream(filePath);
			}
            // Each file becomes an entry in the session named by fileName, starting at offset 0
            // with the declared length.
            out = session.openWrite(fileName, 0, fileSize);
            byte[] buffer = new byte[Constants.bufferSize()];
            while ((read = in.read(buffer)) != -1) {
                written += read;
                out.write(buffer, 0, read);
            }
			// fsync flushes the written bytes to the session before the stream is closed in the
			// finally block.
			session.fsync(out);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception becomes 1, and installFiles treats any non-zero result as a failed
			// write.
			ret = 1;
		}
		finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (session != null) session.close();
		}
		return ret;
	}
	private int commitSession(int sessionId, boolean progressCallback) {

		PackageInstaller.Session session = null;

		try {
			session = installer.openSession(sessionId);
		} catch (Exception e) {
			e.printStackTrace();
			// A session that cannot be opened yields 0, which installFiles reads as a failed
			// commit.
			return 0;
		}
		try {
			// The install result is delivered to InstallService
			Intent inStatusReceiver = new Intent(context, InstallService.class);
			inStatusReceiver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			inStatusReceiver.putExtra("packageName", packageName);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
			// extras with the latest package name. From API 31 the mutability must be stated, and
			// FLAG_MUTABLE lets the installer add its status extras.
			PendingIntent statusReceiver = PendingIntent.getService(context,0,
																	inStatusReceiver,
																	PendingIntent.FLAG_UPDATE_CURRENT
																	| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
			// The result arrives later in InstallService, so returning 1 only means the commit was
			// submitted.
			session.commit(statusReceiver.getIntentSender());
			session.close();
			return 1;
		}
		finally {
			session.close();
		}
	}
	private int writeFile(long binaryLen, int sessionId, String name, String path) {
		return writeSessionFile(sessionId, path, binaryLen, name, true);
	}
	private int createSession(PackageInstaller.SessionParams sp) {
		int sessionId = 0;
		try {
			sessionId = installer.createSession(sp);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return sessionId;
	}

	private int createSessionFor(SessionHolder holder) {
		return createSession(holder.params);
	}
	
	private static class SessionHolder {
		PackageInstaller.SessionParams params;
	}
	private SessionHolder newSessionHolder(long fileSize) {
		PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		SessionHolder holder = new SessionHolder();
		holder.params = sp;
		// The session is told the combined size of all files up front; for example, files of 10
		// and 5 bytes give 15.
		sp.setSize(fileSize);
		return holder;
	}

	public int installFile(File f) {
		return installFiles(new File[] {f});
	}

	/**
	 * Returns the session id, or -1 if reading the file info, writing a file or opening the session
	 * for commit fails. Files are keyed by name, so of
	 * two files with the same name only the last is written.
	 */
	public int installFiles(File[] files) {
		int sessionId = 0;

		HashMap<String, Long> name2len = new HashMap<String, Long>();
		HashMap<String, String> name2path = new HashMap<String, String>();

		long totalLen = 0;
		// Reset so that a name from an earlier install is not sent with this one.
		packageName = null;

		try {
			for(int i = 0; i < files.length; ++i) {
				File f = files[i];
				name2len.put(f.getName(), f.length());
				name2path.put(f.getName(), f.getAbsolutePath());
				totalLen += f.length();
				if(packageName == null) {
					try {
						// getPackageArchiveInfo returns null for a file it cannot parse. The
						// resulting exception is caught here, and the loop tries the next file.
						String pName = context.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0).packageName;
						if(pName != null) packageName = pName;
					} catch(Exception e) { e.printStackTrace(); }
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}

		SessionHolder holder = newSessionHolder(totalLen);
		try {
			sessionId = createSessionFor(holder);
			// HashMap iteration order is unspecified, so the files are written in no fixed order.
			for(Map.Entry<String, Long> x : name2len.entrySet()) {
				if(writeFile(x.getValue(), sessionId, x.getKey(), name2path.get(x.getKey())) != 0) {
					// The partly written session is abandoned before failing, so it is not left
					// open.
					try { installer.abandonSession(sessionId); } catch(Exception e) { e.printStackTrace(); }
					return -1;
				}
			}
			if(commitSession(sessionId, false) != 1) return -1;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sessionId;
	}
}
