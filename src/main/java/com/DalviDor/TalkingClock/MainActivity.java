/*
 * Runs a talking-clock screen that speaks the current time through text-to-speech, either on
 * demand from the test button or repeatedly from a Timer while the toggle is on. onCreate posts a
 * status notification and loads the phrase fragments from resources. It starts the TTS data check,
 * whose result reaches onActivityResult and then onInit, and wires every control. The pitch and
 * speed bars, the delay spinner and the device language decide how each sentence is built. The
 * spinner stores its choice in delaySecond, which the toggle reads when it schedules the task, and
 * the timer, wake lock, notification and engine are released when the activity finishes or is
 * destroyed.
 */
package com.DalviDor.TalkingClock;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AnalogClock;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;


public class MainActivity extends Activity implements TextToSpeech.OnInitListener{


	/**
	 * Request code for the TTS data check; onActivityResult only reacts to results carrying this
	 * value.
	 */
	private int MY_DATA_CHECK_CODE = 0;
	/**
	 * Stays null until the data check passes and the engine is created, so every speaking path
	 * tests it first.
	 */
	private TextToSpeech myTTS;
	private Timer timer;
	private TimerTask hourTask;
	private ToggleButton toggleOnOff;
	private Calendar calendarTime;
	private SeekBar pitchBar, speedBar;
	private Spinner delaySpinner;
	/**
	 * Announcement period in seconds, overwritten by the spinner listener; values of 10 and 30
	 * also make the timer include seconds in the sentence.
	 */
	private int delaySecond=10;
	private DigitalClock clockDisplay;
	private AnalogClock analogClockDisplay;
	Button testButton, resetButton, btnPro;
	TextView pitch, speed, delay;
	private NotificationManager mNotificationManager;
	/**
	 * Resource-loaded fragments that are concatenated with the numeric hour, minute and second
	 * fields; heIs always starts the sentence.
	 */
	private String hours, minutes,secondes,heIs,hoursAnd,minutesAnd;
PowerManager.WakeLock wl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(R.string.app_name);
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification reopens this activity; FLAG_UPDATE_CURRENT reuses any existing
		// pending intent for the same request.
		PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0, new Intent(MainActivity.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this);
		Notification not = builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
		        .setTicker(getString(R.string.start)).setWhen(System.currentTimeMillis())
		        .setAutoCancel(true).setContentTitle(getString(R.string.app_name))
		        .setContentText(getString(R.string.start)).build();
		// Id 1 is the same id cancelled in onPause and onDestroy.
		mNotificationManager.notify(1, not);
		
		// get String
		heIs = getString(R.string.heIs);
		hours = getString(R.string.hours);
		hoursAnd = getString(R.string.hoursAnd);
		minutes  = getString(R.string.minutes);
		minutesAnd  = getString(R.string.minutesAnd );
		secondes  = getString(R.string.secondes);
		
		//check for TTS data
		Intent checkTTSIntent = new Intent();
		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
	
