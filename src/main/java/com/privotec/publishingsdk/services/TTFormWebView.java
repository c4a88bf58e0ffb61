package com.privotec.publishingsdk.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTFormWebView {

	protected static final String TAG = TTFormWebView.class.getSimpleName();
	private WebView mWebView;
	private ViewGroup mMainLayer;
	private Activity mActivity;
	/**
	 * Handlers are keyed by lower-cased type, so a later mapAction with the same type in any case
	 * replaces the earlier one.
	 */
	private Map<String,TTFormAction> mActionMap = new HashMap<String,TTFormAction>();
	private TTFormDelegate mDelegate;
	
	/**
	 * Returns at once, because the view is built later on the UI thread; mActivity is set first so
	 * the close methods can post back to it.
	 */
	protected void start(final String url, Activity activity) {
		mActivity = activity;
		final Activity activity1 = activity;
		
		activity.runOnUiThread(new Runnable () {
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void run() {

				mWebView = new WebView(activity1);

				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.getSettings().setJavaScriptEnabled(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				}
				
				mWebView.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
					mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}

				// Blocked here and unblocked only by closeWebView, not by handleActionClose.
				unityBlockTouches(true);
				mMainLayer = (ViewGroup) activity1.getWindow().getDecorView().getRootView();
				if (mMainLayer != null) {
					mMainLayer.addView(mWebView);

					mWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							Uri uri = Uri.parse(url);

							if (url.startsWith("privotec://")) {
								String response = null;
								String[] params_uri = url.split("\\?");
								
								if (params_uri.length > 1) {
									String get_params = params_uri[1];
									String[] get_params_array = get_params.split("&");
									// look for action param
									for (String param : get_params_array) {
										String[] paramArray = param.split("=");
										try {
											// check for response parameter
											String name = URLDecoder.decode(paramArray[0], "UTF-8");
											if (paramArray.length > 1
													&& name.compareTo("response") == 0) {
												response = URLDecoder.decode(paramArray[1], "UTF-8");
												break;
											}
										} catch (UnsupportedEncodingException e) {
											Log.d(TAG, "failed to encode response, exception: "+e.getMessage());
										}
									}
								}
								// A missing response is still passed on, where parseResponse logs
								// and returns; the URL is consumed either way.
								if (response == null) {
									Log.d(TAG, "not action parameter: "+url);
								}
								parseResponse(response);
								return true;

							}

							return false;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
						}

						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							super.onReceivedError(view, errorCode, description, failingUrl);
						}

					});


					mWebView.loadUrl(url);
					mWebView.requestFocus();
					
				}
			}
		});
	}
	
	/**
	 * Expects JSON such as {"actions":[{"type":"close"},{"type":"openurl","url":"..."}]}. Actions
	 * run in array order, entries that are not objects or lack a type are skipped, and invalid
	 * JSON is only logged.
	 */
	protected void parseResponse(String response) {
		if (response == null) {
			Log.e(TAG, "Response cannot be parsed.");
			return;
		}
        try {
			JSONObject json = new JSONObject(response);
			JSONArray actions = json.optJSONArray("actions");
			if (actions == null || actions.length() <= 0) {
				Log.e(TAG, "response json did not contain any actions.");
				return;
			}
			for (int i = 0; i < actions.length(); i++) {
				JSONObject action = actions.optJSONObject(i);
				if (action == null) {
					continue;
				}
				// retrive type
				String type = action.optString("type", null);
				if (type == null) {
					continue;
					
				}
				// look for built-in actions, close/openurl
				if (type.toLowerCase().equals("close")) {
					// close action
					closeWebView();
				} else if (type.toLowerCase().equals("openurl")) {
					// retrieve url to open
					String url = action.optString("url", null);
					if (url == null) {
						continue;
					}
					AppLauncher appLauncher = new AppLauncher();
					GlobalData globalData = (GlobalData) ServiceManager.instance().getGlobalData();
					// The URL goes to AppLauncher along with the store taken from the shared
					// global data.
					appLauncher.OpenAppImpl(globalData.getStore(), null, url, mActivity);
				} else {
					// map action, look for custom user mapped action
					TTFormAction formAction = mActionMap.get(type.toLowerCase());
					if (formAction != null) {
						formAction.doAction(action);
					} else {
						Log.e(TAG, "no action mapped for type "+type);
					}
				} 


			}
		} catch (JSONException e) {
			Log.d(TAG, "failed to parse response: "+response );
		}
	}
	
	/**
	 * Does the same teardown as closeWebView but leaves touch blocking as it is; the action
	 * argument is not used.
	 */
	protected void handleActionClose(JSONObject action) {
		if (mActivity == null) {
			Log.e(TAG, "mActivity is null !");
			return;
		}
		mActivity.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				closeWebViewOnUiThread();
			}
		});
	}
	
	public void closeWebView() {
		// Touches are unblocked before the activity check, so this happens even when there is no
		// activity.
		unityBlockTouches(false);
		
		if (mActivity == null) {
			Log.e(TAG, "mActivity is null !");
			return;
		}
		mActivity.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				closeWebViewOnUiThread();
			}
		});
	}
	
	/**
	 * The page is blanked and cache and history cleared before the view is detached and destroyed.
	 * Nulling mWebView makes isDisplayed false and turns a second call into a no-op, so onClosed
	 * fires once per shown view.
	 */
	protected void closeWebViewOnUiThread() {
		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);
			mMainLayer.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
			if (mDelegate != null) {
				mDelegate.onClosed();
			}
		}
	}
	
	public boolean isDisplayed() {
		return mWebView != null;
	}
	
	public void mapAction(String type, TTFormAction action) {
		mActionMap.put(type.toLowerCase(), action); 
	}
	
	/**
	 * Reflection lets this run when the Unity class is absent; a failed lookup or invocation is
	 * printed and ignored. The method is invoked as static, with a null receiver.
	 */
	private void unityBlockTouches(boolean block) {
		try {
			Class<?> unityUtilsClass = Class.forName("com.privotec.publishingsdk.unity.UnityUtils");
			if (unityUtilsClass != null) {
				Method blockTouchesMethod = unityUtilsClass.getMethod("blockTouches", new Class[] { boolean.class });
				blockTouchesMethod.invoke(null, block);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the whole action object, including its "type" key.
	 */
	public interface TTFormAction {
		public void doAction(JSONObject params);
	}
	
	public interface TTFormDelegate {
		public void onClosed();
	}
	
	public void setDelegate(TTFormDelegate delegate) {
		mDelegate = delegate;
	}
}
