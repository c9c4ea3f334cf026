/*
 * Caches the latest bytes pushed to the app through DATA_RECEIVED_INTENT broadcasts.
 * registerReceiver needs setContext to have been called first, and onPause and onResume unregister
 * and re-register the same receiver. The receiver copies each broadcast's data extra into results,
 * and getResult hands that array to callers. It returns null until the first broadcast arrives.
 */
package com.tortania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Class to Manange USB Connections between the Phone and the Arduino
 */
public class USBConnectionManager {
	  static final String DATA_RECEIVED_INTENT = "primavera.arduino.intent.action.DATA_RECEIVED";
	  private static final String TAG = "USBConManager";
	  
	  UsbDevice device;
	  UsbDeviceConnection connection;
	  UsbEndpoint endpoint;
	  UsbManager manager;	
	  Context context;
	
	   public UsbManager getManager() {
	        return manager;
	    }
	
	    public void setManager(UsbManager manager) {
	        this.manager = manager;
	    }
	
		public Context getContext() {
		return context;
	    }

	    public void setContext(Context context) {
		 this.context = context;
	    }
	   
	    int duration = 1;
	   
		boolean DEBUG = true;

		/**
		 * Broadcast Receiver
		 */
	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	/**
	 * Processes incoming data
	 * @param intent
	 */
		private void handleTransferedData(Intent intent, boolean log)
	{
	// Each broadcast overwrites results, so only the newest payload is kept.
	byte transferredData[] = intent.getByteArrayExtra("primavera.arduino.intent.extra.DATA");
		if (DEBUG)
	        Log.i(TAG, "data: " + transferredData.length + " \"" + new String(transferredData) + "\"");
	// handle data
	        results = transferredData;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
	String action = intent.getAction();
	if (DEBUG)
	Log.d(TAG, "onReceive() " + action);
	// Broadcasts with any other action are ignored.
	if (DATA_RECEIVED_INTENT.equals(action)) {
	handleTransferedData(intent, true);
	    }
	}
	};
	    
	    public void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(DATA_RECEIVED_INTENT);
		context.registerReceiver(mReceiver, filter);
	    }
		
		protected void onPause(){
			context.unregisterReceiver(mReceiver);
		}
		
		protected void onResume (){
			registerReceiver();
		}
	    
	    // result
		 private byte[] results;
		
		public byte[] getResult(){

			return results;
		}
	
	
	
}