		//get the buttons
		btnPro = (Button) findViewById(R.id.proVersion);
		toggleOnOff =(ToggleButton) findViewById(R.id.onOffButton);
		pitchBar = (SeekBar) findViewById(R.id.seekBar1);
		speedBar = (SeekBar) findViewById(R.id.seekBar2);
		testButton = (Button) findViewById(R.id.button1);
		resetButton = (Button) findViewById(R.id.button2);
		delaySpinner = (Spinner) findViewById(R.id.spinner);
		pitch = (TextView) findViewById(R.id.pitch);
		speed = (TextView) findViewById(R.id.speed);
		delay = (TextView) findViewById(R.id.delay);
		clockDisplay = (DigitalClock)findViewById(R.id.clock);
		analogClockDisplay = (AnalogClock)findViewById(R.id.aclock);
		// init power manager
		PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);

		// get the wake lock
		wl = pm
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wake Lock");
		// A partial wake lock keeps the CPU running with the screen off so the timer keeps
		// announcing; it is taken again at switch-on and released at switch-off or when the
		// activity is destroyed.
		wl.acquire();
		
		
		// Position 2 maps to 60 seconds in the listener below; until the listener reports a
		// selection, delaySecond keeps its initial 10.
		delaySpinner.setSelection(2);
		
		
		// Look up the AdView as a resource and load a request.
	    AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);


		testButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	       		if (myTTS!=null) {
	    			// Maps bar progress p to (p*0.2+1)/10, so progress 45 gives (9+1)/10 = 1.0,
	    			// the normal pitch and rate, and progress 0 gives 0.1.
	    			myTTS.setPitch((pitchBar.getProgress()*0.2f + 1)/10);
	    			myTTS.setSpeechRate((speedBar.getProgress()*0.2f + 1)/10);
	    			calendarTime= Calendar.getInstance();
	    			// English and Spanish speak the 12-hour field (12, then 1 to 11), other locales the
	    			// 24-hour field; the strings in between come from resources.
	    			if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())||Locale.getDefault().getLanguage().equals(new Locale("es").getLanguage())){
	    				// Calendar.HOUR runs 0 to 11, so midnight and noon both read 0 and are
	    				// spoken as 12.
	    				int hour=calendarTime.get(Calendar.HOUR)==0?12:calendarTime.get(Calendar.HOUR);
	    				// QUEUE_FLUSH drops anything still being spoken so only the latest time is
	    				// heard.
	    				myTTS.speak(heIs+hour+hours+calendarTime.get(Calendar.MINUTE)+minutesAnd+calendarTime.get(Calendar.SECOND)+secondes, TextToSpeech.QUEUE_FLUSH, null);
	    			} else{
	    				myTTS.speak(heIs+calendarTime.get(Calendar.HOUR_OF_DAY)+hours+calendarTime.get(Calendar.MINUTE)+minutesAnd+calendarTime.get(Calendar.SECOND)+secondes, TextToSpeech.QUEUE_FLUSH, null);
		
	    			}
	    		}
	       		else
	    		{
	    			Intent checkTTSIntent = new Intent();
	    	 		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	    			// Without an engine, pressing test reruns the data check instead of speaking.
	    			startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
	    		}
	         }
	       });
		
		resetButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	       		// Progress 45 is the value that yields a factor of exactly 1.0 in the mapping used
	       		// when speaking.
	       		pitchBar.setProgress(45);
	       		speedBar.setProgress(45);
	         }
	       });
		
		btnPro.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	   			Intent intent = new Intent(Intent.ACTION_VIEW);
	   			intent.setData(Uri.parse("market://details?id=com.DalviDor.TalkingClockPro"));
	   			startActivity(intent);
	         }
	       });
		
		clockDisplay.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	       		analogClockDisplay.setVisibility(View.VISIBLE);
	       		clockDisplay.setVisibility(View.INVISIBLE);
	         }
	       });
		
		analogClockDisplay.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	       		analogClockDisplay.setVisibility(View.INVISIBLE);
	       		clockDisplay.setVisibility(View.VISIBLE);
	         }
	       });
		
		toggleOnOff.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   // The toggle has already flipped its checked state when this listener runs, so
	        	   // checked means switching on.
	        	   if (toggleOnOff.isChecked()){
	        		   speed.setVisibility(View.INVISIBLE);
	        		   pitch.setVisibility(View.INVISIBLE);
	        		   delay.setVisibility(View.INVISIBLE);
	        			speedBar.setVisibility(View.INVISIBLE);
	        			pitchBar.setVisibility(View.INVISIBLE);
	        			delaySpinner.setVisibility(View.INVISIBLE);
	        			testButton.setVisibility(View.INVISIBLE);
	        			resetButton.setVisibility(View.INVISIBLE);
	        			clockDisplay.setVisibility(View.VISIBLE);
	        			if(!wl.isHeld()) {
	        				wl.acquire();
	        			}
	        			// A fresh Timer is created on each switch-on because a cancelled Timer
	        			// cannot schedule again.
	        			timer = new Timer();
	        			hourTask = new TimerTask() {
	        		          // Runs on the timer's background thread and reads the bars on every
	        		          // tick, so the voice settings in effect at that moment apply.
	        		          public void run() {
	        		        		if (myTTS!=null) {
	        		    			myTTS.setPitch((pitchBar.getProgress()*0.2f + 1)/10);
	        		    			myTTS.setSpeechRate((speedBar.getProgress()*0.2f + 1)/10);
	        		    			calendarTime= Calendar.getInstance();
	        		    			if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())||Locale.getDefault().getLanguage().equals(new Locale("es").getLanguage())){
	        		    			// Short periods of 10 or 30 seconds include the seconds field;
	        		    			// longer periods speak only hours and minutes using the
	        		    			// hoursAnd and minutes fragments.
	        		    			if (delaySecond==10||delaySecond==30) {
	        		    			myTTS.speak(heIs+(calendarTime.get(Calendar.HOUR)==0?12:calendarTime.get(Calendar.HOUR))+hours+calendarTime.get(Calendar.MINUTE)+minutesAnd+calendarTime.get(Calendar.SECOND)+secondes, TextToSpeech.QUEUE_FLUSH, null);
	        		    			} else {
	        		    				
	        		    				myTTS.speak(heIs+(calendarTime.get(Calendar.HOUR)==0?12:calendarTime.get(Calendar.HOUR))+hoursAnd+calendarTime.get(Calendar.MINUTE)+minutes, TextToSpeech.QUEUE_FLUSH, null);
	        		    			}
	        		    			} else {
	        		    				if (delaySecond==10||delaySecond==30) {
		        	        		    	myTTS.speak(heIs+calendarTime.get(Calendar.HOUR_OF_DAY)+hours+calendarTime.get(Calendar.MINUTE)+minutesAnd+calendarTime.get(Calendar.SECOND)+secondes, TextToSpeech.QUEUE_FLUSH, null);
		        	        		    			} else {
		        	        		    				myTTS.speak(heIs+calendarTime.get(Calendar.HOUR_OF_DAY)+hoursAnd+calendarTime.get(Calendar.MINUTE)+minutes, TextToSpeech.QUEUE_FLUSH, null);
		        	        		    			}
	        		    			}
	        		    		}
	        		       		else
	        		    		{
	        		    			// With no engine, each tick starts the data check again.
	        		    			Intent checkTTSIntent = new Intent();
	        		    	 		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	        		    			startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
	        		    		}
	        		         }
	        		       };
	        		       // First run after 1 ms, then every delaySecond seconds, e.g. 60 gives
	        		       // 60000 ms. The period is fixed at switch-on, so a later spinner change
	        		       // takes effect only after toggling off and on.
	        		       timer.scheduleAtFixedRate(hourTask, 1, delaySecond*1000);
	        	   } else {
	        		   speed.setVisibility(View.VISIBLE);
	        		   pitch.setVisibility(View.VISIBLE);
	        		   delay.setVisibility(View.VISIBLE);
	       			speedBar.setVisibility(View.VISIBLE);
	       			pitchBar.setVisibility(View.VISIBLE);
	       			delaySpinner.setVisibility(View.VISIBLE);
	       			testButton.setVisibility(View.VISIBLE);
	       			resetButton.setVisibility(View.VISIBLE);
	       			clockDisplay.setVisibility(View.INVISIBLE);
	       			analogClockDisplay.setVisibility(View.INVISIBLE);
	       			// Null when the toggle is switched off before it was ever switched on.
	       			if (timer!=null){
	       			timer.cancel();
	       			timer.purge();
	       			}
	       			if(wl != null && wl.isHeld() ) {
					wl.release();
				}
	        	   }
	         }
	       });


		
		delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Child 0 is the view showing the current selection and may not exist yet, hence
				// the null check.
				if (parent.getChildAt(0)!=null)
				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
			
				// Positions 0 to 8 map to seconds; any other position leaves delaySecond
				// unchanged.
				switch (position) {
		         case 0:
		        	 delaySecond=10;
		           break;
		         case 1:
		        	 delaySecond=30;
		        	 break;
		         case 2:
		        	 delaySecond=60;
		        	 break;		        	 
		         case 3:
		        	 delaySecond=180;
		        	 break;
		         case 4:
		        	 delaySecond=300;
		        	 break;
		         case 5:
		        	 delaySecond=600;
		        	 break;
		         case 6:
		        	 delaySecond=1800;
		        	 break;	
		         case 7:
		        	 delaySecond=3600;
		        	 break;
		         case 8:
		        	 delaySecond=7200;
		        	 break;
		         }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	
	  protected void onPause() {
		  super.onPause();
		  
		  // Cleanup runs only when the activity is leaving for good; an ordinary pause keeps the
		  // timer speaking in the background.
		  if (isFinishing()){
		  mNotificationManager.cancel(1);
		  
		  if (timer!=null){
		  timer.cancel();
		  timer.purge();
		  }
		  if(wl != null && wl.isHeld() ) {
				wl.release();
			}
	
		  }
	}
	
	  	 @Override
		  protected void onDestroy() {
			  super.onDestroy();
			  // Repeats the onPause cleanup because onDestroy can follow without a finishing
			  // pause; the isHeld checks keep a second release from being attempted.
			  mNotificationManager.cancel(1);
			  if (timer!=null){
				  timer.cancel();
				  timer.purge();
				  }
			  if(wl != null && wl.isHeld() ) {
					wl.release();
				}
			  if (myTTS!=null){
				  // The engine is shut down only here, as the last step of teardown.
				  myTTS.shutdown();
			  }
		}
	  
		protected void onActivityResult(
		  int requestCode, int resultCode, Intent data) {
		  //check for the results
			 if (requestCode == MY_DATA_CHECK_CODE) {
		  		//success, create the TTS instance
		      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
		         // Passing this as the listener makes onInit below receive the initialisation
		         // status.
		         myTTS = new TextToSpeech(this, this);
		      }   
		      else {
		    	  //missing data, install it
		    	  Toast t = Toast.makeText(getApplicationContext(), R.string.toastInstall, Toast.LENGTH_LONG);
		    	  t.show();
		          Intent installTTSIntent = new Intent();
		          installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		          startActivity(installTTSIntent);
		      }
		   }  
		}
	
		@Override
		public void onInit(int initStatus) {
		  
		  //check for successful instantiation
		   if (initStatus == TextToSpeech.SUCCESS) {
			   // The default locale is applied only on an exact LANG_AVAILABLE result;
			   // country-specific or missing support leaves the engine's own language.
			   if(myTTS.isLanguageAvailable(Locale.getDefault())==TextToSpeech.LANG_AVAILABLE)
		        myTTS.setLanguage(Locale.getDefault());
		   } else if
		      (initStatus == TextToSpeech.ERROR) {
		    	  // Follows the same install flow as a failed data check.
		    	  Toast t = Toast.makeText(getApplicationContext(), R.string.toastInstall, Toast.LENGTH_LONG);
			    	  t.show();
			          Intent installTTSIntent = new Intent();
			          installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			          startActivity(installTTSIntent);
		   }
		}
	 
	}
