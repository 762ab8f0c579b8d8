package ru.solranor.apktoom.service;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The "<package>.fileprovider" provider that FileUtils.installApk hands to the package installer.
 * Its URIs carry the APK's absolute path in Base64 as the whole path; each one is turned back into
 * the file and served as androidx.core's FileProvider serves it (name, size, type, read access).
 */
public class ApkFileProvider extends FileProvider {

	private Uri toFileUri(Uri uri) {
		String path = uri.getPath();
		if (path.startsWith("/")) path = path.substring(1);
		File file = new File(new String(Base64.decode(path, Base64.NO_WRAP)));
		return getUriForFile(getContext(), uri.getAuthority(), file);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return super.query(toFileUri(uri), projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return super.getType(toFileUri(uri));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return super.openFile(toFileUri(uri), mode);
	}
}
