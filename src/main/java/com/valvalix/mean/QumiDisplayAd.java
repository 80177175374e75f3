/*
 * Fetches a banner ad description from the ad server on a background thread and parses its JSON.
 * It loads the ad picture, caching it under /qumi on external storage, and hands a View showing
 * that picture to the TapjoyDisplayAdNotifier, or calls its failure method instead. A click on the
 * view reports a click stat and then either opens the target URL in QuMiActivity or, after a
 * confirm dialog, downloads an APK into /qumi and starts the package installer. getDisplayAd must
 * run first, because it sets displayAdNotifier and displayAdURLParams, which the parsing, stat and
 * refresh code all read. The timer field holds at most one pending auto-refresh.
 */
package com.valvalix.mean;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class QumiDisplayAd {
	private Context ctx;
	private QuMiURLConnection qumiURLConnection = null;
	/**
	 * Log tag used by most of this class's QuMiLog calls.
	 */
	private String qumidisplayad = "qumidisplayad";
	private TapjoyDisplayAdNotifier displayAdNotifier;
	/**
	 * Query string captured by each getDisplayAd call; every stat request appends its own ad_id
	 * and track_id to it.
	 */
	private String displayAdURLParams;
	/**
	 * Replaced by each successful parse; the display-stat thread reads this field at the moment it
	 * runs.
	 */
	View adView;
	/**
	 * Install-check timer created by installApk; it is handed to BInstallApkCheck together with
	 * the ad ids.
	 */
	Timer timer1;
	/**
	 * Pending one-shot refresh task, or null when none is scheduled.
	 */
	Timer timer;
	/**
	 * Relative cache path such as "/qumi/name.png", set by getHttpBitmap for each picture URL.
	 */
	private String TEMP_STORGE_PATH_FILE = null;
	/**
	 * Static, so it affects every instance; when false, buildResponse schedules no further
	 * refresh.
	 */
	public static boolean autoRefresh = true;
	private static String TEMP_STORGE_PATH_DIR = "/qumi/";
	private PackageReceiverTest packageReceiver;

	/**
	 * The "package" data scheme is needed because PACKAGE_ADDED broadcasts carry a package: URI,
	 * and a filter without a matching scheme would not receive them.
	 */
	public QumiDisplayAd(Context context) {
		ctx = context;
		qumiURLConnection = new QuMiURLConnection();
		packageReceiver = new PackageReceiverTest(ctx);
		IntentFilter mFilter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		mFilter.addDataScheme("package");
		ctx.registerReceiver(packageReceiver, mFilter);
	}

	/**
	 * Returns at once; the result reaches the notifier later, on the worker thread started here
	 * rather than on the caller's thread.
	 */
	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
		displayAdNotifier = notifier;
		displayAdURLParams = QuMiConnectCore.getURLParams();
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean returnValue = false;
				String response = null;
				// The same endpoint is used in both cases; only the appended mode=test or
				// mode=deploy parameter differs.
				if (QuMiConnectCore.tMode == true) {
					response = QuMiURLConnection.connectToURL(
							"http://ads.example/api/sdk/ad/get?", displayAdURLParams
									+ "&mode=test");
				} else {
					response = QuMiURLConnection.connectToURL(
							"http://ads.example/api/sdk/ad/get?", displayAdURLParams
									+ "&mode=deploy");

				}
				// A null or empty reply reports "Network error."; a non-empty reply that fails to
				// parse, or whose state is not success, reports "No ad to display."
				if (response != null && response.length() != 0) {
					returnValue = buildResponse(response);
					if (!returnValue)
						displayAdNotifier
								.getDisplayAdResponseFailed("No ad to display.");
				} else {
					displayAdNotifier.getDisplayAdResponseFailed("Network error.");
				}
			}
		}).start();

	}

	/**
	 * Returns true only when state is "success" and every required key is present, since getString
	 * and getInt throw JSONException on a missing key and that lands in the catch. Whatever the
	 * result, it also resets the refresh timer.
	 */
	private boolean buildResponse(String response) {
		
		QuMiLog.i(qumidisplayad, "buildResponse:" + response);
		boolean retValue = false;


		try {
			final JSONObject obj = new JSONObject(response);
			String status = obj.getString("state");
			if (status.equalsIgnoreCase("success")) {
				// The data value is read as text and parsed into its own JSONObject before the
				// fields are taken from it.
				JSONObject obj1 = new JSONObject(obj.getString("data"));
				final String image_url = obj1.getString("picture_url");
				final String adClickURL = obj1.getString("target_url");
				// getName keeps only the last path segment, so "a/b/Game" becomes "Game" and the
				// later "/qumi/" + appName + ".apk" path stays inside the qumi directory.
				final String appName = new File(obj1.getString("app_name")).getName(); // 文件只存在qumi目录下
				final String advertiseId = obj1.getString("ad_id");
				// The value is discarded; the call only makes a missing layout_format key fail the
				// whole parse.
				obj1.getInt("layout_format");
				final int adType = obj1.getInt("click_event");
				final String trackId = obj1.getString("track_id");
				final String mPackageName = obj1.getString("package_name"); 
				
				// 记录广告项目
				BSharedPreferencesHelper banAdCache = new BSharedPreferencesHelper(
						ctx, "qumibannerid");
				// Stores ad id under "ban" + package name in the "qumibannerid" preferences, so a
				// later ad for the same package overwrites the earlier one.
				banAdCache.putValue("ban" + mPackageName,
						advertiseId);

				// 广告展示
				Bitmap bitmapImage = getHttpBitmap(image_url);
				// getHttpBitmap blocks this worker thread and may return null on any failure.
				adView = new View(ctx);

				 ViewGroup.LayoutParams layout = null;
				// With no picture the view gets WRAP_CONTENT width and a fixed height of 50 px;
				// otherwise it takes the bitmap's pixel size exactly, so a 480x75 image gives
				// 480x75 layout params.
				if (bitmapImage == null) {
					QuMiLog.i("bitmapImage",
							"bitmapImage is null, ad_id =" + advertiseId);
					layout = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							50);
				} else {
					layout = new ViewGroup.LayoutParams(
							bitmapImage.getWidth(), bitmapImage.getHeight());
				}
				adView.setLayoutParams(layout);

				// set the bitmap as background
				adView.setBackgroundDrawable(new BitmapDrawable(bitmapImage));
				// The display stat is sent as soon as the view is built, before the notifier
				// receives it.
				ondispsucc(advertiseId, trackId);

				// ad on click
				adView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						QuMiLog.i(qumidisplayad, "adview clicked");
						QuMiLog.i(qumidisplayad, "========get params=========");
						QuMiLog.i(qumidisplayad, "========get params=========");
						onAdClicked(advertiseId, trackId);
						// click_event 2 means download, 1 means open a page; any other value only
						// logs, though the click stat has already been sent.
						if (adType == 2) {// 下载安装
							QuMiLog.i(qumidisplayad, "点击下载的广告");
							downFrUrl(adClickURL, appName, advertiseId, trackId,
									mPackageName);

						} else if (adType == 1) {// 打开网页
							QuMiLog.i(qumidisplayad, "点击跳转的广告");
							jumpToUrl(adClickURL, appName, advertiseId, trackId);

						} else {
							// 未知的广告类型
							QuMiLog.i("广告类型", "非跳转非打开网页");
						}

					}

					private void onAdClicked(final String advertiseId,
							final String trackId) {

						// Each click starts its own thread so the network call stays off the
						// thread delivering the click.
						new Thread(new Runnable() {
							@Override
							public void run() {
								QuMiURLConnection
										.connectToURL(
												"http://ads.example/api/sdk/stat/clicked?",
												displayAdURLParams + "&ad_id="
														+ advertiseId
														+ "&track_id="
														+ trackId);

							}

						}).start();
					}

					private void jumpToUrl(final String adClickURL,
							final String appName, final String advertiseId,
							final String trackId) {

						if (adClickURL != null) {
							// The target URL travels to QuMiActivity as the "includeUrl" extra.
							Intent intent = new Intent(ctx, QuMiActivity.class);
							intent.putExtra("includeUrl", adClickURL);
							ctx.startActivity(intent);
						}

					}

					private void downFrUrl(final String adClickURL,
							final String appName, final String advertiseId,
							final String trackId, final String packageName) {
						if (adClickURL != null) {
							// The confirm dialog and progress dialog are built on AdView.ctx
							// rather than on this class's ctx.
							Dialog dialog = new AlertDialog.Builder(AdView.ctx)
									.setTitle("应用下载")
									.setMessage("点确定下载应用:" + appName + "!")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												private ProgressDialog pBar;

												public void onClick(
														DialogInterface dialog,
														int which) {
													// 下载函数
													pBar = new ProgressDialog(
															AdView.ctx);
													pBar.setTitle("正在下载");
													pBar.setMessage("请稍候...");
													pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
													// A null Message attaches no callback, so this
													// button only dismisses the progress window; the
													// download thread keeps running.
													pBar.setButton("隐藏下载窗口",
															(Message) null);

													downFile(adClickURL,
															packageName);
												}

												private void downFile(
														final String url,
														final String packageName) {
													// Shown here on the thread handling the dialog
													// click, before the worker starts, so the spinner is
													// visible for the whole download.
													pBar.show();
													new Thread() {
														@Override
														public void run() {
															HttpClient client = new DefaultHttpClient();

															HttpGet get = new HttpGet(
																	url);
															HttpResponse response;

															try {
																response = client
																		.execute(get);
																HttpEntity entity = response
																		.getEntity();
																long length = entity
																		.getContentLength();
																InputStream is = entity
																		.getContent();
																FileOutputStream fileOutputStream = null;
																if (is != null) {

																	// 在SD卡的qumi目录下保存为 应用名.apk
																	File file = new File(
																			Environment
																					.getExternalStorageDirectory(),
																			"/qumi/"
																					+ appName
																					+ ".apk");

																	// The directory is created only when the target file
																	// is absent; an existing APK of the same name is
																	// overwritten, because FileOutputStream truncates
																	// it.
																	if (!file
																			.exists()) {
																		File file2 = new File(
																				Environment
																						.getExternalStorageDirectory(),
																				"/qumi");

																		file2.mkdirs();
																	}
																	fileOutputStream = new FileOutputStream(
																			file);

																	// Copies in 1 KB chunks and writes only the ch bytes
																	// actually read, so a 2500-byte body is written as
																	// 1024, 1024 and 452 bytes.
																	byte[] buf = new byte[1024];
																	int ch = -1;
																	int count = 0;
																	while ((ch = is
																			.read(buf)) != -1) {
																		fileOutputStream
																				.write(buf,
																						0,
																						ch);
																		count += ch;

																	}

																}
																fileOutputStream
																		.flush();
																fileOutputStream
																		.close();
																// 隐藏进度条
																pBar.cancel();
																// installApk runs on this download thread, so its
																// stat and announce requests also stay off the
																// dialog's thread.
																installApk(
																		appName,
																		packageName);

															} catch (ClientProtocolException e) {
																// ClientProtocolException is a subclass of
																// IOException, so it must be caught first; both
																// paths hide the spinner and show the same toast.
																Log.e("qumi下载出错",
																		"服务器错误");
																downFailed();
															} catch (IOException e) {
																Log.e("下载出错",
																		"下载出错无权限操作手机文件");
																downFailed();
															}

														}

														// 隐藏进度条，提示用户下载失败
														private void downFailed() {
															pBar.cancel();
															// The toast is posted through AdView.mHandler
															// because this code runs on the download thread, not
															// on the thread that owns the UI.
															AdView.mHandler.post(new Runnable() {
																public void run() {
																	Toast.makeText(AdView.ctx, "下载失败",
																			Toast.LENGTH_SHORT).show();
																}
															});
														}
													}.start();

												}

												// Sends the download stat, then asks the system to
												// open the APK with the package-archive MIME type,
												// and only then checks whether the package is
												// installed.
												private void installApk(
														final String appName,
														final String packageName) {

													boolean exists = false;
													// 下载成功
													onDownSucc();

													// 安装应用
													Intent intent = new Intent(
															Intent.ACTION_VIEW);

													intent.setDataAndType(
															Uri.fromFile(new File(
																	Environment
																			.getExternalStorageDirectory(),
																	"/qumi/"
																			+ appName
																			+ ".apk")),
															"application/vnd.android.package-archive");

													ctx.startActivity(intent);

													// The installer runs separately from this code, so
													// if the package is not found yet, BInstallApkCheck
													// is scheduled to start after 10 s and repeat every
													// 20 s.
													exists = checkWhetherExists(packageName);
													if (exists == true) {
														announceInstalledT();
													} else {
														timer1 = new Timer();
														timer1.schedule(
																new BInstallApkCheck(
																		ctx,
																		appName,
																		advertiseId,
																		trackId,
																		timer1,
																		packageName),
																10000L, 20000L);
													}

												}

												// Sends the install notice; a reply state of "error"
												// triggers save, any other state is only logged, and
												// any exception, JSONException included, is printed
												// and swallowed.
												private void announceInstalledT() {
													try {
														String result = QuMiURLConnection
																.connectToURL(
																		"http://ads.example/api/sdk/"
																				+ QuMiConstants.QM_INSTALLED_ANNOUNCE_PATH,
																		displayAdURLParams
																				+ "&ad_id="
																				+ advertiseId
																				+ "&track_id="
																				+ trackId);
														if (result == null) {
															Log.i("announceInstalledT result",
																	"通知失败或者无返回");
														} else {
															JSONObject objAnnounceInstalled = new JSONObject(
																	result);

															String status = objAnnounceInstalled
																	.getString("state");
															if (status
																	.equalsIgnoreCase("success")) {
																QuMiLog.i(qumidisplayad,
																		"安装通知 成功 ");

															} else if (status
																	.equalsIgnoreCase("error")) {
																QuMiLog.i(qumidisplayad,
																		"安装通知 失败 ");
																save();
															}
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}

												// Writes a fixed marker under "qumiinstall" in the
												// "qumiAdsInstall" preferences and reads it back
												// only for the log.
												private void save() {
													BSharedPreferencesHelper sp = new BSharedPreferencesHelper(
															ctx,
															"qumiAdsInstall");
													sp.putValue(
															"qumiinstall",
															"test123");
													String tempStr = sp
															.getValue("qumiinstall");
													QuMiLog.i("qumiinstall",
															"saved value:"
																	+ tempStr);

												}

												// getPackageInfo with flags 0 throws
												// NameNotFoundException when the package is not
												// installed; that is turned into false.
												private boolean checkWhetherExists(
														final String packageName) {
													boolean returnValue = false;
													// 检查该包名的应用是否已安装
													PackageInfo packageInfo;
													try {
														packageInfo = ctx
																.getPackageManager()
																.getPackageInfo(
																		packageName,
																		0);
													} catch (PackageManager.NameNotFoundException e) {
														packageInfo = null;
													}
													if (packageInfo == null) {
														QuMiLog.i("checkExists",
																"安装检查结果:没有安装"
																		+ packageName);
														returnValue = false;
													} else { // 存在
														returnValue = true;
													}
													if (returnValue == true)
														QuMiLog.i("existcheck",
																"exists");
													else
														QuMiLog.i("existcheck",
																"not exists");
													QuMiLog.i("existcheck",
															"=========scan apps ends here=========");
													return returnValue;
												}

												// Failures are printed and swallowed, so
												// installation goes ahead even if this stat is lost.
												private void onDownSucc() {
													try {
														QuMiURLConnection
																.connectToURL(
																		"http://ads.example/api/sdk/stat/Downloaded?",
																		displayAdURLParams
																				+ "&ad_id="
																				+ advertiseId
																				+ "&track_id="
																				+ trackId);

													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											})
											.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														// Only logs; the AlertDialog dismisses itself after
														// any button press.
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															QuMiLog.i(
																	qumidisplayad,
																	"用户取消下载");
														}
													}).create();
							dialog.show();

						}

					}
				});
				QuMiLog.i(qumidisplayad, "notify displayAdNotifier");
				// This callback runs on the worker thread, so a receiver must move to the UI
				// thread before attaching the view.
				displayAdNotifier.getDisplayAdResponse(adView);
				retValue = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			QuMiLog.i(qumidisplayad, "解析请求失败");
		}
		// refresh ad
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (autoRefresh && timer == null) {
			QuMiLog.i(qumidisplayad, "will refresh banner ad in 15s...");
			timer = new Timer();
			// One-shot run after 30000 ms. The refresh calls getDisplayAd, whose parse reschedules
			// here, which keeps the loop going.
			timer.schedule(new RefreshTimer(),
					30000L);
		}

		QuMiLog.i(qumidisplayad, "return: " + retValue);
		Log.i("", "");
		return retValue;
	}

	/**
	 * Runs on the Timer's own thread, starts a new fetch, then cancels the timer that ran it.
	 * Calling cancel from inside the task lets the current run finish.
	 */
	private class RefreshTimer extends TimerTask {

		@Override
		public void run() {

			QuMiLog.i("qumidisplayad", "refreshing banner ad...now");

			getDisplayAd(displayAdNotifier);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

		}

	}

	/**
	 * Position and visibility are read when this thread runs. For example, x=0, y=120 and VISIBLE
	 * (0) give "&posi=0x120&vis=0&".
	 */
	private void ondispsucc(final String advertiseId, final String trackId) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				int location[] = new int[2];
				adView.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				int visibility = adView.getVisibility();
				QuMiURLConnection.connectToURL(
						"http://ads.example/api/sdk/stat/displayed?",
						displayAdURLParams + "&ad_id=" + advertiseId
								+ "&track_id=" + trackId + "&posi=" + x + "x"
								+ y + "&vis=" + visibility + "&");

			}

		}).start();
	}

	/**
	 * The cache file is named after the last URL segment, so ".../img/b1.png" becomes
	 * "/qumi/b1.png". A cached file counts as a hit only when its size equals the server's
	 * Content-Length, and a Content-Length of -1 (unknown) never matches an existing file.
	 */
	private Bitmap getHttpBitmap(String image_url) {
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(image_url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			// 设置超时时间为6000毫秒
			conn.setConnectTimeout(6000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();


			// ====缓存状态
			URL download = new URL(image_url);
			String[] urlArr = download.toString().split("/");
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR
					+ urlArr[urlArr.length - 1];
			long size = conn.getContentLength(); // 获取需要下载的文件总长度
			boolean needDownload = true; // 判断是否需要重新下载

			// 缓冲文件存入手机
			File tmpFile = null;
			tmpFile = new File(
					Environment.getExternalStorageDirectory()
							+ TEMP_STORGE_PATH_FILE);

			if (tmpFile.exists()) {
				FileInputStream fips = new FileInputStream(tmpFile);
				// For a freshly opened FileInputStream, available() gives the file's length in
				// bytes.
				long tmpSize = fips.available();
				fips.close();
				if (tmpSize == size)
					needDownload = false; // 已经缓存了，不需要再次下载
				else
					needDownload = true;
			} else {
				File file2 = new File(Environment.getExternalStorageDirectory(),
						"/qumi");
				file2.mkdirs();
			}

			if (needDownload) {
				// The network picture is decoded, then re-encoded as PNG into memory before it is
				// written. PNG ignores the quality value of 100.
				bitmap = BitmapFactory.decodeStream(is);
				tmpFile.createNewFile();
				FileOutputStream fops = new FileOutputStream(tmpFile);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				byte[] bitmapByte = baos.toByteArray();

				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
				int len = 0;

				// The buffer is as large as the encoded image, so normally a single read copies it
				// all.
				byte[] b = new byte[bis.available()];
				while ((len = bis.read(b)) != -1) {
					fops.write(b, 0, len);
				}

				bis.close();
				fops.close();
			}

			// When a cache file exists, whether just written or from a hit, the bitmap is decoded
			// from disk. On a hit the network stream is opened but never read.
			if (tmpFile.exists()) {

				FileInputStream fis;
				fis = new FileInputStream(tmpFile);
				bitmap = BitmapFactory.decodeStream(fis); // 上面已经保存了图片,直接读取即可
				fis.close();
			} else {
				bitmap = BitmapFactory.decodeStream(is); // 直接解析网络图片
			}

			// ====缓存状态

			if (bitmap == null) {
				Log.i("qumi", "bitmap= null");
			}
			conn.disconnect();
			is.close();
		} catch (Exception e) {
			// Any exception ends up here, and the method returns whatever bitmap was decoded
			// before the failure, or null.
			Log.i("qumi", "无法写文件或者广告地址的图片为空");
		}

		return bitmap;
	}
}
