/*
 * Plays a looping video in a TextureView placed on a container layout, with position and size
 * given as percentages of the physical screen. The constructor reads the screen size in pixels
 * once. show builds the view on the UI thread; when its surface becomes available, a MediaPlayer
 * is created from a file path or an asset, bound to that surface and started. A touch-down reports
 * onClicked to the delegate. stop releases the player, removes the view and calls the delegate's
 * removeFromView. The surface callbacks and stop share the player and surface fields.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NativeCampaignVideoPlayer {
	
	// debug parameters
	private static final String TAG = NativeCampaignVideoPlayer.class.getSimpleName();

	
	// data members
	private final TTPAppInfo 						mAppInfo;
	/**
	 * These are real screen pixels on API 17 and above. Below that they stay 0 if the reflective
	 * lookup fails, which gives a zero-sized view.
	 */
	private int 									mDeviceWidth;
	private int 									mDeviceHeight;
	private TextureView 							mTextureView;
	private final Animation 						mFadeInAnim;
	private NativeCampaignVideoPlayerDelegate 		mDelegate;
	private final RelativeLayout 					mContainerView;
	private MediaPlayer mMediaPlayer;
	private Surface mSurface;
	

	public NativeCampaignVideoPlayer(TTPAppInfo appInfo, RelativeLayout containerView) {
		
		// Save application info
		mAppInfo = appInfo;
		
		// Init fade-in animation
		mFadeInAnim = new AlphaAnimation(0, 1);
		mFadeInAnim.setInterpolator(new DecelerateInterpolator());
		// A half-second fade, started each time show adds a view.
		mFadeInAnim.setDuration(500);
		
		// Read phone screen resolution
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = mAppInfo.getActivity().getWindowManager().getDefaultDisplay();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Supports all the devices with API 17 and above
			display.getRealMetrics(metrics);
			mDeviceWidth = metrics.widthPixels;
			mDeviceHeight = metrics.heightPixels;
		} else {
			// Supports devices with API < 17
			Method getRawH = null, getRawW = null;  
			try {  
			    // Below API 17 the raw size comes from Display's getRawHeight and getRawWidth,
			    // looked up by reflection; any failure is printed.
			    getRawH = Display.class.getMethod("getRawHeight");  
			    getRawW = Display.class.getMethod("getRawWidth");  
			    mDeviceWidth = (Integer) getRawW.invoke(display);  
			    mDeviceHeight = (Integer) getRawH.invoke(display);  
			} catch (IllegalArgumentException e) {  
			    e.printStackTrace();  
			} catch (IllegalAccessException e) {  
			    e.printStackTrace();  
			} catch (InvocationTargetException e) {  
			    e.printStackTrace();  
			} catch (NoSuchMethodException e) {  
			    e.printStackTrace();  
			}  
		}
		
		mContainerView = containerView;
		
	}
	
	/**
	 * xPos and yPos give the view's centre, and width and height its size, all as percentages of
	 * the screen; angle is in degrees. Always returns true, since playback errors surface later
	 * through stop.
	 */
	public boolean show(final float xPos, final float yPos, final float width,
			final float height, final float angle, final String fileName,
			final boolean isAsset, final NativeCampaignVideoPlayerDelegate delegate, final ViewGroup mainLayout) {

		mDelegate = delegate;
		
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Create texture view for video playback
				mTextureView = new TextureView(mAppInfo.getActivity());
				
				mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					
					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture surface) {
						
					}
					
					@Override
					public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
							int height) {
						
					}
					
					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
						// Playback stops before the surface goes away; returning true lets the
						// TextureView release the SurfaceTexture itself.
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						if (mSurface != null) {
							mSurface.release();
							mSurface = null;
						}
						// the texture view releases the surface texture
						return true;
					}
					
					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
							int height) {
						Surface s = new Surface(surface);
						mSurface = s;
						try {
							mMediaPlayer = new MediaPlayer();
							// Plain files are opened from their path through a file Uri; assets
							// are opened through the descriptor's offset and length range.
							if (!isAsset) {
								Uri uri = Uri.fromFile(new File(fileName));
								mMediaPlayer.setDataSource(mAppInfo.getActivity(), uri);
							} else {
								AssetFileDescriptor descriptor = mAppInfo.getActivity()
										.getAssets().openFd(fileName);

								try {
									mMediaPlayer.setDataSource(descriptor.getFileDescriptor(),
											descriptor.getStartOffset(),
											descriptor.getDeclaredLength());
								} finally {
									// The descriptor is closed once setDataSource returns, even if
									// it throws.
									descriptor.close();
								}
							}
							
							mMediaPlayer.setSurface(s);
							// prepare is synchronous, so it blocks this UI-thread callback until
							// the player is ready.
							mMediaPlayer.prepare();
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mMediaPlayer.setLooping(true);
							
							mMediaPlayer.start();
							return;
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						} catch (SecurityException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						} catch (IllegalStateException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						} catch (IOException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						}
						// playback failed: release the player, take the view down and tell the delegate
						mMediaPlayer.release();
						mMediaPlayer = null;
						stop();
					}
				});
				
				// Calculate absolute position and size
				float absWidth = 	mDeviceWidth 	* width 	/ 100;
				float absHeight = 	mDeviceHeight 	* height 	/ 100;
				float absXPos = 	mDeviceWidth 	* xPos 		/ 100;
				float absYPos = 	mDeviceHeight 	* yPos 		/ 100;
					
				// Set position, size and rotation
				mTextureView.setRotation(angle);
				mTextureView.setX((int) (absXPos - (absWidth / 2.0)));
				mTextureView.setY((int) (absYPos - (absHeight / 2.0)));
				mTextureView.setLayoutParams(new RelativeLayout.LayoutParams((int) absWidth, (int) absHeight));
				
				// Add video view to container view
				mContainerView.addView(mTextureView);
				
				// Attach container view back to main view (in case it was removed earlier)
				if (mContainerView.getParent() == null) {
					// The container is re-added only when it has no parent, so it is never
					// attached twice.
					mainLayout.addView(mContainerView);
				}
				
				// Apply fade-in animation to video view
				mTextureView.startAnimation(mFadeInAnim);
				
				// Set click listener to call callback
				mTextureView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Only ACTION_DOWN calls onClicked; returning true consumes every
							// touch, so views beneath never see it.
							mDelegate.onClicked();
						}
						
						return true;
					}
				});
			}
		});
		
		return true;
	}
	
	/**
	 * The player work is posted to the UI thread, but removeFromView runs at once on the caller's
	 * thread, before that posted teardown. Always returns true.
	 */
	public boolean stop() {
		
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				
				if (mContainerView != null) {
					// Remove video view from container view
					mContainerView.removeView(mTextureView);
				}
		
			}
		});
		
		// Remove container view from main view
		if (mDelegate != null) {
			mDelegate.removeFromView();
		}
		
		return true;
	}
	
	public void resume() {
		
	}
}
