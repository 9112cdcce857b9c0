/*
 * Downloads a theme file on the AsyncTask background thread and saves it as customtheme.co under a
 * "layout/<package>/" directory, but only if its MD5 matches the expected value. doInBackground
 * expects params[0] as the URL and params[1] as the expected MD5. It needs an IAppInfo, either
 * from setAppInfo or fetched from the PayInterface, and does nothing without one. The body is
 * streamed to a temp file, hashed, then copied to the output. On success the encrypted MD5 is
 * recorded through ThemeXmlParser and the listener is called, still on the background thread.
 */
package com.app.pay.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.app.pay.IAppInfo;
import com.app.pay.LogTag;
import com.app.pay.ThemeXmlParser;
import com.app.pay.framework.PayInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 主题下载
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
	/**
	 * Size in bytes (8192) of the buffer both copies in download use, one read at a time.
	 */
	private static final int BUFFER_SIZE = 1024 * 8;// 8Kb
	private Context mContext;
	private FileUtil mFileUtil;
	private IAppInfo appInfo;
	private DownloadListener mDownloadListener;
	private PayInterface ccInc;

	public DownloadTask(PayInterface ccInc) {
		// Delegates so the activity becomes the context used for file paths and the theme parser.
		this(ccInc.getActivity());
		this.ccInc = ccInc;
	}

	public DownloadTask(Context context) {
		mContext = context;
	}

	public void setAppInfo(IAppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setDownloadListener(DownloadListener l) {
		mDownloadListener = l;
	}

	@Override
	protected String doInBackground(String... params) {
		// An IAppInfo passed to setAppInfo takes precedence; the PayInterface is asked only when
		// none was set.
		if (ccInc != null && appInfo == null)
			appInfo = ccInc.getAppInfo();

		if (appInfo != null) {
			mFileUtil = new FileUtil(mContext,
					"layout/" + appInfo.getPackage() + File.separator);
			File f = mFileUtil.getFile("customtheme.co", true);
			// The caller must pass at least two params: the URL first, then the expected MD5.
			download(mContext, params[0], params[1], f);
		}

		return null;
	}

	/**
	 * 下载文件，校验 md5 后保存。url 下载地址 md5 校验用 output 保存文件路径
	 */
	private void download(final Context context, String url, String md5,
			File output) {
		LogTag.debug("download(): url=%s, md5=%s, output=%s", url, md5, output);

		boolean ok = false;
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			URL myURL = new URL(url.trim());
			conn = (HttpURLConnection) myURL.openConnection();
			conn.connect();
			// A non-200 response returns before any file is created; the finally block still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream is = new BufferedInputStream(conn.getInputStream());
			// The temp file is created in the same directory as the output, so a bad download
			// never touches the output file.
			tmp = File.createTempFile("download", ".tmp", mFileUtil.getFilePath());
			OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));

			copyStream(is, os);

			LogTag.debug("temp file " + tmp + " md5: " + MD5.getFileMD5(tmp));
			// On a hash mismatch, ok stays false: the output is left unchanged, nothing is
			// recorded and the listener is not called.
			if (md5.equals(MD5.getFileMD5(tmp))) {
				InputStream nis = new BufferedInputStream(new FileInputStream(tmp));
				OutputStream nos = new BufferedOutputStream(new FileOutputStream(output));
				copyStream(nis, nos);

				if (output.exists()) {
					LogTag.info("Custom theme download success.");
					ok = true;
				} else {
					LogTag.info("Custom theme download fail."
									+ " output exists: %b, canwrite: %b",
							output.exists(), output.canWrite());
					ok = false;
				}
			}

			// If the parser reports no stored MD5, a new XML is created with a theme_md5 entry;
			// otherwise the existing value is replaced. Either way the value is encrypted first.
			if (ok) {
				ThemeXmlParser parser = new ThemeXmlParser(context);
				String md5i = parser.getMd5();
				if (TextUtils.isEmpty(md5i)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("theme_md5", PBAESUtils.encrypt("PLACEHOLDER_AES_KEY", md5));
					parser.createXml(map);
				} else {
					parser.setMd5(PBAESUtils.encrypt("PLACEHOLDER_AES_KEY", md5));
				}

				if (mDownloadListener != null) {
					mDownloadListener.onDownloadComplete();
				}
			}
		} catch (Exception e) {
			// Any failure is only logged and swallowed, so the listener is simply never called.
			LogTag.verbose("create file error: " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
			// The temp file is deleted on every path, so only the verified output remains.
			if (tmp != null && tmp.exists())
				tmp.delete();
		}
	}

	/**
	 * 拷贝流中的数据
	 * 
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 */
	private void copyStream(InputStream in, OutputStream out) throws Exception {
		// Allocates a fresh 8 KB buffer for each copy and delegates to the four-argument overload.
		byte[] b = new byte[BUFFER_SIZE];
		copyStream(in, out, b, BUFFER_SIZE);
	}

	/**
	 * 使用给定缓冲区拷贝流中的数据，任务取消时中止，结束后关闭两个流
	 */
	private void copyStream(InputStream in, OutputStream out, byte[] b,
			int buffer) throws Exception {
		try {
			int read;
			while (true) {
				read = in.read(b, 0, buffer);
				// Cancellation is checked after each read, before writing. The method then returns
				// normally, so the caller goes on to hash whatever was already written.
				if (isCancelled()) {
					in.close();
					return;
				}
				if (read == -1) {
					break;
				}
				out.write(b, 0, read);
			}
			out.flush();
		} catch (Exception e) {
			// Rethrows so the caller's catch sees the error; the finally block below still closes
			// both streams.
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 皮肤下载监听
	 */
	public interface DownloadListener {
		public void onDownloadComplete();
	}
}
