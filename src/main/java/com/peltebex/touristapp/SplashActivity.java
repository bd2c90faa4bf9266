/*
 * Shows a splash image that fades in and out, then hands off to an access check that carries an
 * intent for the intro screen. initeFade sets up three chained runnables on one handler: fade in
 * after 1 s, fade out 1.5 s later, and move on 1.5 s after that, so the automatic path takes about
 * 4 s. A tap on the image moves on at once. The forcedStop flag lets the hand-off run only once,
 * whichever path comes first. Pressing back exits the whole process.
 */
package com.peltebex.touristapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alrovio.mobile.android.access_blocking.util.AccessBlocking;

public class SplashActivity extends Activity {

	private ImageView splash;
	/**
	 * Created on the main thread, so the posted runnables run there and may touch views.
	 */
	private Handler mHandler = new Handler();
	
	Runnable runApp;
    Runnable runFadeIn;
    Runnable runFadeOut;
    boolean forcedStop = false;
    
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.e("Activity","SplashActivity");
		initeFade();

	}

	public void initeFade(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splashscreen);
		splash = (ImageView) findViewById(R.id.splashimage);
		splash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes only a pending runApp. Fade runnables still in the queue keep running,
				// and forcedStop blocks their later hand-off.
				mHandler.removeCallbacks(runApp);
				goToNextActivity();
			}
		});

		runApp = new Runnable() {
			public void run() {
				goToNextActivity();
			}
		};

		runFadeIn = new Runnable() {
			public void run() {
				Animation ani = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in);
				ani.setDuration(1500);
				ani.setFillAfter(true);
				splash.startAnimation(ani);
				splash.setImageResource(R.drawable.splash);
				// The fade-out is queued to start when this 1.5 s fade-in ends.
				mHandler.postDelayed(runFadeOut, 1500);
			}
		};

		runFadeOut = new Runnable() {
			public void run() {
				splash.setImageResource(R.drawable.splash);
				Animation ani = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_out);
				ani.setDuration(1500);
				ani.setFillAfter(true);
				splash.startAnimation(ani);
				mHandler.postDelayed(runApp, 1500);
			}
		};
		mHandler.postDelayed(runFadeIn, 1000);
	}

	private void goToNextActivity() {
		if (!forcedStop) {
			// Set before the check, so a second caller, whether tap or timer, does nothing.
			forcedStop = true;
			Intent intent = new Intent(SplashActivity.this, IntroWelcomeActivity.class);

			String udid = "n/a";
			String currentApp = "Tourist";

			// The intro intent is handed to the access check together with an empty second intent;
			// this activity never starts the intro itself.
			AccessBlocking ac = AccessBlocking.getInstance(SplashActivity.this, intent, new Intent());
			ac.checking(currentApp, getString(R.string.app_version), udid, "android");
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean proceed = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Then close application.
				System.exit(0);

				// Update flag that key has been handled.
				proceed = true;
				break;
		}
		return proceed;
	}
}
