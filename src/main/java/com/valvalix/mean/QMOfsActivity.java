/*
 * Hosts an offer wall page in a full-screen WebView and takes each offered app through download,
 * install and launch, reporting every stage to remote stat endpoints and passing points the server
 * grants to a listener. onCreate builds the wall URL from intent extras, exposes
 * WallBoardJavaScriptInterfaceNow to the page as "wallboard", and registers PackageReceiverTest
 * for package-added broadcasts. The bridge's dispatch method saves the APK to a qumi folder on
 * external storage and opens the installer, then Timer tasks poll for the install
 * (InstallApkCheck) and for a launch seen among recent tasks (ActApkCheck). The bridge, receiver,
 * timers and worker threads share state through preference files keyed by ad id, app file name or
 * package name, so they agree on which notices have already been sent. Page button updates are
 * passed to the UI thread through loadUrlOnUiThread, and a separate path offers a self-update
 * download when a version flag is set.
 */
package com.valvalix.mean;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QMOfsActivity extends Activity {

	//全局变量
	static WebView webView = null;
	/**
	 * Holds either the single ad URL passed as DISPLAY_AD_URL or the wallboard URL built from
	 * URL_PARAMS; it stays null when the intent has no extras, which sends onCreate to the error
	 * layout.
	 */
	private String offersURL = null;
	private PackageReceiverTest packageReceiver;
	private QuMiEarnPointsNotify quMiEarnPointsNotify;
	private ProgressBar progressBar;
    /**
     * onKeyDown reads this value: 1 closes the activity on Back, and 2 steps the WebView back and
     * drops to 1. onPageFinished sets 2, and the backPage bridge action sets 0 or 1.
     */
    private int currentPage = 0;//当前页面，0为初始状态，1为出问题状态，2为正确状态
    
    /**
     * Filled in onCreate from QuMiOfConnectCore and, within this class, only written to the log.
     */
    private String clientPackage = "";
	private String urlParams = "";
	/**
	 * Appended to the wall URL as publisher_user_id; nothing in this class assigns it after
	 * initialisation.
	 */
	private String userID ="";

	
	//TJC
	final String TAPJOY_OFFERS="QMOffers";
	/**
	 * Set when a single ad URL was passed in; shouldOverrideUrlLoading then closes the activity
	 * after handing an outside link to another app.
	 */
	private boolean skipOfferWall=false;
 
	// tag
	final String LUYI ="luyiqmofferswebview";
	
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from
	 * download, bridge and timer threads run on the UI thread, where Toasts and WebView calls are
	 * allowed.
	 */
	Handler mHandler = new Handler();
	
	//激活检查定时器
	Timer timer2;
	
	/**
	 * Reads the intent and builds the URL first, then the views. requestWindowFeature has to come
	 * before setContentView or the platform throws, which is why the title bar is removed before
	 * either layout is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		Bundle extras = getIntent().getExtras();
		if ( null != extras ) {
			// If a URL to display was passed in, display it directly
			if ( null != extras.getString("DISPLAY_AD_URL") ) {
				// DISPLAY_AD_URL takes priority over URL_PARAMS: when it is present, the wall is
				// skipped and that page is shown directly.
				skipOfferWall= true;
				offersURL = extras.getString("DISPLAY_AD_URL");
			}else {
				// Wall mode: the tracking parameters from the caller are used as given, followed
				// by the publisher_user_id pair.
				skipOfferWall= false;
				
				//tracking
				urlParams = extras.getString("URL_PARAMS");
				//end:tracking
				urlParams += "&publisher_user_id="+ userID;
				
				//日志
				QuMiOfLog.i(TAPJOY_OFFERS,"urlParams: ["+urlParams+"]");
	
				//tracking
				offersURL = "http://exp.qumi.com/api/sdk/wallboard?"+ urlParams;
			}
		} else {
			//日志
			QuMiOfLog.e(TAPJOY_OFFERS,"qumi offers data initialization fail.");
		}
		
		if (offersURL != null) {
			// Only spaces are percent-encoded so that loadUrl gets a usable URL; for example "a b"
			// becomes "a%20b". No other character is escaped.
			offersURL = offersURL.replaceAll(" ", "%20");
		}
		
	    clientPackage = QuMiOfConnectCore.getClientPackage();
	    
	    //确定包名
	    QuMiOfLog.e(TAPJOY_OFFERS,"clientPackage: ["+clientPackage+"]");
	    QuMiOfLog.e(TAPJOY_OFFERS,"clientPackage: ["+clientPackage+"]");
	    QuMiOfLog.e(TAPJOY_OFFERS,"clientPackage: ["+clientPackage+"]");
		
		super.onCreate(savedInstanceState);
		
		//去除title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//注册包名广播接收者
		packageReceiver=new PackageReceiverTest();
		// PACKAGE_ADDED intents carry the package as a "package:" URI, so the filter needs the
		// package data scheme or no broadcast would match.
		IntentFilter mFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		mFilter.addDataScheme("package");
		// The receiver is registered here and unregistered in onDestroy, so it only hears installs
		// while this activity exists.
		registerReceiver(packageReceiver,mFilter);
		
		//检测连接情况
		if(QuMiOfConstants.connectflg && offersURL != null){
			// Both a set connection flag and a non-null URL are needed to show the wall. Otherwise
			// the else branch shows a plain error text and sets currentPage to 1, so Back simply
			// closes the activity.
			QuMiOfLog.i("net", "right");
			RelativeLayout layout = new RelativeLayout(this);	
			
		    //设置webview
			webView=new WebView(this);
			// QMWebViewClient handles the spinner, the error screen and link routing for every
			// page this WebView loads.
			webView.setWebViewClient(new QMWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.setVerticalScrollBarEnabled(false);
			WebSettings webSettings = webView.getSettings();
			// JavaScript must be enabled for the wall page to call the wallboard bridge and for
			// the later javascript:updateState URLs to run.
			webSettings.setJavaScriptEnabled(true);
	        // A cached copy is used whenever one exists, even a stale one; the network is used
	        // only on a cache miss.
	        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	        //设置progressbar
	        progressBar =new ProgressBar(this, null,android.R.attr.progressBarStyleLarge );
	        progressBar.setVisibility(View.VISIBLE);
	        RelativeLayout.LayoutParams mm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        mm.addRule(RelativeLayout.CENTER_IN_PARENT);
	        progressBar.setLayoutParams(mm);
	      //以下为布局
	        layout.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        layout.addView(progressBar);
			setContentView(layout);
			
			
			//绑定监听事件
			quMiEarnPointsNotify = QuMiOffers.quMiEarnPointsNotify;
			
	        // The page reaches WallBoardJavaScriptInterfaceNow as window.wallboard and drives
	        // every download, install and back step through its dispatch method.
	        webView.addJavascriptInterface(new WallBoardJavaScriptInterfaceNow(), "wallboard");
	        
	        
	        /*
	         * 版本更新检查
	         */
	        if(QuMiOfConnectCore.versionUpdate){
		        QuMiOfLog.i("adview", "versionUpdate=true");
	        	
		        //获取已经保存的上一次检查时间
	    		SharedPreferencesHelper spversioncheck = new SharedPreferencesHelper(QMOfsActivity.this,"qumiVerCheck");
	    		// This is the time the user last chose "remind later" for this update app name,
	    		// written by writeTimeCache in downFrUrl; the five-day gate below compares against
	    		// it.
	    		long updateAppCheckTime = spversioncheck.getLong(QuMiOfConnectCore.updateAppName+"");
				QuMiOfLog.i("1", "==================");	    		
	    		QuMiOfLog.e("时间","检查到的上次保存时间为:"+updateAppCheckTime);
				QuMiOfLog.e("时间","当前系统时间为:"+System.currentTimeMillis());
	    		QuMiOfLog.e("时间差","时间差为:"+(System.currentTimeMillis() - updateAppCheckTime)+"毫秒");
				QuMiOfLog.i("1", "==================");	    		
				QuMiOfLog.i("1", "==================");	    		
				QuMiOfLog.i("1", "==================");	    		
				
				// The same preference file is read again through the platform API, with
				// Integer.MAX_VALUE as the default, only for logging; the decision below uses
				// updateAppCheckTime.
				SharedPreferences sp = getSharedPreferences("qumiVerCheck",MODE_PRIVATE); 
				QuMiOfLog.i("test","updateAppName ========"+QuMiOfConnectCore.updateAppName);
				long total1 = sp.getLong(QuMiOfConnectCore.updateAppName+"",Integer.MAX_VALUE);  
				QuMiOfLog.i("total1","total1 = "+total1); 
	    		
				QuMiOfLog.i("1", "==================");	    		
				QuMiOfLog.i("1", "==================");	    		
				QuMiOfLog.i("1", "==================");	    		
				
				//判断是否超过五天
	    		if( (System.currentTimeMillis() - updateAppCheckTime )> (24*5*60*60*1000) ){
					// The gate is 24*5*60*60*1000 = 432,000,000 ms (five days), which fits in an
					// int, so the product does not overflow. For example, a refusal six days ago
					// gives 518,400,000 and passes. The thread waits five seconds and then posts
					// mUpdateApp, so the dialog is built on the main thread.
					new Thread(new Runnable(){
					public void run(){
			    		   try {
								Thread.sleep(5000);
								mHandler.post(mUpdateApp);
							} catch (InterruptedException e) {
								// Restores the interrupt flag instead of dropping it; in that case
								// the update prompt is never posted.
								Thread.currentThread().interrupt();
							}
						}
					}).start();
	    		}
	        }else{
	        	QuMiOfLog.i("adview", "versionUpdate=false");
	        }
		    
		    
		    
	      //加载url
	        webView.loadUrl(offersURL);
	        //日志
	        QuMiOfLog.i(TAPJOY_OFFERS,"Opening URL = ["+offersURL+"]");
		}else{
			QuMiOfLog.i("net", "error");
			// Error layout: with currentPage at 1, the Back key closes the activity instead of
			// calling goBack on a WebView that was never created.
			currentPage = 1;
			RelativeLayout layout = new RelativeLayout(this);	
			TextView mTextView =new TextView(this);
			mTextView.setText("连接失败,请检查网络或返回重试");
		    RelativeLayout.LayoutParams textParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    textParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(mTextView, textParams1);
			layout.setBackgroundColor(Color.WHITE);
			setContentView(layout);
		}
	}
	
	
	/**
	 * Runs on the main thread through mHandler. It passes the update name and URL kept in
	 * QuMiOfConnectCore to downFrUrl, which shows nothing when the URL is null.
	 */
	final Runnable mUpdateApp = new Runnable(){
		public void run(){
			QuMiOfLog.i("now", "deal with update");
    		QuMiOfLog.e("test", QuMiOfConnectCore.updateAppName+"");
    		QuMiOfLog.e("test", QuMiOfConnectCore.updateUrl+"");
    		downFrUrl(QuMiOfConnectCore.updateAppName,QuMiOfConnectCore.updateUrl);
		}
	};

	/**
	 * This and the following Toast Runnables let worker threads show messages: each one is posted
	 * through mHandler and runs on the main thread.
	 */
	final Runnable mMakeNotice = new Runnable(){
		public void run(){
	    	Toast.makeText(getApplicationContext(), "已经开始下载", Toast.LENGTH_SHORT).show();
		}
	};
	
	final Runnable mDuplicateDownload = new Runnable(){
		public void run(){
	    	Toast.makeText(getApplicationContext(), "该应用已经在下载中，不需重复下载", Toast.LENGTH_SHORT).show();
		}
	};
	
	final Runnable mInstalledApp = new Runnable(){
		public void run(){
	    	Toast.makeText(getApplicationContext(), "该应用已经安装过", Toast.LENGTH_SHORT).show();
		}
	};	
	
	final Runnable mDownloadFailed = new Runnable(){
		public void run(){
	    	Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Posted from the backPage bridge action, which does not run on the UI thread, because WebView
	 * navigation must happen there.
	 */
	final Runnable mGoBack = new Runnable(){
		public void run(){
			webView.goBack();
		}
	};
	
	// WebView只能在UI线程调用：js、下载和定时检查的线程把页面状态交给UI线程
	static void loadUrlOnUiThread(final String url) {
		// The static field is copied into a local first, so the posted Runnable uses the WebView
		// that was current at call time. A null webView makes the whole call a no-op.
		final WebView view = webView;
		if (view != null) {
			view.post(new Runnable(){
				public void run(){
					view.loadUrl(url);
				}
			});
		}
	}
	
	/**
	 * The page calls these methods off the main thread, so UI work goes through mHandler or
	 * loadUrlOnUiThread. The fields hold the offer from the most recent download action, and
	 * announceInstalledT, anAppAct and openApk read them later.
	 */
	protected class WallBoardJavaScriptInterfaceNow {

		final String luyiInterface ="WallBoardJavaScriptInterfaceNow";
		
		ProgressDialog pBar	= null;

		/**
		 * The file base name of the offered APK. dispatch strips any directory part, so the file
		 * is always qumi/<appName2>.apk.
		 */
		private String appName2 = "";
		private String mAppId ="";
		private int mPoint =0;
	    private String mPackage_name = "";
		Timer timer4;
		
		//步骤积分
		private int installPoint=0;
		/**
		 * Both point values come from the steps_point object of the latest download action;
		 * installPoint is passed on to the install announcing code.
		 */
		private int activePoint=0;
		
		/**
		 * The single entry point for the page: action picks the branch and params carries a JSON
		 * string. Only checkstate returns text, a JSON map from ad id to entry with a state; every
		 * other action returns null. Malformed JSON is logged and the action is dropped.
		 */
		public String dispatch(String action, String params) { 

			//在这里将json的解析。
			QuMiOfLog.i(luyiInterface,"-------------action judge process-------------");
			QuMiOfLog.i("JS:" + action, "Params:" + params);
			QuMiOfLog.i(luyiInterface, "action="+action);
			QuMiOfLog.i(luyiInterface,"-------------action judge process-------------");
			// String.valueOf turns a null action into the text "null", so none of the comparisons
			// throw and a null action reaches the final "other action" branch.
			if(String.valueOf(action).equalsIgnoreCase("download")){	

				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				QuMiOfLog.i(luyiInterface, "action= "+action);
				QuMiOfLog.i(luyiInterface, "params "+params);
				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				
				//参数解析
		        try{
					// params must carry steps_point (nested as text or as an object, since
					// getString returns either form as text), download_url, app_name,
					// package_name, ad_id, point and page_level. Any missing key throws
					// JSONException and the whole download action is abandoned.
					JSONObject jb = new JSONObject(params);
					JSONObject jbpoint = new JSONObject(jb.getString("steps_point"));
					
					QuMiOfLog.e(luyiInterface,"jb= "+jb);
					QuMiOfLog.e(luyiInterface,"jbpoint= "+jbpoint);
					
					final String downUrl = jb.getString("download_url");
					// getName drops any directory part, so "x/y/game" becomes "game" and the paths
					// built later stay at qumi/game.apk.
					appName2 = new File(jb.getString("app_name")).getName(); //文件只存在qumi目录下
					mPackage_name = jb.getString("package_name");
					mAppId = jb.getString("ad_id");
					mPoint = jb.getInt("point");
					 
					
					installPoint = jbpoint.getInt("install");
					
					JSONArray jarr = jbpoint.getJSONArray("active");
			    	QuMiOfLog.i("jarr", "jarr = "+jarr);
					// Only the first entry of the active array is taken as the activation points;
					// an empty array throws and ends the action.
					activePoint = jarr.getInt(0);
				
			    	QuMiOfLog.i("jarr", "activePoint = "+activePoint);
			    	
					
					//判断层级，确定是否需要上报应用的被点击
					int pageLev = jb.getInt("page_level");
					QuMiOfLog.i("pageLev", "pageLev = "+pageLev);
					
					// Clicks are reported only from the list page (level 1); detail pages skip the
					// report.
					if(pageLev==1){
						QuMiOfLog.i("first page", "announce to server");
						//线程，通知服务器，应用被点击
						new Thread(new Runnable(){
							public void run(){
								QuMiOfLog.i("click", "start active click");
								
								// The query is the shared connection parameters plus an ad_id
								// pair, with an ampersand around it. connectToURL blocks on the
								// network, so it runs on its own thread.
								String connectURLParams = QuMiOfConnectCore.getURLParams();
								//ad_id
								connectURLParams += "&" ;
								connectURLParams += "ad_id="+mAppId;
								connectURLParams += "&" ;
								
							    String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/clicked?" , connectURLParams ); 
							    QuMiOfLog.i("click", "request url = http://exp.qumi.com/api/sdk/wallboard/stat/clicked?" + connectURLParams);
							    QuMiOfLog.i("click", "result = "+result);

							}
						}).start();
					}else{
						QuMiOfLog.i("inner page", "no need to announce to server");
					}
				
					
					//进行安装检测之前将包名和积分值存储起来读取出来，用于安装检测回调
					SharedPreferencesHelper adcache = new SharedPreferencesHelper(QMOfsActivity.this,"qumiads");
					// The raw params are stored under the package name so that PackageReceiverTest
					// can recover the ad id, name and activation points when that package is
					// installed. A later download of the same package replaces the entry.
					adcache.putValue(mPackage_name,params);
					
					//进行参数打印
					QuMiOfLog.i("下载参数", "--------------------------------------");
					QuMiOfLog.i("point", "point = "+mPoint);
					QuMiOfLog.i("mPackage_name", "package_name = "+mPackage_name);
					QuMiOfLog.i("appName2", "app_name = "+appName2);
					QuMiOfLog.i("mAppId", "ad_id = "+mAppId);
					QuMiOfLog.i(luyiInterface, "downUrl= "+downUrl);
					
					QuMiOfLog.i("下载参数", "--------------------------------------");
					
				
					//新加安装前检查判断，如果已经安装，则不需要去服务器下载，直接执行安装，然后通知服务器
					int nextStep = 0;
					
					QuMiOfLog.i("mPackage_name", "下载前，检查是否已经安装，被检查的包 mPackage_name = "+mPackage_name);
					// When the package is present, checkExists also sends updateState(adId, 1) to
					// the page, so the button changes before any branch below runs.
					boolean installedBeforeDownload = checkExists(mPackage_name,mAppId);
					QuMiOfLog.i("installedBeforeDownload", "下载前，检查是否已经安装检查结果 = "+installedBeforeDownload);
					// An installed package leads to the launch-and-activate branch (3). Otherwise
					// the local-file branch (1) chooses between downloading and installing.
					if(installedBeforeDownload==true){
						nextStep =3;
						QuMiOfLog.i("安装检查","安装过");
					}else{
						nextStep =1;
						QuMiOfLog.i("安装检查","没安装过");
					}
					
					
					//0情况是去服务器下载，1是直接安装apk，3是直接告诉js已经安装
					//1情况下，先去检查本地是否有相应文件 有文件判断是否在下载中，没下载完成，则不去服务器下载，如果下载完成，则激活安装
					//1情况下，如果没文件，则去服务器下载安装
					
					if(nextStep ==0){
						QuMiOfLog.i("0000", "0000");
						//到服务器下载
						downFile(downUrl,mAppId,appName2,mPoint,mPackage_name,installPoint,activePoint);
					}else if (nextStep ==1){
						QuMiOfLog.i("1111", "没安装过");
						
						//检查文件是否存在
						if(!fileexist(appName2)){
							// With no APK on disk, a fresh download is started.
							QuMiOfLog.i("文件存在检查", "文件不存在，重新下载");
							downFile(downUrl,mAppId,appName2,mPoint,mPackage_name,installPoint,activePoint);
						}else{

							QuMiOfLog.i("文件存在检查", "文件存在，进行判断");
							//继续检测是否在下载中
							SharedPreferencesHelper apptime = new SharedPreferencesHelper(QMOfsActivity.this,"qumiAppStats");
							// downFile writes dStart when a download thread begins and dFinishTime
							// when it completes, both in qumiAppStats under the app file name.
							long lastdfTime = apptime.getLong(appName2+"dFinishTime");
							long lastdsTime = apptime.getLong(appName2+"dStart");
							
							QuMiOfLog.i("上次下载完成时间为","app:"+appName2+"的上次下载完成时间为 "+lastdfTime);
							//判断下载完成时间
							if(lastdfTime == SharedPreferencesHelper.NO_TIME){
								QuMiOfLog.i("下载未完成过","下载未完成过");
								//判断是否超过50s，没超过表示在下载中，超过表示需要重新下载
								if(System.currentTimeMillis()-lastdsTime>50000){
									
									QuMiOfLog.i("超过时间","上次开始下载时间距离现在超过50秒，即将重新下载");
									QuMiOfLog.i("当前系统时间",	"当前系统时间 = "+System.currentTimeMillis());
									QuMiOfLog.i("上次下载开始时间","上次下载开始时间 ="+lastdsTime);
									QuMiOfLog.i("时间差","时间差为: "+(System.currentTimeMillis()-lastdsTime));
									
									//到服务器下载
									downFile(downUrl,mAppId,appName2,mPoint,mPackage_name,installPoint,activePoint);
								}else{
									//在下载的话，提示已经开始下载
									mHandler.post(mDuplicateDownload);
								}
								
							}else{
								//真正开始安装文件，先把文件激活，然后，然后判断安装，然后安装完成后（不完成也有），检查相互的哪个是安装的哪个是否存在，再判断通知，通知完成后，响应失败再发送
								Timer timer4 = new Timer();
								
								// startActivity only launches the system installer and returns at
								// once, so the check right after usually finds the package not yet
								// installed and the polling timer takes over.
								QuMiOfLog.i("openApk", "openApk将要打开进行安装");
								//激活安装
								openApk();
								
								//检查文件是否安装
								boolean exists = false;
								
								QuMiOfLog.i("临时", "mappNamed = "+appName2);
								QuMiOfLog.i("临时", "mPackagenamed ="+mPackage_name);
					    		exists = checkExists(mPackage_name,mAppId);//是否安装成功
					    		
					    		if(exists){
					    			//如果判断出来已经安装，
					    			//通知
					    			QuMiOfLog.i("announceInstalledT", "start to announceInstalledT");
					    			//改变按钮状态
									if (webView != null) {
										loadUrlOnUiThread("javascript:updateState("+mAppId+", 1)");
										QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+mAppId);
									}
					    			//获取安装通知成功标记，根据标记进行问询判断
					        		SharedPreferencesHelper appinscb = new SharedPreferencesHelper(QMOfsActivity.this,"qumiinsan");
					        		// qumiinsan holds adId+"anins" = "1" only after the server has
					        		// accepted an install notice. A null value therefore means no
					        		// notice has succeeded yet and one is sent, and repeated
					        		// checks send at most one successful notice.
					        		String tempStrInsAn = appinscb.getValue(mAppId+"anins");
					        		if(tempStrInsAn == null ){
					        			QuMiOfLog.i("equal", "equal 安装检查字符串检查  null");
						    			//没被通知过
						    			announceInstalledT(installPoint);
					        		}else if(tempStrInsAn.equalsIgnoreCase("1")){
						    			QuMiOfLog.i("equal", "equal 安装检查字符串检查 通知已经发送过");
					        		}
						    		
					        		
						    		QuMiOfLog.i("lyyi", "即将取消timer4");
					        		timer4.cancel();
					    		}else{
					    			//如果判断为未安装，开始定时检查
					    			QuMiOfLog.i("announceInstalledT", "not exist no need to announceInstalledT");
						    		// Schedules InstallApkChecka on timer4, first after 5 seconds
						    		// and then every 20 seconds.
						    		timer4.schedule(new InstallApkChecka(QMOfsActivity.this,mPackage_name,mAppId,installPoint,timer4), 5000, 20000);    
						    		
					    		}
					    		
							}
							
						}
					}else{
						QuMiOfLog.i("3333", "安装过");
						//提醒安装过 简洁输出，启动应用，激活处理后，去通知服务器改变状态，去通知激活  
						
						//提醒安装过
						mHandler.post(mInstalledApp);

						
						//启动应用
						QuMiOfLog.i("3333","即将打开app:"+mPackage_name);
						// Launches the already installed app, so the user sees it open before the
						// activation notice is considered.
						runApp(mPackage_name);
						
						//激活处理
						SharedPreferencesHelper appactc = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
			    		// qumiactan keeps, for each ad id, the number of successful activation
			    		// notices (actcount) and when one was last sent (acttime). The receiver
			    		// and ActApkCheck share these keys.
			    		int actcount = appactc.getInt(mAppId+"actcount");
			    		long acttime = appactc.getLong(mAppId+"acttime");
						QuMiOfLog.i("actcount", "actcount = "+actcount);
			    		QuMiOfLog.i("acttime", "acttime = "+acttime);
			    		QuMiOfLog.i("时间差", "间隔 = "+(System.currentTimeMillis()-acttime));
						
			    		
			    		//改变状态，通知js服务器中该app按钮应当点击激活了
			    		//改变按钮状态
						if (webView != null) {
							loadUrlOnUiThread("javascript:updateState("+mAppId+", 1)");
							QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+mAppId);
						}

						

			    		// Activation notices are limited to one per 10 seconds per ad id. acttime
			    		// is stamped before sending, so a second tap 4,000 ms later is only
			    		// logged, even if the first request has not answered yet.
			    		if((System.currentTimeMillis()-acttime)>=10000){
			    			//超过10秒，发送激活通知
							QuMiOfLog.i("直接运行应用 激活发送", "距离上次激活发送时间大于10秒，发送激活通知");
							SharedPreferencesHelper appactcd3 = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");		
			        		appactcd3.putLong(mAppId+"acttime", System.currentTimeMillis());
			        		// The current count is sent as active_count; anAppAct stores count+1
			        		// only when the server replies success.
			        		anAppAct(actcount);
			        	}else{
							Log.i("激活", "时间小于10秒");
			        	}
					}
			 
			 	}catch(JSONException e){
			 		Log.i("download解析", "json错误");
				 }
				
			} else
			// 如果是返回请求
			if (String.valueOf(action).equalsIgnoreCase("backPage1")) {
				
				QuMiOfLog.e("JS:" + action, "Params:" + params);
				QuMiOfLog.i("JS:" + action, "Params:" + params);
				QuMiOfLog.i("", "");
				// Closes the wall at once, without consulting page_level as backPage does.
				finish();
				
			} else 
				// 如果是状态检查请求
				if (String.valueOf(action).equalsIgnoreCase("checkstate")) {

					// The result is keyed by ad id. Each value is the caller's own entry with a
					// state added: 1 installed, 0 not downloaded, 3 downloading, 2 downloaded but
					// not installed.
					JSONObject returnjsonObject = new JSONObject();
					
					try{// json解析
						JSONObject mjsonObject = new JSONObject(params);
						// Each top-level value must be a JSON object, or its text, holding
						// package_name, ad_id and app_name. The outer keys themselves do not
						// appear in the result.
						Iterator iter = mjsonObject.keys();
						while (iter.hasNext()){
						
				            String key = iter.next().toString();
				            
				            JSONObject jsonTemp = new JSONObject(mjsonObject.getString(key));
				            String checkPackageName = (String) jsonTemp.get("package_name");
				    		// Concatenating with an empty string accepts ad_id whether it arrives
				    		// as a number or as text.
				    		String adIdTemp = jsonTemp.get("ad_id")+"";
				    		String tempAppName = (String) jsonTemp.get("app_name");
				            
				    		//检查应用是否安装
				    		PackageInfo packageInfo = null;
				    		try {
				    			packageInfo = getPackageManager().getPackageInfo(checkPackageName, 0);
				    		} catch (PackageManager.NameNotFoundException e) {
				    			packageInfo = null;
				    		}
				    		
				    		//安装
				    		if(packageInfo !=null){
				    			jsonTemp.put("state", "1");
				    			returnjsonObject.put(adIdTemp+"", jsonTemp);
				    		}else{
				    			//未安装判断文件是否存在
					    		if(!fileexist(tempAppName)){
					    			jsonTemp.put("state", "0");
					    			returnjsonObject.put(adIdTemp+"", jsonTemp);
					    		}else{
					    			//文件存在，进行判断是否下载完成
									SharedPreferencesHelper apptime = new SharedPreferencesHelper(QMOfsActivity.this,"qumiAppStats");
									long lastdfTime = apptime.getLong(tempAppName+"dFinishTime");
									long lastdsTime = apptime.getLong(tempAppName+"dStart");
									
									//进行文件完成状态的判断
									if(lastdfTime == SharedPreferencesHelper.NO_TIME){
										// This is the same 50-second rule as the download action.
										// With no finish time, a start older than 50,000 ms counts
										// as not downloaded (0) and a newer one as downloading
										// (3).
										if(System.currentTimeMillis()-lastdsTime>50000){//未下载
											jsonTemp.put("state", "0");
							    			returnjsonObject.put(adIdTemp+"", jsonTemp);
										}else{//在下载
											jsonTemp.put("state", "3");
							    			returnjsonObject.put(adIdTemp+"", jsonTemp);
										}
									}else{//下载完成
										jsonTemp.put("state", "2");
						    			returnjsonObject.put(adIdTemp+"", jsonTemp);
									}
					    		}
				    		}
						}
					
				        return returnjsonObject.toString();
				    }
				    catch(JSONException e)
				    {
				    	Log.i("趣米状态检查初始化", "解析出现json错误");
				        // A single malformed entry voids the whole answer, so the page gets null
				        // instead of a partial map.
				        return null;
				    }
		
		}else
			
			// 如果是返回请求
					if (String.valueOf(action).equalsIgnoreCase("backPage")) {
						
						QuMiOfLog.i("JS:" + action, "Params:" + params);
					
						//解析层级
				        try{
							// Only page_level is read here; other keys in params are ignored.
							JSONObject jb = new JSONObject(params);
							QuMiOfLog.e(luyiInterface,"jb= "+jb);
							
							String pagelevel = jb.getString("page_level");
							
							QuMiOfLog.i("pagelevel", "pagelevel ="+pagelevel);
							
							// A "list" page_level means the top of the wall, so Back closes the
							// activity. Any other value is a detail page: the WebView steps back,
							// and currentPage becomes 1 so a later hardware Back closes.
							if(String.valueOf(pagelevel).equalsIgnoreCase("list")){
								//进行页面返回、
								QuMiOfLog.i("list", "return to app");
								currentPage = 0;
								finish();
							}else{
								QuMiOfLog.i("view", "return to list");
								currentPage = 1;
								// goBack is posted because this method does not run on the UI
								// thread.
								mHandler.post(mGoBack);
							}
				        }catch(JSONException e){
				        	Log.i("qumi返回", "解析json错误");
				        }
						
					} else {
					QuMiOfLog.i(luyiInterface, "action= other action");
					// An unknown action does nothing and returns null.
					return null;
				}
			return null; 
		
		}


		/**
		 * Opens the installer for qumi/<appName2>.apk on external storage. The file is the one
		 * named by the latest download action, not by a parameter.
		 */
		private void openApk() {
			QuMiOfLog.i("openApk", "将要打开进行安装");
			//安装apk
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"/qumi/"+appName2+".apk")), "application/vnd.android.package-archive");
			startActivity(intent);
		}
		
	    /**
	     * A package counts as installed when PackageManager returns info for it;
	     * NameNotFoundException means not installed. When installed, it also sets the page button
	     * for adId to state 1.
	     */
	    private boolean checkExists(String packageName,String adId)
	    {
            PackageInfo packageInfo = null;
    		try {
    			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
    		} catch (PackageManager.NameNotFoundException e) {
    			packageInfo = null;
    		}
    		if (packageInfo == null) {
                QuMiOfLog.i("checkExists", "安装检查结果:没有安装"+packageName);
    			return false;
    		} else {
            	//改变按钮状态
				if (webView != null) {
					loadUrlOnUiThread("javascript:updateState("+adId+", 1)");
					QuMiOfLog.i("即将通知服务器更改状态", "通知服务器更改应用按钮状态");
	                QuMiOfLog.e("checkExists", "安装检查结果:已经安装"+packageName);
				}
    			return true;
    		} 
    		  
		}

		
		//激活通知
		private void anAppAct(final int actCount){
			// Runs on its own thread because connectToURL blocks. mAppId and appName2 are read
			// when the thread runs, so a newer download action in between changes what is
			// reported.
			new Thread(new Runnable(){
				public void run(){
					QuMiOfLog.i("anAppAct", "start active announce");
				
					QuMiOfLog.i("anAppAct", "starting actived announce...");
					
					String connectURLParams = QuMiOfConnectCore.getURLParams();
					//ad_id
					connectURLParams += "&" ;
					connectURLParams += "ad_id="+mAppId+"&";
					// Here ad_subject carries the APK file base name. The receiver path sends the
					// parsed app_name instead.
					connectURLParams +="ad_subject="+appName2+"&";
					connectURLParams +="active_count="+actCount+"&";
				    String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/actived?" , connectURLParams ); 
				    QuMiOfLog.i("anAppAct", "request url = http://exp.qumi.com/api/sdk/wallboard/stat/actived?" + connectURLParams);
				    QuMiOfLog.i("anAppAct", "result = "+result);
				    //返回为null
					if(result==null){
						QuMiOfLog.i("qumi直接打开发送激活通知", "通知失败或者无返回");
					}else{
						//正常获取返回数据，json数据解析
						try
						{
							// A reply must have the form {state, data:{return_point, point}}. A
							// missing field throws JSONException, the notice is treated as not
							// sent, and actcount stays unchanged.
							JSONObject objAnnounceactived = new JSONObject(result);
							
					    	String status = objAnnounceactived.getString("state");
			                JSONObject jdata = new JSONObject(objAnnounceactived.getString("data"));
	                		String whethergive = jdata.getString("return_point");
					    	int mgivepoint = jdata.getInt("point");
					    	
					    	if(status.equalsIgnoreCase("success")){
					    		

								QuMiOfLog.e("qumi发送激活通知", "激活通知 成功 " );
								
				        		SharedPreferencesHelper appactcd = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
								// actcount grows only on success, so the next notice reports one
								// more, for example 0 and then 1.
								appactcd.putInt(mAppId+"actcount", actCount+1);
				        		
				        		// Points reach the listener only when the server sets return_point
				        		// to "true" and a listener was taken from QuMiOffers in onCreate.
				        		if(whethergive.equalsIgnoreCase("true")){
				        			//发放积分
				        			if (quMiEarnPointsNotify != null){
				        				Log.i("激活成功积分奖励", "激活成功奖励积分");
			                   	 		quMiEarnPointsNotify.earnedQuMiPoints(mgivepoint);
			                    	}else{
			                    		Log.i("赚取积分", "赚取积分出问题了，请联系技术客服");
			                    	}
				        		}else{
				        			Log.i("激积分奖励", "重复的奖励，无需奖励积分");
				        		}

					    	}else if (status.equalsIgnoreCase("error")){
							    	
								Log.i("qumi激活通知", "激活通知 失败 ");
					    	}
				    	}catch (JSONException e) 
				    	{
				    		Log.i("qm激活通知", "json错误的");
				    	}

					}
				}
			}).start();
		}
	
		//文件是否存在
		private boolean fileexist(String appName) {
			
			// Checks only that the file exists: a partly written file also counts. This is why
			// callers also consult the dStart and dFinishTime stamps.
			File file = new File(Environment.getExternalStorageDirectory(),"/qumi/"+appName+".apk");
		
		
			if (file.exists()) {
				return true; 
			}
			return false;
		}

		//启动已经安装的app
		 private void runApp(String apppath) {   
		   		// Starts the package's launcher activity from this activity, using the intent
		   		// PackageManager reports for it.
		   		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(apppath);
		   		startActivity(LaunchIntent); 
		   }
		
		//下载文件
		private void downFile(final String downloadUrl, final String adId,final String appName,final int point,final String packageName,final int installPoint,final int activePoint) {

			
			// Created before the thread starts, so down() can either cancel it or hand it to
			// InstallApkCheck.
			final Timer timer3 = new Timer();
					
			QuMiOfLog.i("","---------------------------");
			QuMiOfLog.i("luyi", "downloadUrl = "+downloadUrl);
			QuMiOfLog.i("luyi", "adId = "+adId);
			QuMiOfLog.i("luyi", "appName = "+appName);
			QuMiOfLog.i("luyi", "point = "+point);
			QuMiOfLog.i("luyi", "packageName = "+packageName);
			QuMiOfLog.i("","---------------------------");
			
			// Each call starts its own download thread. Its parameters are final copies, so later
			// download actions do not change what this thread saves or reports.
			new Thread() {

				public void run() {
					
					//提示开始下载，并记录下载开始时间
					mHandler.post(mMakeNotice);
					
					// Stamps state 1 and dStart before any network work. Checkstate and a repeated
					// download action then treat this app as downloading for the next 50 seconds.
					SharedPreferencesHelper appstats = new SharedPreferencesHelper(QMOfsActivity.this,"qumiAppStats");
					appstats.putInt(appName+"", 1);
					appstats.putLong(appName+"dStart", System.currentTimeMillis());
					
					
					//appname2 开始下载状态为1.
					//appname2:xxx=1							
					QuMiOfLog.i("appname2开始下载", "appName "+appName+" = 1");
					
					// The whole response body is streamed into qumi/<appName>.apk on external
					// storage.
					HttpClient client = new DefaultHttpClient();
					
					HttpGet get = new HttpGet(downloadUrl);

					HttpResponse response;
					try {
						response = client.execute(get);
						HttpEntity entity = response.getEntity();
						entity.getContentLength();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {

							File file = new File(Environment.getExternalStorageDirectory(),
									"/qumi/"+appName+".apk");

							// mkdirs is tried only when the target file is missing; an existing
							// file is overwritten in place by FileOutputStream.
							if (!file.exists()) {
								File file2 = new File(Environment.getExternalStorageDirectory(),
								"/qumi");
								file2.mkdirs();
							}
							
							fileOutputStream = new FileOutputStream(file);

							// Copies in 1 KB chunks until read returns -1, which marks the end of
							// the stream.
							byte[] buf = new byte[1024];
							int ch = -1;
							int count = 0;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
								count += ch;
								
							}
						}

						fileOutputStream.flush();
						fileOutputStream.close();
						
							// Runs only after the file has been flushed and closed, so the
							// installer never opens a half-written file from this path.
							down();
					} catch (ClientProtocolException e) {
						Log.i("ClientProtocolException", "下载服务器ClientProtocolException");
						// On any protocol or I/O failure, the partial file is removed. A later tap
						// then finds no file and downloads again, instead of waiting on an old
						// start stamp.
						downFailed();
					} catch (IOException e) {
						Log.i("IOException", "IOException");
						downFailed();
					}
				}

				//下载失败：删掉没下完的文件，提示用户
				private void downFailed() {
					new File(Environment.getExternalStorageDirectory(), "/qumi/"+appName+".apk").delete();
					mHandler.post(mDownloadFailed);
				}

				
				//处理检查结果,通知服务器，并进行安装程序
				private void down(){

					//记录下载完成时间					
					SharedPreferencesHelper appstats = new SharedPreferencesHelper(QMOfsActivity.this,"qumiAppStats");
					// The finish time is written first, so from here on checkstate reports 2 and
					// the download action opens the installer instead of downloading.
					appstats.putLong(appName+"dFinishTime", System.currentTimeMillis());
					
					// Reports the download before the installer opens, so the downloaded notice is
					// sent even if the user dismisses the install.
					onDownSucc();
					
					//激活安装
					openApk();
					
					//检查文件是否安装
					boolean exists = false;
					
					QuMiOfLog.i("临时", "appName = "+appName);
					QuMiOfLog.i("临时", "packageName ="+packageName);
					
		    		// Checked right after the installer is started, which usually finds the
		    		// package absent and falls through to the polling timer.
		    		exists = checkExists(packageName,adId);
		    		
		    		if(exists){
		    			
		    			QuMiOfLog.i("announceInstalledT", "start to announceInstalledT");
		    			
		        		SharedPreferencesHelper appinsc = new SharedPreferencesHelper(QMOfsActivity.this,"qumiinsan");
		        		String tempStrInsAn = appinsc.getValue(adId+"anins"); 
		        		//改变按钮状态
						if (webView != null) {
							loadUrlOnUiThread("javascript:updateState("+adId+", 1)");
							QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+adId);
						}
		        		if(tempStrInsAn == null ){
		        			QuMiOfLog.i("equal", "equal 安装检查字符串检查  null");
			    			//没被通知过
			    			announceInstalledT(installPoint);
		        		}else if(tempStrInsAn.equalsIgnoreCase("1")){
			    			QuMiOfLog.i("equal", "equal 安装检查字符串检查 通知已经发送过");
		        		}
			    		
		        		
			    		QuMiOfLog.i("lyyi", "即将取消timer3");
		        		timer3.cancel();
		    		}else{
		    			//定时检查 timerTask异步
	    			QuMiOfLog.i("announceInstalledT", "not exist no need to announceInstalledT");
	    				QuMiOfLog.i("临时断电", "临时断点");
	    		// InstallApkCheck polls after 5 seconds and then every 20 seconds, and cancels
	    		// timer3 itself once the package is present and a notice has been attempted or was
	    		// already confirmed.
	    		timer3.schedule(new InstallApkCheck(packageName,adId,installPoint,timer3), 5000, 20000);
	    		QuMiOfLog.i("临时断电", "临时断点");
		    		}
		    		
				}
				
				
				//打开安装
				private void openApk() {
					QuMiOfLog.i("openApk", "将要打开进行安装");
					//安装apk
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Uses this download's own appName rather than the shared appName2, so an
					// overlapping download action cannot redirect the installer to a different
					// file.
					intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"/qumi/"+appName+".apk")), "application/vnd.android.package-archive");
					 startActivity(intent);
				}
				
				
				// Marks state 2 in qumiAppStats, sets the page button to 2, and reports the
				// download on a separate thread whose reply is only logged.
				private void onDownSucc() {
						QuMiOfLog.i(luyiInterface, "download finished start to announce");
						
						QuMiOfLog.i("luyi", "mAppId onDownSucc= "+adId);
						QuMiOfLog.i("luyi", "appName2 onDownSucc= "+appName);
						
						QuMiOfLog.i("luyi", "--------------开始发送下载完成通知----------------");
						

						//appname2:xxx=2							
						//appNamed 应用下载完成状态标记
						SharedPreferencesHelper appstats = new SharedPreferencesHelper(QMOfsActivity.this,"qumiAppStats");
						appstats.putInt(appName+"", 2);
						
						QuMiOfLog.i("appName2下载完成", "appName2:"+appName+"=2");

						
						//改变按钮状态
						if (webView != null) {
							QuMiOfLog.e("1111","222222发送状态2:已下载未安装");
							loadUrlOnUiThread("javascript:updateState("+adId+", 2)");
							QuMiOfLog.e("1111","222222发送状态2:已下载未安装");
						}
						
						//线程
						new Thread(new Runnable(){
							public void run(){
								QuMiOfLog.i("announce downloaded", "starting downloaded announce...");
								
								String connectURLParams = QuMiOfConnectCore.getURLParams();
								//ad_id
								connectURLParams += "&" ;
								connectURLParams += "ad_id="+adId+"&";
								connectURLParams +="ad_subject="+appName+"&";

							    // The blocking request stays off the download thread, so down()
							    // can open the installer without waiting for the server.
							    String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/downloaded?" , connectURLParams ); 
							    QuMiOfLog.i("announce downloaded", "request url = http://exp.qumi.com/api/sdk/wallboard/stat/downloaded?" + connectURLParams);
							    QuMiOfLog.i("announce downloaded", "result = "+result);

							}
						}).start();

					}
			}.start();

		}
		
		//告知服务端安装
		private void announceInstalledT(final int installPoint){
			// Runs on the caller's thread and blocks on the network: from the bridge thread in
			// dispatch and from the download thread in down(). Any failure, malformed JSON
			// included, is only logged and leaves the anins flag unset, so a later check can
			// retry.
			try{
				
				String connectURLParams = QuMiOfConnectCore.getURLParams();
				//ad_id
				connectURLParams += "&" ;
				connectURLParams += "ad_id="+mAppId+"&";
				connectURLParams +="ad_subject="+appName2+"&";
				
				
			    // Sends the ad id and file name from the latest download action (mAppId,
			    // appName2), not values passed in.
			    String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/installed?" , connectURLParams  );
				QuMiOfLog.i("安装检查首次检查", "通知url= http://exp.qumi.com/api/sdk/wallboard/stat/installed?"+connectURLParams);
				QuMiOfLog.i("安装检查首次检查", "通知返回的结果result = "+result);

			    //返回为null
				if(result==null){
					QuMiOfLog.i("qumi发送安装通知", "通知失败或者无返回");
				}else{
					//正常获取返回数据
					{
						// The expected reply has the same shape as the activation reply: state,
						// plus data holding return_point and point.
						JSONObject objAnnounceInstalled = new JSONObject(result);
						
				    	String status = objAnnounceInstalled.getString("state");
		                JSONObject jdata = new JSONObject(objAnnounceInstalled.getString("data"));
                			String whethergiveins = jdata.getString("return_point");
				    	int givepoint = jdata.getInt("point");
				    	if(status.equalsIgnoreCase("success")){
							QuMiOfLog.e("qumi发送安装通知", "安装通知 成功 " );

							
							//存储安装检查字符串，为1
			        		SharedPreferencesHelper appinsd = new SharedPreferencesHelper(QMOfsActivity.this,"qumiinsan");
			        		appinsd.putValue(mAppId+"anins", "1");
							
			        		SharedPreferencesHelper appins = new SharedPreferencesHelper(QMOfsActivity.this,"qumiinsan");
			        		appins.putValue(mAppId+"anins", "1");

			        		
			        		
				    		// Points are granted only when the server says return_point is "true".
				    		// A success without it still sets the flag, so no further install
				    		// notice is sent.
				    		if(whethergiveins.equalsIgnoreCase("true")){
				    			
					        	if (quMiEarnPointsNotify != null){
        				    		QuMiOfLog.i("安装成功积分奖励", "安装成功奖励积分: "+givepoint);
               	                	quMiEarnPointsNotify.earnedQuMiPoints(givepoint);
				        		}else{
				        			QuMiOfLog.i("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
				        		}

			        		}else{
				    			Log.i("安装积分奖励", "无需奖励 ");
			        		}
				    	}else if (status.equalsIgnoreCase("error")){
								QuMiOfLog.i("qumi发送安装通知", "安装通知 失败 ");
				    	}
			    	}
				}
			}catch(Exception e){
					// Exceptions end up here, including a null pointer from a missing listener
					// field; nothing is retried at this point.
					Log.i("qumi", "通知安装时出现错误");
			}
		}
		

		
	}
	
	
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	}		
	
	
	@Override
	protected void onDestroy()
	{
		// Unregistering pairs with the registerReceiver call in onCreate; a receiver left
		// registered at destroy would be reported as leaked by the platform.
		super.onDestroy();
		QuMiOfLog.i("will", "now destroy");
		//注销广播
		unregisterReceiver(packageReceiver);
	   
		QuMiOfLog.i("will", "now destroy");
	}
	
	//定时检查应用是否安装，安装后通知服务器
	public class InstallApkCheck extends TimerTask
	{
		private String myadid;
		private String packageName;
		private int point;
		private boolean exFlg;
		/**
		 * The Timer that runs this task; cancelling it ends the polling.
		 */
		private Timer timer;

		/**
		 * The install points value is stored on the task object, but finalcheckannounce reports
		 * using only the ad id and package name.
		 */
		public InstallApkCheck(String packageName,String advertiseId,int minstallpoint,Timer timertemp)
		{
			this.packageName = packageName;
			myadid = advertiseId;
			point = minstallpoint;
			exFlg = false;
			timer = timertemp;
		}

		/**
		 * Each tick checks whether the package is installed. Once it is, the task sets the page
		 * button to 1, then either sends the install notice (no flag yet) or cancels the timer
		 * (flag already "1"). Until then, the tick does nothing.
		 */
		public void run()
		{
			boolean exists = false;
			if (!exFlg)
			{
				QuMiOfLog.i("安装检查", "即将进行安装检查");
				// Uses the task's own checkExists, which does not touch the page, so the button is
				// only updated in the branch below.
				exists = checkExists(packageName);
				if (exists)
				{
					//改变按钮状态
					if (webView != null) {
						QuMiOfLog.e("1111","111111");
						loadUrlOnUiThread("javascript:updateState("+myadid+", 1)");
						QuMiOfLog.e("1111","111111");
					}
					SharedPreferencesHelper appinscb = new SharedPreferencesHelper(QMOfsActivity.this,"qumiinsan");
					String tempStrInsAn = appinscb.getValue(myadid+"anins");
					if(tempStrInsAn == null ){
						QuMiOfLog.i("equal", "equal 安装检查字符串检查  null");
						//没被通知过
						finalcheckannounce();
					}else if(tempStrInsAn.equalsIgnoreCase("1")){
						QuMiOfLog.i("equal", "equal 安装检查字符串检查 通知已经发送过");
						if (timer != null)
						{
							timer.cancel();
						}
					}
				}
			}
		}

		/**
		 * A plain installed test, without the page update that the bridge's checkExists performs.
		 */
		private boolean checkExists(String packageName)
		{
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
			}
			if (packageInfo == null) {
				QuMiOfLog.i("checkExists", "安装检查结果:没有安装"+packageName);
				return false;
			}
			QuMiOfLog.i("checkExists", "安装检查结果:已经安装"+packageName);
			return true;
		}

		//告知服务端安装，完成后取消定时器
		private void finalcheckannounce(){
			// Sends the install notice with the package name as ad_subject. The timer is cancelled
			// after the attempt whether it succeeded, failed or threw, so polling stops after the
			// first notice attempt.
			try{
				String connectURLParams = QuMiOfConnectCore.getURLParams();
				//ad_id
				connectURLParams += "&" ;
				connectURLParams += "ad_id="+myadid+"&";
				connectURLParams +="ad_subject="+packageName+"&";

			    String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/installed?" , connectURLParams  );
				QuMiOfLog.i("安装通知", "安装通知result = "+result);

				if(result==null){
					QuMiOfLog.i("qumi发送安装通知", "fffff通知失败或者无返回");
				}else{
					JSONObject objAnnounceInstalled = new JSONObject(result);
			    	String status = objAnnounceInstalled.getString("state");
	                JSONObject jdataa = new JSONObject(objAnnounceInstalled.getString("data"));
	                String whethergiveins = jdataa.getString("return_point");
			    	int givepoint = jdataa.getInt("point");
			    	if(status.equalsIgnoreCase("success")){
						QuMiOfLog.e("qumi发送安装通知", "fffff安装通知 成功  最终检查1" );
		        		SharedPreferencesHelper appins = new SharedPreferencesHelper(QMOfsActivity.this,"qumiinsan");
		        		appins.putValue(myadid+"anins", "1");
			    		if(whethergiveins.equalsIgnoreCase("true")){
				        	if (quMiEarnPointsNotify != null){
				        		QuMiOfLog.i("积分奖励", "安装成功积分奖: "+givepoint);
				        		quMiEarnPointsNotify.earnedQuMiPoints(givepoint);
			        		}else{
			        			QuMiOfLog.i("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
			        		}
		        		}else{
			    			Log.i("安装积分奖励final", "无需奖励 ");
		        		}
			    	}else if (status.equalsIgnoreCase("error")){
						QuMiOfLog.i("qumi发送安装通知", "ffffff安装通知 失败2 ");
			    	}
				}
			}catch(Exception e){
				QuMiOfLog.i("qumi发送安装通知", "ffffff安装通知 发送 失败3 ");
			}
			// Cancelling from inside a running task is allowed: the current run finishes and no
			// later run is scheduled.
			if (timer != null)
			{
				timer.cancel();
			}
		}
	}
	  
    /**
     * Receives every package installed while the activity is registered, but only acts on packages
     * that a download action stored in qumiads.
     */
    public class PackageReceiverTest extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) 
        {
            // The action is checked again even though the filter already limits it to
            // PACKAGE_ADDED.
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))
            {
                // getDataString gives "package:com.example.app"; removing the 8-character
                // "package:" prefix leaves "com.example.app".
                String packageName = intent.getDataString();
                //去掉路径
                packageName = packageName.substring("package:".length());     

                QuMiOfLog.i("PackageReceiverTest", "--------广播接收到被安装的包的路径:------" + "packageName = intent.getDataString().substring(8) = "+packageName); 
                
                QuMiOfLog.i("对包路径进行操作","包路径为: "+packageName);
                
                QuMiOfLog.i("将要解析广告信息","包括被激活的广告id,应用名称等");

               
                
        		
             
					//读取保存的应用信息
					
					SharedPreferencesHelper actparams = new SharedPreferencesHelper(QMOfsActivity.this,"qumiads");
					
					// The raw params string saved by the download action for this package, or null
					// when this package never came from the wall.
					String paramsStr = actparams.getValue(packageName+"");
					QuMiOfLog.i("读取字符串","读取到的字符串为: "+paramsStr);
					
					JSONObject mParamsObject;

					int adidActive =0;
					String adNameActive =null;
					//新增变量参数
					int mactivePoint = 0;
					
					// A null entry means the installed package is not one of the wall's offers, so
					// nothing is launched or reported.
					if(paramsStr!=null){
						//打开应用：只打开积分墙推广的应用
						Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
						if (mIntent != null) {
							context.startActivity(mIntent);
						}
						try
						{
					    	//解析出参数
							mParamsObject = new JSONObject(paramsStr);
							// On a JSON error, adidActive stays 0, adNameActive stays null and the
							// points stay 0, and processing continues with those values.
							adidActive = mParamsObject.getInt("ad_id");
							adNameActive = mParamsObject.getString("app_name");
						
							JSONObject jbpoint = new JSONObject(mParamsObject.getString("steps_point"));
							QuMiOfLog.e("PackageReceiverTest",	"jbpoint= "+jbpoint);
							
							JSONArray jarra = jbpoint.getJSONArray("active");
							
					    	QuMiOfLog.i("jarr", "jarr = "+jarra);
							mactivePoint = jarra.getInt(0);
						
					    	QuMiOfLog.i("jarr", "activePoint = "+mactivePoint);
							QuMiOfLog.e("PackageReceiverTest","mactivePoint= "+mactivePoint);
							
							
							QuMiOfLog.i("adidActive", "adidActive = "+adidActive);
							QuMiOfLog.i("adNameActive", "adNameActive = "+adNameActive);

						}
	                	catch (JSONException e)
	                	{
	                		Log.i("解析被安装的应用", "出现json错误");
	                	}
	                
		        		//安装检查
		                boolean runflg = false;
		        		// checkRun runs right after startActivity, which returns before the
		        		// launched app is running, so the scan may not find it yet. In that case
		        		// ActApkCheck retries later.
		        		QuMiOfLog.i("被检查的app", packageName+"");

		        		//直接运行被检查的应用
		        		runflg = checkRun(packageName);//是否直接运行成功
		        		if(runflg){
		        			QuMiOfLog.i("announceactived", "start to announceactived");
								//点击后存活，通知服务器
							int actcount;//激活通知次数
				    		long acttime;//上次激活通知时间
				    		
							// Same qumiactan counters as the bridge's launch branch, keyed by ad
							// id.
							SharedPreferencesHelper appactc = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
		                	actcount = appactc.getInt(adidActive+"actcount");
		                	acttime = appactc.getLong(adidActive+"acttime");
		                	
							QuMiOfLog.i("actcount", "actcount = "+actcount);
				    		QuMiOfLog.i("acttime", "acttime = "+acttime);
				    		QuMiOfLog.i("时间差", "间隔 = "+(System.currentTimeMillis()-acttime));

							//改变按钮状态
							if (webView != null) {
								// Called directly rather than through loadUrlOnUiThread, because
								// onReceive runs on the main thread for a receiver registered
								// without a Handler.
								webView.loadUrl("javascript:updateState("+adidActive+", 1)");
								QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+adidActive);
							}
			        		
			        		// Shares the 10-second acttime stamp with the bridge and ActApkCheck,
			        		// so a notice one of them sent moments earlier is not repeated here.
			        		if((System.currentTimeMillis()-acttime)>=10000){
			        			//超过10秒，发送激活通知
								QuMiOfLog.i("直接运行应用 激活发送", "距离上次激活发送时间大于10秒，发送激活通知");
								SharedPreferencesHelper appactcd3 = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
				        		appactcd3.putLong(adidActive+"acttime", System.currentTimeMillis());
				        		announceact(adidActive,adNameActive, packageName, mactivePoint,actcount);
			        		}else{
								Log.i("直接运行应用 激活发送", "距离上次激活时间小于10秒");
			        		}
			        		
			        		// A poller left by an earlier install is stopped now that activation
			        		// has been seen.
			        		if (timer2 != null) {
			        			QuMiOfLog.i("modify", "即将取消timer2");
			        			timer2.cancel();
			        		}
		        		}else{
							QuMiOfLog.i("announceactived", "not actived no need to announceactived");
							// timer2 is a single field for the whole activity: the timer stored
							// here is the one that announceact and ActApkCheck later cancel.
							timer2 = new Timer();
							ActApkCheck actApkCheck2 = new ActApkCheck(packageName,adidActive+"",mactivePoint,adNameActive);
							// Polls for activation after 5 seconds and then every 20 seconds until
							// a notice is attempted.
							timer2.schedule(actApkCheck2, 5000, 20000);
					   	}
					}else{
						QuMiOfLog.i("读不到参数", "安装的不是我们平台的应用");
					}
                }
            }
        
        //激活通知
        private void announceact(final int adidActive1, final String adNameActive1, String packageName1, int mactivePoint1, final int actcount2){
			// Same request and reply handling as anAppAct, but with values passed in. It cancels
			// timer2 after the attempt whatever the outcome.
			new Thread(new Runnable(){
				public void run(){
					QuMiOfLog.i("run", "start active announce");
					QuMiOfLog.i("run", "mappid="+adidActive1);
					QuMiOfLog.i("announce actived", "starting actived announce...");
					
					String connectURLParams = QuMiOfConnectCore.getURLParams();
					//ad_id
					connectURLParams += "&" ;
					connectURLParams += "ad_id="+adidActive1+"&";
					connectURLParams +="ad_subject="+adNameActive1+"&";
					// Unlike the other builders, active_count is the last pair and has no trailing
					// ampersand.
					connectURLParams +="active_count="+actcount2;
					
				    String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/actived?" , connectURLParams ); 
				    QuMiOfLog.i("announce actived", "request url = http://exp.qumi.com/api/sdk/wallboard/stat/actived?" + connectURLParams);
				    QuMiOfLog.i("announce actived", "result = "+result);
					// A null reply only logs; the counter is not advanced, but timer2 is still
					// cancelled below.
					if(result==null){
						Log.i("qumi激活通知", "通知失败或者无返回");
					}else{
						//正常获取返回数据，json数据解析
						try
						{
							JSONObject objAnnounceactived = new JSONObject(result);
					    	String status = objAnnounceactived.getString("state");
			                JSONObject jdata = new JSONObject(objAnnounceactived.getString("data"));
	                		String whethergive = jdata.getString("return_point");
					    	int mgivepoint = jdata.getInt("point");
					    	
					    	if(status.equalsIgnoreCase("success")){
								QuMiOfLog.e("qumi发送激活通知", "激活通知 成功 " );
				        		SharedPreferencesHelper appactcd = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
								appactcd.putInt(adidActive1+"actcount", actcount2+1);
				        		
				        		if(whethergive.equalsIgnoreCase("true")){
				        			//发放积分
				        			if (quMiEarnPointsNotify != null){
				        				Log.i("激活成功积分奖励", "激活成功奖励积分: "+adidActive1);
			                   	 		quMiEarnPointsNotify.earnedQuMiPoints(mgivepoint);
			                    	}else{
			                    		QuMiOfLog.i("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
			                    	}
				        		}else{
				        			Log.i("激活积分奖励", "无需奖励积分 ");
				        		}
					    	}else if (status.equalsIgnoreCase("error")){
								Log.i("qumi激活通知", "激活通知 失败 ");
					    	}
				    	}catch (JSONException e) 
				    	{
				    		Log.i("激活通知时", "json错误");
				    	}
					}
					
					// Cancelling here ends any activation poller, including one started for a
					// different install, since all of them share timer2.
					if (timer2 != null)
		            {
						timer2.cancel();
		            }
				}
			}).start();
        }
        
        //检查应用是否在最近运行的任务中
        private boolean checkRun(String appNameRun)
        {
        	// Lists up to 64 recent tasks, resolves each task's base intent to its package and
        	// compares it case-insensitively with the target. It returns true on the first match
        	// and false when none matches. A SecurityException shows a Toast and returns false.
        	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        	PackageManager pm = getPackageManager();
        	boolean runListFlg = false;
        	try {
        		// The 0 flag asks for recent tasks with no extra filtering options.
        		List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(64, 0);
        		for (ActivityManager.RecentTaskInfo ti : list) {
        			Intent intent1 = ti.baseIntent;
        			ResolveInfo resolveInfo = pm.resolveActivity(intent1, 0);
        			if (resolveInfo != null) {
        				String runningPackage = resolveInfo.activityInfo.packageName;
        				int mId = ti.id;
        				QuMiOfLog.i(mId+"", "packagename= "+runningPackage);
        				QuMiOfLog.i("runningPackage", "被检查的手机应用packagename ="+runningPackage);
        				QuMiOfLog.i("appNameRun", "目标应用名称 ="+appNameRun);
        				// A package matches if any recent task's base activity belongs to it, not
        				// only the task in front.
        				if (runningPackage.equalsIgnoreCase(appNameRun)) {
        					QuMiOfLog.i("检查相等", "equal");
        					runListFlg = true;
        					return runListFlg;
        				}
        				QuMiOfLog.i("检查不等", "not equal");
        			}
        		}
        		return runListFlg;
        	} catch (SecurityException se) {
        		// Permission failures are reported to the developer through the log and a Toast
        		// that names AndroidManifest.xml.
        		Log.i("SecurityException", "SecurityException,perhaps u have no permission");
        		Toast.makeText(getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_SHORT).show();
        	}
        	return runListFlg;
        }
        
        /**
         * Activation poller scheduled on timer2. Each tick scans recent tasks for the package and,
         * when it finds it, marks the button and sends a throttled activation notice.
         */
        public class ActApkCheck extends TimerTask
        {
    		/**
    		 * The activation points are kept with the task, while the notice itself sends the ad
    		 * id, name and count.
    		 */
    		private int actadpoint = 0;
            private String packageName,myadid,adNameActived;
            private boolean exFlg;
            public ActApkCheck(String packname,String  advertiseId,int activePoint,String adName)
            {
                packageName = packname;
                myadid = advertiseId;
                exFlg = false;
                
                //新增参数
                actadpoint = activePoint;
                adNameActived = adName;
            }
            /**
             * While the package has not been seen, each tick only logs; polling continues until a
             * notice thread cancels timer2.
             */
            public void run()
            {
    			//激活检查
                QuMiOfLog.i("激活检查", "进行激活检查");
                
        		boolean exists = false;
        		if (!exFlg)
                {
        			//检查
        			exists = checkRun(packageName);
                    // Seen in recent tasks counts as activated here, regardless of how long the
                    // app ran.
                    if (exists)
                    {
                            QuMiOfLog.i("激活检查", "激活检查结果:已经激活");
                            
                            QuMiOfLog.e("激活检查", "扫描线程最终检查到激活,发送通知");
                            
            				//被激活，告知服务器 
                    		SharedPreferencesHelper appactc = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
                    		
                    		
                    		//改变按钮状态
							if (webView != null) {
								// Goes through loadUrlOnUiThread because TimerTask runs on the
								// Timer's own thread, where WebView calls are not allowed.
								loadUrlOnUiThread("javascript:updateState("+myadid+", 1)");
								QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+myadid);
							}
                    		
            	    		int actcount;//激活通知次数
            	    		long acttime;//上次激活通知时间
            	    		
            	    		actcount = appactc.getInt(myadid+"actcount");
            	    		acttime = appactc.getLong(myadid+"acttime");
            	    		
            	    		
            	    		QuMiOfLog.i("actcount", "actcount = "+actcount);
            	    		QuMiOfLog.i("acttime", "acttime = "+acttime);
            	    		QuMiOfLog.i("时间差", "间隔 = "+(System.currentTimeMillis()-acttime));

							// The 10-second gap uses the acttime stamp shared with the receiver
							// and bridge. For example, a stamp 4,000 ms old means another path has
							// just sent a notice, so this tick sends nothing.
							if((System.currentTimeMillis()-acttime)>=10000){
								//超过10秒，发送激活通知
								QuMiOfLog.i("安装后扫描到激活", "发送通知");
								SharedPreferencesHelper appactcd3 = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
				        		appactcd3.putLong(myadid+"acttime", System.currentTimeMillis());
								announceactintimertask(actcount);
				        	}else{
								Log.i("激活", "距离上次激活发送时间小于10秒");
				        	}
                    }else{
                    	QuMiOfLog.i("激活检查", "扫描线程激活检查结果:尚未激活");
                    }
                }
            }
            
    		//激活通知
    		private void announceactintimertask(final int actCount){
    			// Same request as announceact, but with the values kept on the task object.
    			new Thread(new Runnable(){
    				public void run(){
    					QuMiOfLog.i("run", "start active announce");
    					
    					QuMiOfLog.i("run", "mappid="+myadid);
    					
    					QuMiOfLog.i("announce actived", "starting actived announce...");
    					
    					String connectURLParams = QuMiOfConnectCore.getURLParams();
    					//ad_id
    					connectURLParams += "&" ;
    					connectURLParams += "ad_id="+myadid+"&";
    					connectURLParams +="ad_subject="+adNameActived+"&";

    					connectURLParams +="active_count="+actCount;
    					
    				    String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/actived?" , connectURLParams ); 
    				    QuMiOfLog.i("announce actived", "request url = http://exp.qumi.com/api/sdk/wallboard/stat/actived?" + connectURLParams);
    				    QuMiOfLog.i("announce actived", "result = "+result);
    				    //返回为null
    					if(result==null){
    						Log.i("qumi发送激活通知", "通知失败或无返回");
    					}else{
    						//正常获取返回数据，json数据解析
    						try
    						{
    							JSONObject objAnnounceactived = new JSONObject(result);
    					    	String status = objAnnounceactived.getString("state");//激活通知的状态，success或者error
    			                JSONObject jdata = new JSONObject(objAnnounceactived.getString("data"));
    	    	                String whethergiveins = jdata.getString("return_point");
    	    					int givepoint = jdata.getInt("point");
    					    	
    					    	if(status.equalsIgnoreCase("success")){
    								Log.i("qumi发送激活通知扫描", "激活通知 成 功 ");
    				        		SharedPreferencesHelper appactcd = new SharedPreferencesHelper(QMOfsActivity.this,"qumiactan");
    								appactcd.putInt(myadid+"actcount", actCount+1);
    				        		
    				        		if(whethergiveins.equalsIgnoreCase("true")){
    				        			//发放积分
    				        			if (quMiEarnPointsNotify != null){
    				        				Log.i("激活奖励", "激活成功奖励积分: "+givepoint);
    			                   	 		quMiEarnPointsNotify.earnedQuMiPoints(givepoint);
    			                    	}else{
    			                    		Log.i("Notify", "e请联系技术客服+");
    			                    	}
    				        		}else{
    				        			Log.i("激活积分奖励c", "无需奖励c ");
    				        		}
    					    	}else if (status.equalsIgnoreCase("error")){
    								Log.i("qm激活通知", "激活通知 失败 ");
    					    	}
    				    	}catch (JSONException e) 
    				    	{
    				    		e.printStackTrace();
    				    	}
    					}
    					
    					// Cancelling timer2 after the attempt, successful or not, ends this
    					// poller.
    					if (timer2 != null)
    		            {
    						timer2.cancel();
    		            }
    				}
    			}).start();
    		}
            
        }
    }
	
	
    /**
     * Handles page lifecycle for the wall: shows the spinner while loading, swaps in an error
     * screen on failure, and decides which links stay inside the WebView.
     */
    private class QMWebViewClient extends WebViewClient {

    	/**
    	 * Brings the spinner above the WebView at each page start; onPageFinished hides it again.
    	 */
    	public void onPageStarted(WebView webView, String url, Bitmap bmp) {
    		progressBar.setVisibility(View.VISIBLE);
    		progressBar.bringToFront();
        }

    	/**
    	 * Replaces the whole content view, WebView included, with centred error text on white;
    	 * currentPage is left unchanged.
    	 */
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    	{
			Log.i("error", "error occured loading url");
			RelativeLayout layout = new RelativeLayout(QMOfsActivity.this);	
			TextView mTextView =new TextView(QMOfsActivity.this);
			mTextView.setText("***连接失败,请检查网络或返回重试***");
		    RelativeLayout.LayoutParams textParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    textParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(mTextView, textParams1);
			layout.setBackgroundColor(Color.WHITE);
			setContentView(layout);
    	}
    	
    	/**
    	 * currentPage 2 means a page is showing, so the next hardware Back steps back inside the
    	 * WebView.
    	 */
    	public void onPageFinished(WebView webView, String url) { 
    		currentPage = 2;
    		progressBar.setVisibility(View.GONE);
    	}

        /**
         * URLs containing TJC_BASE_REDIRECT_DOMAIN are loaded in this WebView; any other URL goes
         * to an outside ACTION_VIEW handler. Returning true in both cases means the WebView never
         * navigates to the URL by itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	QuMiOfLog.i(TAPJOY_OFFERS,"URL = ["+url+"]");
        	
        	QuMiOfLog.i(LUYI,"shouldoverrideurlloading");
        	
        	if(url.contains(QuMiOfConstants.TJC_BASE_REDIRECT_DOMAIN)){
        		QuMiOfLog.e(LUYI,"shouldoverrideurlloading123456789aaaaaaaaaaaaaaaaaaaaaaa");
				QuMiOfLog.i(TAPJOY_OFFERS,"Open redirecting URL = ["+url+"]");
				view.loadUrl(url);
	            return true;
	        }
	        else {
	        	QuMiOfLog.e(LUYI,"shouldoverrideurlloading222222222222aaaaaaaaaaaaaaaaaaaaaaaa");
	        	QuMiOfLog.i(TAPJOY_OFFERS,"Opening URL in new browser = ["+url+"]");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				// In single-ad mode the activity closes once the link has been handed off; in wall
				// mode the wall stays open behind it.
				QuMiOfLog.i(TAPJOY_OFFERS,"skipOfferWall: "+skipOfferWall);
				if(skipOfferWall)
					finish();
	            return true;
	        }
			
        }
    }
    
    
	/**
	 * Back is consumed in every state. 1 closes the activity; 2 steps back and moves to 1 so a
	 * second Back closes; 0 (no page finished yet) steps back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// The error layout and the detail-to-list back action both leave currentPage at 1.
		if(currentPage == 1){
			QuMiOfLog.i("page", "currentPage = "+currentPage);
			finish();
			return true;
		}else if(currentPage == 2){
			QuMiOfLog.i("page", "currentPage = "+currentPage);
			currentPage = 1;
			webView.goBack();
			return true;
		}else{
			QuMiOfLog.i("error", "there might be some errors, currentPage = "+currentPage);
			webView.goBack();
			return true;
		}


	}	
	
	//提示并下载应用新版本
	private void downFrUrl(final String updateAppName,final String updateUrl) {


		QuMiOfLog.i("1111111", "=========================");	
		QuMiOfLog.e("downFrUrl",updateAppName+"");
		QuMiOfLog.e("downFrUrl",updateUrl+"" );
		QuMiOfLog.i("1111111", "=========================");	
		
		// With no update URL, nothing is shown. "OK" downloads the new APK to qumi/<name>.apk
		// under a spinner and opens the installer; "later" stores the current time so the five-day
		// check in onCreate holds back the next prompt.
		if (updateUrl != null) {
			Dialog dialog = new AlertDialog.Builder(QMOfsActivity.this).setTitle(
					"应用" + updateAppName + "有新版本").setMessage(
					"点确定更新:" + updateAppName + "!")
					.setPositiveButton(
							"确定",
							new DialogInterface.OnClickListener() {
								private ProgressDialog pBar;

								public void onClick(DialogInterface dialog,
										int which) {
									// A new dialog is built on each confirmation, inside the click
									// handler, so downFile can show it on the UI thread before
									// starting the worker thread.
									pBar = new ProgressDialog(QMOfsActivity.this);
									pBar.setTitle("正在下载");
									pBar.setMessage("请稍候...");
									pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									// A button with no Message only dismisses the dialog, so the
									// user can hide it while the download continues.
									pBar.setButton("点击隐藏下载窗口", (Message) null);
									// This calls the listener's own one-argument downFile, not the
									// bridge's seven-argument download method.
									downFile(updateUrl);
								}

								private void downFile(final String url) {
									pBar.show();
									new Thread() {
										public void run() {
											HttpClient client = new DefaultHttpClient();
											HttpGet get = new HttpGet(url);
											HttpResponse response;
											try {
												response = client
														.execute(get);
												HttpEntity entity = response
														.getEntity();
												entity.getContentLength();
												InputStream is = entity
														.getContent();
												FileOutputStream fileOutputStream = null;
												if (is != null) {

													File file = new File(
															Environment.getExternalStorageDirectory(),
															"/qumi/"
																	+ updateAppName
																	+ ".apk");

													if (!file.exists()) {
														File file2 = new File(
																Environment.getExternalStorageDirectory(),
																"/qumi");
														file2.mkdirs();
													}

													fileOutputStream = new FileOutputStream(
															file);

													byte[] buf = new byte[1024];
													int ch = -1;
													int count = 0;
													while ((ch = is.read(buf)) != -1) {
														fileOutputStream.write(
																buf, 0, ch);
														count += ch;

													}
												}

												fileOutputStream.flush();
												fileOutputStream.close();
												// The spinner is cancelled on success and on each
												// caught failure; the installer opens only after the
												// file has been written and closed.
												pBar.cancel();
												installApk();
											} catch (ClientProtocolException e) {
												Log.e("下载出错", "服务器错误");
												pBar.cancel();
											} catch (IOException e) {
												Log.e("下载出错", "下载出错");
												pBar.cancel();
											}
										}

										// Opens the system installer for the update file just
										// written, under the same qumi folder as the offered apps.
										private void installApk() {
											// 安装apk
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setDataAndType(
													Uri.fromFile(new File(
															Environment.getExternalStorageDirectory(),
															"/qumi/"
																	+ updateAppName
																	+ ".apk")),
													"application/vnd.android.package-archive");
											startActivity(intent);

										}

									}.start();
								}
							})
					.setNegativeButton("稍后提醒",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									QuMiOfLog.i("downFrUrl", "cancel ="+ updateAppName);
									//保存时间
									writeTimeCache(updateAppName);
									// Declining only postpones the prompt; nothing is downloaded
									// and no file is touched.
									QuMiOfLog.i("版本检查", "用户取消下载");

								}

								// Writes under the update app name in qumiVerCheck, the same key
								// onCreate reads for the five-day gap.
								private void writeTimeCache(String updateAppName) {
									// 记录更新时间
									QuMiOfLog.i("curDate","当前时间秒数 = "+ System.currentTimeMillis());
									SharedPreferencesHelper spversioncheck = new SharedPreferencesHelper(
											QMOfsActivity.this, "qumiVerCheck");
									spversioncheck.putLong(updateAppName + "",
											System.currentTimeMillis());
								}

								
							}).create();
			// Shown from mUpdateApp on the main thread, about five seconds after onCreate started
			// the wait.
			dialog.show();
		}

	}	
	
    
}
