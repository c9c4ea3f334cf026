/*
 * Runs the toxin-detection screen flow. The home screen offers three web links and a detect
 * button, which leads to a choice between USB and Bluetooth. The USB path swaps in the detection
 * layout and binds the shared view fields, prefs and editor. Those must be set before
 * chooseCapsule, printResult or drawGraph run. After a toxin is picked, the latest USB bytes are
 * parsed three seconds later and stored as a numbered history entry in default SharedPreferences.
 * The result is shown with an image and posted as a JSON report on a background thread.
 */
package com.tortania;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity  {

	
	/**
	 * Bound in onCreate from main_page; once setContentView swaps the layout, these views are no
	 * longer on screen.
	 */
	Button wikiButton,teamButton, detectButton, toxinInfoButton;
	TextView textView1,textView2,textView3,textView4;
	ImageView imageView1,imageView2,imageView3,imageView4;


	int START_REDELIVER_INTENT = 3;
	boolean DEBUG = true;
	boolean ENTER = false;
	
	
	PendingIntent PermissionIntent;
	final int RECIEVE_MESSAGE = 1;
	
	private StringBuilder sb = new StringBuilder();
	
	String TAG = Messages.getString("MainActivity.MAIN_TAG");
	String store = Messages.getString("MainActivity.STORE");
	
	/**
	 * Set by chooseCapsule from the checked radio index; it keeps its previous value, initially
	 * "undefined", when the index is not 0 to 5.
	 */
	String Toxin="undefined";
	/**
	 * Last parsed measurement; it is 0 when the USB manager has no data.
	 */
	int results=0;
	/**
	 * Sent as the reporter field of every report; the shown code never reassigns it.
	 */
	String id = "";
	
	// usb manager
	USBConnectionManager usb = new USBConnectionManager();
	

	
	/**
	 * Assigned only in startUsb, so printResult and drawGraph depend on startUsb having run first.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { //the setup method

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);
		
		// setup usb
        usb.setContext(getApplicationContext());
        // Registers the data receiver now, so bytes broadcast before detection starts are already
        // cached; onPause and onResume later unregister and re-register it.
        usb.registerReceiver();
        
     
		
		// create an ... instance name buttons
		 wikiButton = findViewById(R.id.wikiButton);
		 teamButton = findViewById(R.id.teamButton);
		detectButton = findViewById(R.id.detectButton);
		toxinInfoButton = findViewById(R.id.toxinInfoButton);
		
		// create an ... instance named textView..
		textView1 = findViewById(R.id.txtViewbt);
		textView2 = findViewById(R.id.textView2);
		textView3 = findViewById(R.id.textView3);
		textView4 = findViewById(R.id.textView4);
		
		imageView1 = findViewById(R.id.imageView1);
		imageView2 = findViewById(R.id.imageView2);
		imageView3 = findViewById(R.id.imageView3);
		imageView4 = findViewById(R.id.imageView4);
		
		
		// Each link button opens its URL, taken from Messages, through openWebURL.
		teamButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openWebURL(Messages.getString("MainActivity.WEB_TEAM"));
			}
		});
		
		wikiButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openWebURL(Messages.getString("MainActivity.WEB_WIKI"));
			}
		});
		
		toxinInfoButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openWebURL(Messages.getString("MainActivity.WEB_TOXIN"));
			}
		});
		
		detectButton.setOnClickListener(new View.OnClickListener() { //detection button
			
			public void onClick(View v) {
				
				// Replaces the whole content view, so the views bound above stop being displayed.
				setContentView(R.layout.alert_choose_communication);
				
		        final Button btnOK = findViewById(R.id.btnOK);
		        final RadioGroup radioGroup2 = findViewById(R.id.radioGroup2);
		        final TextView txtChoose = findViewById(R.id.txtChoose);
		        
		        btnOK.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						int rbid2 = radioGroup2.getCheckedRadioButtonId();

						  // find the radiobutton by returned id
						  View radioButton2 = radioGroup2.findViewById(rbid2);
						  // With nothing checked, the id is -1, findViewById returns null and
						  // indexOfChild returns -1, so neither branch runs and the screen stays.
						  int idx = radioGroup2.indexOfChild(radioButton2);
						  if (idx==0)
						  {
							  startUsb();
						  }
						  if (idx==1)
						  {
							  startBluetooth();
						  }
						
						
					}
				});
			}
		});
	}

	// Start USB communication
	public void startUsb(){
		setContentView(R.layout.detection); //show detection procedure!
		
		// create an ... instance name buttons
		pBDone = findViewById(R.id.pBDone);
		tVInstruction = findViewById(R.id.tVInstruction);
		bDetect = findViewById(R.id.bDetect);
		bMean = findViewById(R.id.bInfo);
		resIMG = findViewById(R.id.result); //Result Images in Log
		
		// USB
		usb.setManager((UsbManager) getSystemService(Context.USB_SERVICE));
		
		resIMG.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				drawGraph();
				
			}
		});
		
		bDetect.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				chooseCapsule();
				
			}
		});
		
		bMean.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				info();
				
			}
		});
		
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// One editor is kept and reused by every later printResult call.
		editor = prefs.edit();
		
		changeTVText(Messages.getString("MainActivity.INSTR.INPUT_CAPSULE"));
	}


	public void chooseCapsule() {

		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_choose_type, null);

		DialogInterface.OnClickListener choose = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {				   
				int rbid = ((RadioGroup)textEntryView.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId();
				  // find the radiobutton by returned id
				  View rb = textEntryView.findViewById(R.id.radioGroup1).findViewById(rbid);
				  
				  // Indexes 0 to 5 map to TOXIN1 to TOXIN6 in radio-button order.
				  int idx = ((RadioGroup)textEntryView.findViewById(R.id.radioGroup1)).indexOfChild(rb);
				  
				  if (idx==0)
					  Toxin=Messages.getString("MainActivity.TOXIN1");
				  else if(idx==1)
					  Toxin=Messages.getString("MainActivity.TOXIN2");
				  else if(idx==2)
					  Toxin=Messages.getString("MainActivity.TOXIN3");
				  else if(idx==3)
					  Toxin=Messages.getString("MainActivity.TOXIN4");
				  else if(idx==4)
					  Toxin=Messages.getString("MainActivity.TOXIN5");
				  else if(idx==5)
					  Toxin=Messages.getString("MainActivity.TOXIN6");
				  
				  // detectProbe returns at once and only schedules the read. The progress bar
				  // shown next is hidden again by printResult three seconds later.
				  detectProbe();
				  
				  // Show depending View
				  bDetect.setVisibility(View.INVISIBLE);
				  // Show Work in Progress Element
				  toggleProgressBar();
			   }
		};
		
		
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.chooseToxin)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, choose)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { /* User clicked cancel so do nothing */ } })
		.show();
		
		
	}

	/**
	 * Views of the detection layout, bound in startUsb.
	 */
	ProgressBar pBDone;
	TextView tVInstruction;
	Button bDone;
	Button bDetect;
	Button bMean;
	ImageView resIMG;

	Handler handler;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void detectProbe() {


		// Handler
		Log.i(TAG, "Start detection");
		// The bytes are captured now, not when the delay ends. Data arriving during the 3-second
		// wait is not used for this result.
		final byte [] bytes = usb.getResult();
		// The Handler is created on the UI thread, so run executes there and may update views.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
		
		
			public void run() {
		        getResults(bytes);				
			}
		
		}, 3000L);
	}

	public void getResults(byte [] bytes) {
		
		
			if (bytes != null){
				// The bytes are expected to be decimal text, e.g. "1500" becomes 1500.
				results = Integer.valueOf(new String(bytes));				
			} else {
				results = 0;
			}
		printResult();
	}
	
	public void printResult(){
			
		// Assumes the preferences hold only the keys "0" to "count-1" written here, so count is
		// the next free key. For example, with entries "0" and "1", the new entry is stored under
		// "2".
		Map<String, ?> all = prefs.getAll();
		int count = all.size();
		// One extra slot holds the new entry at index count.
		String[] ar = new String[count+1];
		for (int i = 0; i < count; i++) {
			if (prefs.contains(String.valueOf(i))) {
				ar[i] = prefs.getString(String.valueOf(i), "");
			}
		}

		// Entry format is "N of Toxin"; drawGraph reads the number back as the first
		// space-separated token.
		ar[count]=String.valueOf(results)+" of "+Toxin;
		
		editor.putString(String.valueOf(count), ar[count]);
		// commit writes synchronously and returns whether it succeeded, which is logged.
		Log.i(TAG, "Editor commit: "+ editor.commit());
			
		Log.i(TAG, "Print result");
		// Show Button for Choose and Done and hide the pBChosse
		toggleProgressBar();
		
		String text = Messages.getString("MainActivity.RESULT1")+results+Messages.getString("MainActivity.RESULT2")+Toxin;
		// When history exists, the previous entry, ar[count-1], is appended for comparison.
		if (count > 0)
			text += Messages.getString("MainActivity.RESULT3")+ar[count-1];
		changeTVText(text);	
		resIMG.setVisibility(View.VISIBLE);
		bMean.setVisibility(View.VISIBLE);
		
		// Thresholds: above 2000 shows a01, 1001 to 2000 shows b01, and 1000 or less shows the
		// check image. For example, 1500 selects b01.
		if(results > 2000){
			
			Log.i(TAG, "a01");
			resIMG.setImageResource(R.drawable.a01);
			
		} else if (results> 1000) {
			resIMG.setImageResource(R.drawable.b01);
		} else {
	     resIMG.setImageResource(R.drawable.gruener_haken);
		}		
		sendResult();
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
				case R.id.action_back:
				// Unregisters the receiver, then reruns onCreate to rebuild the home screen;
				// onCreate registers the receiver again.
				usb.onPause();
				// restart
				onCreate(null);
				return true;
				default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	// blutooth startup
    @SuppressLint("HandlerLeak")
	public void startBluetooth(){
	 //Start Bluetooth communication
	 setContentView(R.layout.bt_detection); //show detection procedure2
	 
	 //Search necessary Objects!
	 final TextView btState = findViewById(R.id.txtViewbt); //Bluetooth State
	 final Button buttonNxt = findViewById(R.id.buttonNxt);
	 // This path only shows its layout with the next button disabled.
	 buttonNxt.setEnabled(false);
    }
    
    public void openWebURL( String inURL ) {
    	// ACTION_VIEW hands the URI to whichever installed app handles it, normally a browser.
    	Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(inURL) );
    	startActivity(browse);
    }
    
    
    private void toggleProgressBar(){
    	// VISIBLE becomes INVISIBLE; any other state, including GONE, becomes VISIBLE.
    	switch (pBDone.getVisibility())
		{
		case ProgressBar.VISIBLE:
			pBDone.setVisibility(ProgressBar.INVISIBLE);
			break;
		case ProgressBar.INVISIBLE: default:
			pBDone.setVisibility(ProgressBar.VISIBLE);
			break;
		}
    }
        
    private void changeTVText(String text){
    	tVInstruction.setText(text);
    }
    
	/* sending a report with the result to the server */
	public void sendResult(){
		// The report carries three string fields: result, reporter and date, where date is
		// Time.toString of the current moment.
		Map <String, String> map = new HashMap<String,String>();
		map.put("result", String.valueOf(results));
		map.put("reporter", id);
		Time time = new Time();
		time.setToNow();
		map.put("date", time.toString());
		
		Log.i(TAG, time.toString());
		
		try {
			// The request runs off the main thread, because Android rejects network calls on the
			// UI thread from Honeycomb on. Failures inside are only printed, while the outer catch
			// covers creating and starting the thread.
			Thread netThread = new Thread(new Runnable() {
				public void run() {
					try {
						makeRequest(path + "report", map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			netThread.start();
			
		} catch (Exception e) {
			Log.e(TAG, "request failed", e);
			e.printStackTrace();
		}

	} 

  /**
   * Builds a fresh connection manager per request, with only the http scheme registered on port
   * 80.
   */
  public ThreadSafeClientConnManager conmanager() {
	SchemeRegistry schemeRegistry = new SchemeRegistry();
	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	HttpParams params = new BasicHttpParams();
	ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
	return cm;
}

    /**
     * Base server address from Messages; "report" is appended to it for each upload.
     */
    String path = Messages.getString("MainActivity.WEB");

  
	
    /**
     * Blocks until the response arrives. BasicResponseHandler returns the body, which is discarded
     * here, and throws for status codes of 300 or above.
     */
    public void makeRequest(String uri, Map<String, String> vals) throws IOException
    {
	ThreadSafeClientConnManager cm = conmanager();
	HttpUriRequest request = null;
	try {
		request = makePost(uri, vals); 
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	new DefaultHttpClient(cm, request.getParams()).execute(request, new BasicResponseHandler());
    }
    
    public HttpPost makePost(String uri, Map<String, String> vals) throws JSONException, UnsupportedEncodingException
    {
    	Log.i(TAG, "Make Post");
    	HttpPost httpost = new HttpPost(uri);
		Iterator<Map.Entry<String, String>> iter = vals.entrySet().iterator();
		// Prepare JSON to send by setting the values we want

				JSONObject holder = new JSONObject();
				// Each map entry becomes a string property, e.g.
				// {"result":"1500","reporter":...,"date":...}.
				while (iter.hasNext())
				{
					Map.Entry<String, String> pairs = iter.next();
					holder.put(pairs.getKey(),pairs.getValue());
				}

		            StringEntity se = new StringEntity( holder.toString());
		            httpost.setEntity(se);
		            httpost.setHeader("Accept", "application/json");
		            httpost.setHeader("Content-type", "application/json");


	return httpost;
    }
    
    // what does the measurement results mean?
	public void info (){
		// Informational dialog with no buttons; it closes on back or outside touch.
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.info, null);
		new AlertDialog.Builder(this)
		.setTitle(R.string.meaning)
		.setView(textEntryView)
		.setCancelable(true)
		.show();
	}
    
    public void drawGraph (){
    	// Replaces the layout with the graph screen and adds one bar per stored entry.
    	setContentView(R.layout.graph);
    	LinearLayout graph = findViewById(R.id.LInfo);
    	int count = prefs.getAll().size();
    	int[] values = new int[count];
    	// Starting at 1 keeps the later division nonzero even when every value is 0.
    	int max = 1;
    	for (int i = 0; i < count; i++) {
    		// A missing key yields "0"; otherwise the leading number of "N of Toxin" is parsed.
    		values[i] = Integer.parseInt(prefs.getString(String.valueOf(i), "0").split(" ")[0]);
    		max = Math.max(max, values[i]);
    	}
    	for (int value : values) {
    		View bar = new View(this);
    		bar.setBackgroundColor(Color.BLUE);
    		// Bar height scales to 400 at the maximum: values 500 and 1000 give heights 200 and
    		// 400. Width 0 with weight 1 splits the width equally.
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 400 * value / max, 1);
    		params.setMargins(4, 0, 4, 0);
    		graph.addView(bar, params);
    	}
    }
	 
      @Override
      public void onPause() {
              super.onPause();
              usb.onPause();
      }
      
      @Override
      public void onResume() {
              super.onResume();
              usb.onResume();
      }
      }
