/*
 * Lists the folders and files under the Download/Open University folder of external storage and
 * lets the user walk through them. show() is the one place that changes the current folder: it
 * replaces the folder and files fields and rebuilds the rows, so a clicked position indexes the
 * same sorted array the rows were built from. A folder click descends, a file click hands the file
 * to a viewer found by its MIME type, and Back climbs one level until it reaches the root, where
 * it leaves the activity.
 */
package com.mb.unofficialopenuniversity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

/**
 * The downloads browser: the folders and files under Download/Open University.
 */
public class FileBrowser extends ListActivity {

	private File root;
	private File folder;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new File(Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DOWNLOADS, "Open University");
		show(root);
	}

	private void show(File newFolder) {
		folder = newFolder;
		setTitle(folder.getName());
		File[] listed = folder.listFiles();
		// listFiles() gives null when the folder is missing or unreadable, as before any download;
		// the empty array keeps the sort, the list and the click index working.
		files = listed != null ? listed : new File[0];
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// The trailing slash marks a folder row, e.g. "M250 - Object-oriented Java/".
			names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File file = files[position];
		if (file.isDirectory()) {
			show(file);
			return;
		}
		Uri uri = Uri.fromFile(file);
		String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// The epub type is set by hand, whatever the extension table returned.
		if (ext.contains("epub"))
			mimeType = "application/epub+zip";
		Intent viewers = new Intent(Intent.ACTION_VIEW).setType(mimeType);
		// A viewer is looked up first because starting ACTION_VIEW with no match would throw
		// ActivityNotFoundException; with none, a toast names the extension instead.
		if (getPackageManager().queryIntentActivities(viewers,
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
					mimeType));
		} else {
			Toast.makeText(getApplicationContext(),
					"No application available to handle '" + ext
							+ "' file type.\nA suitable application may be available from Google Play.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Compared with root, not by name, so a subfolder also called "Open University" still goes
		// up.
		if (folder.equals(root)) {
			super.onBackPressed();
		} else {
			show(folder.getParentFile());
		}
	}
}
