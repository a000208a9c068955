package com.velbevex.stickman.gun.shooter.h3.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.prime31.UnityPlayerNativeActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StartActivity extends Activity {
	private String fileName = "ccdata";
	private String key = "state";
	private String noticeTitle = "\u6e38\u620f\u63d0\u793a";
	private String noticeMsg = "\u7b2c\u4e00\u6b21\u8fdb\u5165\u9700\u8981\u89e3\u538b\u6570\u636e\uff0c\u8bf7\u7a0d\u540e...";
	private boolean once = false;
	private String da = "$$Da";
	private String sd = "$$Sd";
	private String pack = "$$pack";

	private String assetsData = "data.cfbe";
	private String assetsObb = "obb.cfbe";
	private ProgressDialog progressDialog;
	private boolean failed = false;

	/**
	 * This Handler is built on the UI thread, so the flag write and startWelcome run there after
	 * the worker thread's message. The flag is set only after ccplaydata returns without an
	 * error, so a failed or interrupted first run extracts again next launch.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SharedPreferences data = getSharedPreferences(fileName, MODE_PRIVATE);
			Editor editor = data.edit();
			editor.putBoolean(key, !failed);
			editor.commit();
			startWelcome();
		}
	};

	private void startWelcome() {
		Intent intent = new Intent(this, UnityPlayerNativeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String[] assetNames = getAssets().list("");
			List<String> assetsList = Arrays.asList(assetNames);
			// Extraction is skipped only when both archives are absent. If either one is bundled,
			// the first-run path below still runs.
			if (!assetsList.contains(assetsData) && !assetsList.contains(assetsObb)) {
				startWelcome();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		SharedPreferences data = getSharedPreferences(fileName, MODE_PRIVATE);
		once = data.getBoolean(key, false);
		if (once) {
			startWelcome();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgress(0);
			progressDialog.setProgress(1);
			progressDialog.setTitle(noticeTitle);
			progressDialog.setMessage(noticeMsg);
			// The dialog cannot be cancelled, which keeps the user here until extraction finishes
			// and the handler fires.
			progressDialog.setCancelable(false);
			progressDialog.show();
			new Thread() {
				public void run() {
					super.run();
					ccplaydata();
					Message msg = new Message();
					mHandler.sendMessage(msg);
				}

			}.start();
		}
	}

	/**
	 * @param path
	 *            the path that should be converted
	 * @return converted path
	 */
	public String getPath(String path) {
		// Each token is replaced wherever it occurs, not just as a prefix. Only the three tokens
		// in the fields are recognised.
		String converted = path.replace(da, "/data/data");
		converted = converted.replace(sd, Environment.getExternalStorageDirectory().toString());
		converted = converted.replace(pack, getPackageName());
		return converted;
	}

	/**
	 * Copy the zipped data to the output directory
	 */
	private void ccplaydata() {
		// For example, "$$Da/$$pack/" becomes "/data/data/<package name>/" after getPath. The
		// trailing slash matters because entry names are appended directly.
		copyfile(da + "/" + pack + "/", this.assetsData);
		copyfile(sd + "/", this.assetsObb);
	}

	/**
	 * Copy and extract the zipped files
	 * 
	 * @param filePath
	 *            the path where files should be copied
	 * @param assetsPath
	 *            the path to read the zip files
	 */
	private void copyfile(String filePath, String assetsPath) {
		AssetManager assetManager = this.getAssets();

		String convertedPath = this.getPath(filePath);
		BufferedOutputStream bos = null;
		File customPath = new File(convertedPath);

		if (!customPath.exists()) {
			customPath.mkdirs();
		}

		int BUFFER_SIZE = 2048;
		try {
			InputStream resourceIs = assetManager.open(assetsPath);
			ZipEntry zipEntry = null;
			ZipInputStream zipInputStream = new ZipInputStream(resourceIs);
			try {
				while (null != (zipEntry = zipInputStream.getNextEntry())) {
					String zipEntryName = zipEntry.getName();
					// convertedPath must end with a separator, or the entry name fuses with the last
					// directory name.
					File zipFile = new File(convertedPath + zipEntryName);
					// existing files are left untouched
					if (!zipFile.exists()) {
						if (zipEntry.isDirectory()) {
							// make dir
							zipFile.mkdirs();
						} else {
							// extract files to the custom path
							byte buffer[] = new byte[BUFFER_SIZE];
							File parentDir = new File(zipFile.getParent());
							if (!parentDir.exists()) {
								parentDir.mkdirs();
							}
							// written under another name first, so a cut-off file is not taken as extracted
							File part = new File(zipFile.getPath() + ".part");
							bos = new BufferedOutputStream(new FileOutputStream(part), BUFFER_SIZE);
							int cnt = 0;
							// read returns -1 at the end of the current entry, not the whole
							// archive. getNextEntry then moves on.
							while ((cnt = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
								bos.write(buffer, 0, cnt);
							}
							bos.flush();
							bos.close();
							if (!part.renameTo(zipFile)) {
								throw new IOException("cannot rename " + part);
							}
						}
					}
				}
			} catch (Exception ex) {
				failed = true;
				ex.printStackTrace();
			} finally {
				zipInputStream.close();
				if (bos != null) {
					bos.close();
				}
			}
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed here so it does not outlive the finished activity's window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
