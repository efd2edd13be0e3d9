/*
 * Runs one cashless vending session on Android. It opens a Bluetooth serial link to a vending
 * machine and exchanges text frames passed through XOREncryption with one of six keys. Each
 * connect, sale and refund is confirmed by an HTTP form POST before the machine gets an answer.
 * ConnectedThread reads bytes and hands them to the bluetoothIn handler on the UI thread, which
 * dispatches on the first decrypted character and starts AsyncDataClass requests; their result
 * code in onPostExecute decides what is written back. Shared mutable fields such as money,
 * itemPrice, procCommand and the session flags carry state between the handler, the server
 * callbacks and three CountDownTimers, and onResume must connect the socket and create
 * mConnectedThread before any write.
 */
package com.eltato.mavilira;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class VendingActivity extends Activity 
{
	// SPP UUID sistem uuid
    private static final UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 

    /**
     * Held so dialog builders inside anonymous listeners and the handler get the activity, where
     * this would be the inner object.
     */
    final Context context = this;
    
    /**
     * Endpoint for every AsyncDataClass POST; the JVM system property serverUrl overrides the
     * built-in default.
     */
    private final String serverUrl = System.getProperty("serverUrl", "https://vending-server.example/api/update/index.php");
    
    /**
     * TimeOutTimer bounds the whole session to two minutes, BeginSessionTimer waits five seconds
     * for the machine to report a started session, and DelayExitTimer shows the purchase message
     * before closing.
     */
    CountDownTimer TimeOutTimer, DelayExitTimer, BeginSessionTimer;
    /**
     * The ...On flags record that a timer has ticked and not been cancelled, so onPause and
     * onDestroy cancel only timers that exist; isDevammavi turns true once the server answers a
     * connect request with code 5, and resendCntr counts failed refund posts.
     */
    public boolean isTimer1On = false;
    public boolean isExitTimerOn = false;
	public boolean isSessionBegined = false;
	public boolean isSessionBeginedTimer = false;
	public boolean isDevammavi = false;
	public int resendCntr = 0;
	
	/**
	 * The digit before '!' in every frame indexes this array, so it must keep six entries while
	 * senders pick (int)(Math.random()*6), a value from 0 to 5.
	 */
	String [] constkeys = {"Qm7#pL2x", "v9Rt!kE4",
	         	           "Zb3@wN8s", "Hc5$yU1q",
	         	           "Tj6%eG0m", "Xf2&oD9r"};
	String fundmessage = "2 dakika i\u00e7inde i\u015flem yapmazsan\u0131z ba\u011flant\u0131n\u0131z otomatik olarak sonlad\u0131r\u0131lacakt\u0131r.";
	/**
	 * Static, so the balance and sale details outlive this activity instance and are shared by the
	 * handler, server callbacks and completeVending; money starts as the balance string from
	 * GlobalClass and is rewritten after each sale or refund.
	 */
	private static String money="";
    private static String otp="";
    private static String itemPrice="";
    private static String vmcLevel="";
    private static String itemNo="";
    private static String command="";
    private static String VendingState="";
    /**
     * amountFloat is set only in the SATIS branch and on refund success, so completeVending
     * depends on a SATIS line having come first.
     */
    private static float itemPriceFloat;
    private static float amountFloat;
    private static float calcRemain;
    
    private String deviceBtName = "";
    private String userID = "";
    private String procCommand ="";
    private String imeiNumber =""; 
    
    private BluetoothAdapter btAdapter = null;
    private BluetoothSocket btSocket = null;
    
    private ProgressDialog progressDialog;
    
    Button btnStartFinish;
    
    /**
     * Created in onResume only after the socket connects; every write to the machine goes through
     * it.
     */
    private ConnectedThread mConnectedThread;
    /**
     * Filled by ConnectedThread's constructor so the lifecycle methods and the error paths can
     * close the socket streams.
     */
    InputStream tmpIn = null;
    OutputStream tmpOut = null;
    
	/**
	 * Last decrypted frame; the handler returns before reading it when a frame lacks '!' at
	 * position 1.
	 */
	String decrypted="";
	
	/**
	 * Each pair of hex digits is cast to byte before widening, so values are sign-extended: "FF"
	 * becomes -1 and "7F" stays 127.
	 */
	int encodedBytes[]=null;
	
	/**
	 * Receives raw chunks from ConnectedThread on the UI thread and reassembles them into
	 * carriage-return terminated lines.
	 */
	Handler bluetoothIn;

    /**
     * Message code used both for real reads and for the self-posted nudge that processes a queued
     * line.
     */
    final int handlerState = 0;
    
    private BluetoothDevice device;
    
    /**
     * Seconds left, shown next to the balance; starts at 120 and drops by one per TimeOutTimer
     * tick.
     */
    public int counter;
    
	/**
	 * Builds the UI with the start button disabled, loads the balance and session identifiers from
	 * the application object, starts the two-minute timer, and then installs the Bluetooth handler
	 * and the click listener; onResume opens the socket afterwards.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vending);
        
        btnStartFinish = findViewById(R.id.buttonStart);
        // Stays disabled until isDevammavi is set, so no start frame can be sent before the server
        // has accepted the connection.
        btnStartFinish.setEnabled(false);
       
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("\u0130\u015fleminiz yap\u0131l\u0131yor...");
        
        // The application object must be a GlobalClass; the one-time code, device name, user id
        // and device number taken here are sent with every server request.
        GlobalClass globaldata = (GlobalClass) getApplicationContext();
        VendingActivity.money = globaldata.getAmount();
        VendingActivity.otp = globaldata.getOtp();
        deviceBtName = globaldata.getBtName();
        userID = globaldata.getuserID();
        imeiNumber = globaldata.getimeiNum();
        TextView bakiye = findViewById(R.id.amount);
        findViewById(R.id.info);
    	bakiye.setText(VendingActivity.money+"");
        
        btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter != null)
			btAdapter.cancelDiscovery();
       
        checkBTState();
        
        counter = 120;
        // Ticks every second for 120 s; the first tick fires right after start().
        TimeOutTimer = new CountDownTimer(120000, 1000) 
        {
        	@Override
			public void onTick(long millisUntilFinished) 
        	{
        		isTimer1On = true;
        		bakiye.setText(VendingActivity.money+" TL - "+String.valueOf(counter));
        		counter--;            
        		// Enables the button on the next tick if the server callback has already set
        		// isDevammavi.
        		if(isDevammavi && !btnStartFinish.isEnabled())
        			btnStartFinish.setEnabled(true);
        		// no answer from the vending machine within the first seconds
        		if(!isDevammavi && counter < 115)
        		{
					// counter is decremented before this test, so it first passes on the sixth
					// tick, when six decrements have taken it from 120 to 114, about five seconds
					// after start.
					Toast.makeText(getBaseContext(), "Bluetooth Cihazdan cevap al\u0131namad\u0131! Tekrar deneyin.", Toast.LENGTH_LONG).show(); 
					TimeOutTimer.cancel();
					isTimer1On = false;
					btnStartFinish.setText("BA\u015eLAT");
				    finish();
        		}
        		// Checked every tick, so losing the network ends the session within about a
        		// second.
        		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if(netInfo==null)
				{
					Toast.makeText(getBaseContext(), "\u0130ntenet ba\u011flant\u0131s\u0131 yok!", Toast.LENGTH_LONG).show(); 
					btnStartFinish.setText("BA\u015eLAT");
					TimeOutTimer.cancel();
					isTimer1On = false;
					finish();
				}
				// Also true when onResume never connected, which is how a missing device or a
				// failed connect closes the screen; streams are closed before the socket and
				// nulled so later cleanup skips them.
				if(btSocket == null || !btSocket.isConnected()){
					
					Toast.makeText(getBaseContext(), "Bluetooth ba\u011flant\u0131 hatas\u0131!", Toast.LENGTH_LONG).show();
					if(tmpIn != null) {try {tmpIn.close();} catch (Exception e) {} tmpIn= null;}
					if(tmpOut != null) {try {tmpOut.close();} catch (Exception e) {} tmpOut= null;}
					if(btSocket != null) {try {btSocket.close();} catch (Exception e) {} btSocket= null;}
					TimeOutTimer.cancel();
					isTimer1On = false;
					btnStartFinish.setText("BA\u015eLAT");
			        finish();
				}
        	}
			public void onFinish()
			{
				Toast.makeText(getBaseContext(), "2 dakika i\u00e7inde i\u015flem yapmad\u0131\u011f\u0131n\u0131z i\u00e7in ba\u011flant\u0131n\u0131z sonland\u0131r\u0131ld\u0131.", Toast.LENGTH_LONG).show();	
				TimeOutTimer.cancel();
				isTimer1On = false;
				// Tells the machine to end only if a ping reported BASLADI; otherwise nothing is
				// written.
				if(isSessionBegined)
				{
					// Every outgoing frame is the key index digit, '!', and the encrypt output for
					// that key.
					int rand = (int)(Math.random() * 6);
	        		String encString =  XOREncryption.encrypt("BITIR", constkeys[rand]);
					mConnectedThread.write(rand+"!"+encString);
					isSessionBegined = false;
				}
				btnStartFinish.setText("BA\u015eLAT");
				finish();
			}
        }.start();
   
	    //Bluetooth - Serial haberleşme       
        bluetoothIn = new Handler()
        {
            // received bytes wait here until their line is complete
            StringBuilder recDataString = new StringBuilder();
            // Handles at most one complete line per call. Example: chunks "3!A1" then "B2\r4!"
            // arrive; the first call finds no '\r', so endOfLineIndex is -1, nothing is removed
            // and nothing is handled; the second call cuts "3!A1B2\r" and leaves "4!" buffered.
            public void handleMessage(Message msg)
            {
            	if (msg.what == handlerState)
                {           
                    String readMessage = (String) msg.obj;            
                    recDataString.append(readMessage);           
                    int endOfLineIndex = recDataString.indexOf("\r");                    
                    // one line at a time; a line that came in the same read as this one is handled next
                    readMessage = recDataString.substring(0, endOfLineIndex + 1);
                    recDataString.delete(0, endOfLineIndex + 1);
                    if (recDataString.indexOf("\r") >= 0)
                    	obtainMessage(handlerState, "").sendToTarget();

                    // Requires the '\r' at index 1 or later, so an empty line is dropped; a frame
                    // is a key digit, '!', then hex pairs.
                    if (endOfLineIndex > 0)
                    {                           
                    	// The digit names which of the six keys the machine used for this frame.
                    	byte keyIndex = (byte) (readMessage.charAt(0) - '0');
                    	if(readMessage.charAt(1) == '!')
                    	{
                    		String data[] = readMessage.split("!");   
                    		encodedBytes = null;
                    		// The line still ends in '\r', so integer division drops that
                    		// character: "A1B2\r" has length 5 and yields 2 bytes.
                    		int bytInLength = data[1].length()/2;
                    		encodedBytes = new int[bytInLength];
                    		for(int i=0;i < bytInLength;i++)
                    			encodedBytes[i] = (byte)Integer.parseInt(data[1].substring(i*2, (i*2)+2), 16);
                    		decrypted = XOREncryption.decrypt(encodedBytes, constkeys[keyIndex],bytInLength);
                    	}
                    	else
                    		return;
                    	// Handshake: the machine's question is answered with "BEN MAVI" under a
                    	// fresh random key, and no server call follows.
                    	if(decrypted.contentEquals("KIMSIN SEN?"))
                    	{
                    		int rand = (int)(Math.random() * 6);
    	        			String encString =  XOREncryption.encrypt("BEN MAVI", constkeys[rand]);
    	        			mConnectedThread.write(rand+"!"+encString);
    	        			return;
                    	}
                    	// Status line: field 1 is the command and field 2 carries the machine
                    	// level after a two-character prefix, which is sent as vmcLevel in every
                    	// later request.
                    	if(decrypted.charAt(0) == '>')
	        			{
	        				String dataArr[] = decrypted.split(";");
	        				command = dataArr[1];
	        				VendingActivity.vmcLevel = dataArr[2].substring(2);
	        				// The machine accepts the link; a CONNECT_REQ follows, and its code 5
	        				// answer sends the balance to the machine and enables the button.
	        				if(command.contentEquals("DEVAM MAVI"))
	        				{
	        					itemPriceFloat = 0.0f;
	        					procCommand = "CONNECT_REQ";
		    					itemNo = "0";
	        					AsyncDataClass asyncDataClass = new AsyncDataClass();
	    	        			asyncDataClass.execute(serverUrl, procCommand,itemPrice,otp,deviceBtName,userID,imeiNumber,itemNo,vmcLevel);
	        				}
	        				
	        			}
	        			 
                    	// The machine is busy with another session; the dialog's only button
                    	// closes the screen.
                    	if(decrypted.contentEquals("SIRANI BEKLE"))
        				{
        					AlertDialog.Builder alertDisplay = new AlertDialog.Builder(context);
        					alertDisplay.setTitle("Dikkat!");
    						alertDisplay.setMessage("Yiyecek/\u0130\u00e7ecek otomat\u0131 \u015fu an kullan\u0131mda! En az 2 dakika bekleyip tekrar deneyin.")
    						.setCancelable(false)
    						.setPositiveButton("ONAY",new DialogInterface.OnClickListener() 
							{
        						@Override
        						public void onClick(DialogInterface dialog, int id) 
        						{ 
        							isDevammavi=false;
        							finish();
        						}
        					});
        					AlertDialog alert = alertDisplay.create();
        					alert.show(); 
        					return;
        				}
        				if(decrypted.charAt(0) == '#')// ürün
        				{
        					// Sale or refund line: fields 1 to 3 each drop a four-character prefix
        					// to give the command, item number and price, which the POST and the
        					// purchase toast reuse.
        					String dataArr[] = decrypted.split(";");  
        					command = dataArr[1].substring(4);
        					itemNo = dataArr[2].substring(4);
        					itemPrice = dataArr[3].substring(4);
        					if(command.contentEquals("SATIS"))
        					{
        						amountFloat = Float.parseFloat(money);
        						itemPriceFloat = Float.parseFloat(itemPrice);
        						calcRemain = amountFloat - itemPriceFloat;
        						// Asks the server only when the balance covers the price: money
        						// "5.00" and price "3.50" give 1.5 and a VEND_REQ; a negative
        						// remainder sends nothing to the server or the machine.
        						if(calcRemain >=0)
        						{
	        						procCommand = "VEND_REQ";
	      
	    	        				AsyncDataClass asyncDataClass = new AsyncDataClass();
	    	        				asyncDataClass.execute(serverUrl, procCommand,itemPrice,otp,deviceBtName,userID,imeiNumber,itemNo,vmcLevel);
        						}
        					}
        					if(command.contentEquals("IADE"))
        					{
        						itemPriceFloat = Float.parseFloat(itemPrice);
        						// Refund requests always post itemNo 0; onPostExecute resends
        						// failed ones through resendCntr.
        						procCommand = "REFUND_REQ";
        						itemNo = "0";
        						AsyncDataClass asyncDataClass = new AsyncDataClass();
        						asyncDataClass.execute(serverUrl, procCommand,itemPrice,otp,deviceBtName,userID,imeiNumber,itemNo,vmcLevel);
        					}
        					return;
        				}	
        				
        				if(decrypted.charAt(0) == '?')//ping
        				{
        					String dataArr[] = decrypted.split(";");
    	        			// Field 1 carries the state after a six-character prefix; BASLADI
    	        			// marks the session as running, which BeginSessionTimer waits for, and
    	        			// BITTI clears it.
    	        			VendingState = dataArr[1].substring(6);
    	        			if(VendingState.startsWith("BASLADI"))
    	        			{
    	        				btnStartFinish.setText("DURDUR");
    	        				isSessionBegined = true;
    	        			}
    	        			if(VendingState.startsWith("BITTI"))
    	        			{
    	        				btnStartFinish.setText("BA\u015eLAT");
    	        				isSessionBegined = false;
    	        			}
        				}
        				
                    }
                }
            }
        };
        // Repeats the adapter lookup and enable check; onResume needs btAdapter to resolve the
        // device address.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        checkBTState();
		
        // Start/stop button onClick event
        btnStartFinish.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
			public void onClick(View view) 
        	{	
        		Button btn = ((Button)view);
        		String buttonText = btn.getText().toString();
        		// The button's text is the state: the start label sends BASLA, the stop label asks
        		// before ending.
        		if(buttonText.contentEquals("BA\u015eLAT"))
        		{
        			int rand = (int)(Math.random() * 6);
        			String encString =  XOREncryption.encrypt("BASLA", constkeys[rand]);
        			mConnectedThread.write(rand+"!"+encString);
        			btnStartFinish.setText("DURDUR");
        			isSessionBegined = false;
        			isSessionBeginedTimer = false;
        			// Gives the machine five seconds to confirm with a BASLADI ping; if none
        			// comes, BITIR is sent and the screen closes.
        			BeginSessionTimer = new CountDownTimer(5000, 1000) 
    		        {
    		        	@Override
						public void onTick(long millisUntilFinished) 
    		        	{
    		        		// Marks that the wait is running so onFinish and onDestroy know it was
    		        		// started; cancel() on a confirmed session keeps onFinish from
    		        		// running.
    		        		isSessionBeginedTimer = true;
    		        		if(isSessionBegined)
    		        		{
    		        			BeginSessionTimer.cancel();
    		        			isSessionBeginedTimer = false;
    		        		}
    		        	}
    					public void onFinish()
    					{
    						BeginSessionTimer.cancel();
    						if(!isSessionBegined && isSessionBeginedTimer)
    						{
    							int rand = (int)(Math.random() * 6);
    	    	        		String encString =  XOREncryption.encrypt("BITIR", constkeys[rand]);
    	    					mConnectedThread.write(rand+"!"+encString);
    	    					Toast.makeText(getBaseContext(), "Yiyecek/\u0130\u00e7ecek Otomat\u0131 ile ba\u011flant\u0131 kurulamad\u0131!", Toast.LENGTH_LONG).show();
    	    					btnStartFinish.setText("BA\u015eLAT");
    	    					finish();
    						}
    					}
    		        }.start();
        		}
        		// buttonText was read before the start branch renamed the button, so one click
        		// runs only one of the two branches.
        		if(buttonText.contentEquals("DURDUR"))
        		{
    				 AlertDialog.Builder alertDisplay = new AlertDialog.Builder(context);
    				 alertDisplay.setTitle("Dikkat!");
    				 alertDisplay.setMessage("Al\u0131\u015fveri\u015f yapmadan \u00e7\u0131k\u0131\u015f yapacak m\u0131s\u0131n\u0131z?")
    				 .setCancelable(false)
    				 .setPositiveButton("EVET",new DialogInterface.OnClickListener() 
    				 {
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							// Ends the session on the machine, stops the two-minute timer and
							// closes the screen.
							isSessionBegined = false;
							int rand = (int)(Math.random() * 6);
	    	        		String encString =  XOREncryption.encrypt("BITIR", constkeys[rand]);
						    mConnectedThread.write(rand+"!"+encString);
						    btnStartFinish.setText("BA\u015eLAT");
						    TimeOutTimer.cancel();
						    isTimer1On = false;
						    finish();
						}
					})
					.setNegativeButton("\u0130PTAL",new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						}
					});
					AlertDialog alert = alertDisplay.create();
					alert.show(); 
        		}
        	}
		});
    }
	
	//Bluetooth Connection Thread method 
	private BluetoothSocket createBluetoothSocket(BluetoothDevice device)throws IOException 
	{       
	    //creates a secure (authenticated, encrypted) outgoing connection with BT device using UUID   
		return  device.createRfcommSocketToServiceRecord(BTMODULEUUID);    
	}      
   
	/**
	 * Resolves the device from the address extra, opens an RFCOMM socket and starts the reader
	 * thread. Any failure returns without mConnectedThread, and the next TimeOutTimer tick sees no
	 * connected socket and closes the screen.
	 */
	@Override
    public void onResume() 
	{
        super.onResume();
        
        // device keeps its previous value when the intent has no address extra.
        if (this.getIntent().hasExtra("address") && btAdapter != null)
        {
        	String address = this.getIntent().getStringExtra("address");
			device = btAdapter.getRemoteDevice(address);
        }
        
        // without a device there is no socket: the timer closes the screen
        if (device == null)
        	return;
		btAdapter.cancelDiscovery();
	
		try 
		{
			btSocket = createBluetoothSocket(device);
		} 
		catch (IOException e1) 
		{
			Toast.makeText(getBaseContext(), "Socket ba\u011flant\u0131s\u0131 yap\u0131lamad\u0131.", Toast.LENGTH_LONG).show(); 
			return;
		}
        try 
		{			
			if(!btSocket.isConnected())
				btSocket.connect();
			} 
		catch (IOException e) 
		{
			try 
			{
				btSocket.close();} 
				catch (IOException e2) {}
				return;}				
        mConnectedThread = new ConnectedThread(btSocket); 
        mConnectedThread.start();        	
    }
	
	/**
	 * Any pause ends the link: running timers are cancelled, the streams and socket are closed,
	 * which makes the reader thread's blocking read fail and exit, and MainActivity is started.
	 */
	@Override
    public void onPause() 
    {
	    super.onPause();
	    if(isTimer1On == true)
	    {
	    	TimeOutTimer.cancel();
    		isTimer1On = false;
	    }
	    if(isExitTimerOn == true)
	    {
	    	DelayExitTimer.cancel();
    		isExitTimerOn = false;
	    }
	    if(tmpIn != null) {try {tmpIn.close();} catch (Exception e) {} tmpIn= null;}
	    if(tmpOut != null) {try {tmpOut.close();} catch (Exception e) {} tmpOut= null;}
	    if(btSocket != null) {try {btSocket.close();} catch (Exception e) {} btSocket= null;}  
	    Intent main = new Intent(VendingActivity.this, MainActivity.class);
        startActivity(main);
    }
	
	@Override
    public void onDestroy() 
    {
		// BeginSessionTimer is null until the start button is pressed, so the flag guards the
		// cancel.
		if(isSessionBeginedTimer == true)
	    {
			BeginSessionTimer.cancel();
			isSessionBeginedTimer = false;
	    }
	    if(isTimer1On == true)
	    {
	    	TimeOutTimer.cancel();
    		isTimer1On = false;
	    }
	    
		// The same null checks as in onPause let this cleanup run after onPause has already closed
		// everything.
		if (progressDialog != null && progressDialog.isShowing()) 
		    progressDialog.dismiss();
		if(tmpIn != null) {try {tmpIn.close();} catch (Exception e) {} tmpIn= null;}
		if(tmpOut != null) {try {tmpOut.close();} catch (Exception e) {} tmpOut= null;}
		if(btSocket != null) {try {btSocket.close();} catch (Exception e) {} btSocket= null;}  
	    super.onDestroy();
    }
    
    /**
     * Reports a missing adapter with a toast only; when Bluetooth is off it asks the user to
     * enable it with request code 1.
     */
    private void checkBTState() 
    {
        if(btAdapter==null) 
        { 
        	Toast.makeText(getBaseContext(), "Cihaz Bluetooth'u desteklemiyor!", Toast.LENGTH_LONG).show(); 
        } 
        else 
        {
            if (!btAdapter.isEnabled()) 
            {
            	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }
    
    /**
     * Returns the integer success field of the server's JSON; empty text, non-JSON text or a
     * missing field all raise JSONException and yield 0, which onPostExecute treats as failure.
     */
    private int returnParsedJsonObject(String result)
	  {
		  int success = 0;

		  JSONObject resultObject = null;
		  try 
		  {	resultObject = new JSONObject(result);
			    success = resultObject.getInt("success");	
		    
		  } catch (JSONException e){e.printStackTrace();}
		  return success;
	  }
    /**
     * Called only after the server approved a VEND_REQ: sends ONAY to the machine, lowers the
     * balance by the price and closes the screen after a three-second notice. Example: amountFloat
     * 5.0 and itemPriceFloat 3.5 set money to "1.5".
     */
    private void completeVending()
    {
    	int rand = (int)(Math.random() * 6);
		String encString =  XOREncryption.encrypt("ONAY", constkeys[rand]);
		mConnectedThread.write(rand+"!"+encString);
		calcRemain = amountFloat-itemPriceFloat;   
		money = Float.toString(calcRemain);
		TextView bakiye = findViewById(R.id.amount);
		bakiye.setText(calcRemain+"");
		// The session timer is stopped so its per-tick checks cannot finish the activity while the
		// notice is shown.
		TimeOutTimer.cancel();
		isTimer1On = false;
		// Shows the purchase toast on each one-second tick, then resets the button and closes.
		DelayExitTimer = new CountDownTimer(3000, 1000) 
        {
        	@Override
			public void onTick(long millisUntilFinished) 
        	{
        		isExitTimerOn = true;
        		String extras = "Fiyat\u0131 "+itemPrice+" TL olan " + itemNo +" numaral\u0131 \u00fcr\u00fcn\u00fc se\u00e7tiniz. Hesab\u0131n\u0131zdan "+itemPrice+" TL d\u00fc\u015f\u00fcld\u00fc. Afiyet olsun.";
				Toast.makeText(getBaseContext(), extras, Toast.LENGTH_LONG).show();
        	}
			public void onFinish()
			{
				isTimer1On = false;
				DelayExitTimer.cancel();
				isExitTimerOn = false;
				btnStartFinish.setText("BA\u015eLAT");
				finish();
			}
        }.start();
    }
    
    /**
     * Owns the socket streams: run() blocks on reads on its own thread and hands text to
     * bluetoothIn, while write() is called from the UI thread.
     */
    private class ConnectedThread extends Thread
 	{
         private final InputStream mmInStream;
         private final OutputStream mmOutStream;
         public ConnectedThread(BluetoothSocket socket) 
         {
              
             // The streams are also stored in the activity fields so onPause, onDestroy and the
             // error paths can close them; if getting them fails, the final fields take whatever
             // those fields already held.
             try 
             {
            	 tmpIn = socket.getInputStream();
            	 tmpOut = socket.getOutputStream();
             } 
             catch (IOException e) {}
             mmInStream = tmpIn;
             mmOutStream = tmpOut;
         }
         public void run() 
         {
             // Each read returns up to 256 bytes, which may hold part of a line or several lines;
             // the handler reassembles them.
             byte[] buffer = new byte[256];  
             int bytes; 
             while (true) 
             {
                 // An IOException, such as the one raised when the socket is closed, ends the loop
                 // and the thread.
                 try 
                 {
                     bytes = mmInStream.read(buffer);       //read bytes from input buffer
                     // Bytes are decoded with the platform default charset.
                     String readMessage = new String(buffer, 0, bytes);
                     //Send the obtained bytes to the UI Activity via handler
                     bluetoothIn.obtainMessage(handlerState, bytes, -1, readMessage).sendToTarget();
                 } 
                 catch (IOException e) 
                 { break;  }
             }
         }     
         /**
          * Sends the frame with no terminator; a failed write closes the streams, the socket and
          * the activity.
          */
         public void write(String msg) 
         {
             byte[] msgBuffer = msg.getBytes();           
             try {
                mmOutStream.write(msgBuffer);               
             } 
             catch (IOException e) 
             {
                Toast.makeText(getBaseContext(), "Bluetooth ba\u011flant\u0131 hatas\u0131!", Toast.LENGTH_LONG).show();
                if(tmpIn != null) {try {tmpIn.close();} catch (Exception ex) {} tmpIn= null;}
            	if(tmpOut != null) {try {tmpOut.close();} catch (Exception ex) {} tmpOut= null;}
            	if(btSocket != null) {try {btSocket.close();} catch (Exception ex) {} btSocket= null;}
				finish();
             }
         }
    }
	/**
	 * Posts one request per execute; params must be, in order, the URL, procCommand, itemPrice,
	 * otp, deviceBtName, userID, imei, itemNo and vmcLevel, and onPostExecute judges the outcome
	 * by the procCommand field as it stands on completion.
	 */
	private class AsyncDataClass extends AsyncTask<String, Void, String>
     {
		 @Override
		 protected void onPreExecute() 
		 {
			 // The dialog blocks the UI until onPostExecute dismisses it; a missing network only
			 // raises a toast and the request still runs.
			 progressDialog.show();
			 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo netInfo = cm.getActiveNetworkInfo();
			 if(netInfo==null)
				 Toast.makeText(getBaseContext(), "\u0130ntenet ba\u00f0lant\u0131s\u0131 yok!", Toast.LENGTH_LONG).show();  
		 }
         @Override
         protected String doInBackground(String... params) 
         {
        	// Connect and read each time out after 10 s; a protocol or I/O failure leaves response
        	// empty.
        	final HttpParams httpparams = new BasicHttpParams();
         	int timeoutConnection = 10000;
         	HttpConnectionParams.setConnectionTimeout(httpparams, timeoutConnection);
         	int timeoutSocket = 10000;
         	HttpConnectionParams.setSoTimeout(httpparams, timeoutSocket);
         	HttpConnectionParams.setTcpNoDelay(httpparams, true);
         	HttpClient httpClient = new DefaultHttpClient(httpparams);
            HttpPost httpPost = new HttpPost(params[0]);
            String response = "";
            try 
            {
               List<NameValuePair> amountPairs = new ArrayList<NameValuePair>(8);
               amountPairs.add(new BasicNameValuePair("procCommand", params[1]));
               amountPairs.add(new BasicNameValuePair("itemPrice",params[2]));
               amountPairs.add(new BasicNameValuePair("otp", params[3]));
               amountPairs.add(new BasicNameValuePair("deviceBtName",params[4]));
               amountPairs.add(new BasicNameValuePair("userID",params[5]));
               amountPairs.add(new BasicNameValuePair("imei",params[6]));
               amountPairs.add(new BasicNameValuePair("itemNo",params[7]));
               amountPairs.add(new BasicNameValuePair("vmcLevel",params[8]));
               // URL Encoding the POST parameters:
               httpPost.setEntity(new UrlEncodedFormEntity(amountPairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StringBuilder builder = inputStreamToString(httpEntity.getContent());
                response = builder.toString();
            } 
            catch (ClientProtocolException e) 
            {
              e.printStackTrace();
            }
            catch (IOException e) 
            {
              e.printStackTrace();
            }
            finally
            {
              // Shutting down the connection manager releases this one-off client after each
              // request.
              httpClient.getConnectionManager().shutdown();
            }
            return response;
         }
 
         /**
          * Empty text or code 0 is a failure; otherwise 1 approves the pending sale or refund, 5
          * accepts the connection and 4 rejects this machine, and any other code changes nothing.
          */
         @Override
         protected void onPostExecute(String result) 
         {
             super.onPostExecute(result);
             
             if (progressDialog != null && progressDialog.isShowing()) 
     		 progressDialog.dismiss();
     	     
      	     int parsedObjectOnSuccess = returnParsedJsonObject(result);
      	     if(result.equals("") || result.isEmpty() || parsedObjectOnSuccess == 0)
      	     {
      	    	// A failed sale sends RED to the machine and resets the button to the start label.
      	    	if(procCommand.contentEquals("VEND_REQ"))
		 		{
		 			int rand = (int)(Math.random() * 6);
			    	String encString =  XOREncryption.encrypt("RED", constkeys[rand]);
					mConnectedThread.write(rand+"!"+encString);
               	 	btnStartFinish.setText("BA\u015eLAT");
               	 	Toast.makeText(VendingActivity.this, "Server ba\u011flant\u0131 hatas\u0131! Tekrar deneyin.", Toast.LENGTH_LONG).show();
		 		}
               	 if(procCommand.contentEquals("REFUND_REQ"))
               	 {
               		// On the first two failures the counter reaches 1 and 2 and the refund is
               		// resent; on the third it reaches 3, a toast is shown and it resets, so one
               		// refund makes at most three requests.
               		resendCntr++;
               		if(resendCntr <3)
               		{
               			itemPriceFloat = Float.parseFloat(itemPrice);
   						procCommand = "REFUND_REQ";
   						itemNo = "0";
               			AsyncDataClass asyncDataClass = new AsyncDataClass();
    	        		asyncDataClass.execute(serverUrl, procCommand,itemPrice,otp,deviceBtName,userID,imeiNumber,itemNo,vmcLevel);
               		}
               		else
               		{
               			Toast.makeText(VendingActivity.this, "Server ba\u011flant\u0131 hatas\u0131! Tekrar deneyin.", Toast.LENGTH_LONG).show();
               			resendCntr =0;
               		}
               	 }
      	     }
      	     else
      	     {
      	    	// Approves whichever of VEND_REQ or REFUND_REQ procCommand holds now; a
      	    	// CONNECT_REQ with code 1 gets no action.
      	    	if(parsedObjectOnSuccess == 1)
  				{
  				 	if(procCommand.contentEquals("VEND_REQ"))
  					{
						resendCntr = 0;
						completeVending();
  					}
  				 	if(procCommand.contentEquals("REFUND_REQ"))
  				 	{
  				 		resendCntr = 0;
  				 		// A refund adds the price back: money "1.5" and itemPriceFloat 2.0 give
  				 		// "3.5".
  				 		amountFloat = Float.parseFloat(money);
  	 	 				calcRemain = amountFloat+itemPriceFloat;
  		 	 			money = Float.toString(calcRemain);
  		 	 			TextView bakiye = findViewById(R.id.amount);
  		 	 			bakiye.setText(calcRemain+"");
  					}
  				}
  				// Connection accepted: the balance goes to the machine as the payload of a frame,
  				// isDevammavi stops the startup check from closing the screen, and the start
  				// button is enabled.
  				if(parsedObjectOnSuccess == 5)
  				{
  					// money is null only if GlobalClass supplied none; the session is then ended
  					// on the machine and the screen closes.
  					if(money==null)
  					{
  						Toast.makeText(getBaseContext(), "Bir hata olu\u015ftu! L\u00fctfen tekrar deneyin.", Toast.LENGTH_LONG).show();
  						isSessionBegined = false;
  						int rand = (int)(Math.random() * 6);
  	  					String encString =  XOREncryption.encrypt("BITIR", constkeys[rand]);
  	  	        		mConnectedThread.write(rand+"!"+encString);
  	  	        		btnStartFinish.setText("BA\u015eLAT");
  	  	        		TimeOutTimer.cancel();
  						isTimer1On = false;
  						finish();
  						return;
  					}
  					int rand = (int)(Math.random() * 6);
  					String encString =  XOREncryption.encrypt(money+"", constkeys[rand]);
  	        		mConnectedThread.write(rand+"!"+encString);
  	        		Toast.makeText(getBaseContext(), fundmessage, Toast.LENGTH_LONG).show();
  	        		isDevammavi = true;
      			    btnStartFinish.setEnabled(true);
      			    return;
  				}
  				// The server reports that the machine belongs to another provider; the session
  				// timer stops and the dialog's button closes the screen.
  				if(parsedObjectOnSuccess == 4)
  				{
  					TimeOutTimer.cancel();
  					
  					AlertDialog.Builder builder = new AlertDialog.Builder(context);
  		    		builder.setCancelable(false);
  		            builder.setInverseBackgroundForced(true);
  		            builder.setTitle("Dikkat!")
  					.setMessage("Bu Yiyecek/\u0130\u00e7ecek otomat\u0131 \u00fcye olmad\u0131\u011f\u0131n\u0131z ba\u015fka bir servis sa\u011flay\u0131c\u0131ya ait. Ba\u015fka bir Yiyecek/\u0130\u00e7ecek otomat\u0131na ba\u011flan\u0131n. ")
  					.setCancelable(false)
  					.setPositiveButton("ONAY",new DialogInterface.OnClickListener() 
  					{
						public void onClick(DialogInterface dialog, int id)
						{
							isDevammavi = false;
					    	finish();
						}
					});
					AlertDialog alert = builder.create();
              	    alert.show();
  				}
      	     }
         }
         /**
          * Joins the body lines without separators; a read error returns what was read so far.
          */
         private StringBuilder inputStreamToString(InputStream is) 
         {
           String rLine = "";
           StringBuilder answer = new StringBuilder();
           BufferedReader rd = new BufferedReader(new InputStreamReader(is));
           try {
             while ((rLine = rd.readLine()) != null) {
               answer.append(rLine);
             }
           }
           catch (IOException e) {
             e.printStackTrace();
           }
           return answer;
         }
     }
}
