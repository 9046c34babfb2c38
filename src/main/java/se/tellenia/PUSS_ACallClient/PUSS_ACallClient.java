/*
 * Connects to a call server over TCP, shows the server's call list as coloured buttons, and sends
 * a call or acknowledge line when a button is tapped. A background ClientThread opens the socket,
 * sends the opening requests and reads lines, passing each one as a message to handler_. handler_
 * runs on the UI thread and parses tagged sections for server version, errors, callable resources,
 * client data and the call list. Connection state lives in shared fields (skt, input, output) and
 * in static fields, and handler_ also reaches other screens through PUSS_Settings.pss and
 * PUSS_Resurser. A license string is decrypted and checked against the device id and today's date,
 * while reconnect, keep-alive and screen dimming run on CountDownTimers.
 */
package se.tellenia.PUSS_ACallClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.chilkatsoft.CkCrypt2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Only one instance is active at a time. puss points at it so that threads and inner classes can
 * reach it, and onDestroy clears it, which ends ProgressThread's loop and silences the reader
 * thread's error reporting.
 */
public class PUSS_ACallClient extends Activity {
	
	/**
	 * Used by ClientThread as the socket read timeout in milliseconds. A zero value is replaced by
	 * 10000 before use, and each timeout triggers a keep-alive line.
	 */
	public static int ReconnectTimer = 10000;
	/**
	 * Idle time in milliseconds before the screen saver dims the window to ScreenSaverValue
	 * percent. It is loaded from and saved to preferences.
	 */
	public static int ScreenTimer = 10000; // ms
	
	/**
	 * Rebuilt from every RETCALLLIST section. It is kept across configuration changes through
	 * PussLista, so the buttons can be redrawn without contacting the server.
	 */
	public static List<PUSSCallListItem> callableresurser;	
	
	/**
	 * Expiry date text from the last license that passed CheckLicense, or "(inget)" on a fresh
	 * start.
	 */
	public String LicensDatum;
	
	public static String SrvIPAdress;
	public static boolean SettingsVisible = false;
	
	/**
	 * Once true, a later failed CheckLicense restores the earlier value, so only a fresh create or
	 * a PUSSCLIENTDATA section with an empty license sets it back to false.
	 */
	public boolean LicensIsValid = false;
	/**
	 * The encrypted license text itself. It is sent to the server in REGISTERUPATEMACHINE and
	 * pre-filled in the license dialog.
	 */
	public static String LicenseNumber;
	public static PUSSClientData FPUSSClientData;
	public PrintWriter output = null;
	public static int SrvPort;
	public static String ServerVersion;
	/**
	 * The telephony device id, or ANDROID_ID when telephony returns null. CheckLicense compares
	 * the decrypted license against this value.
	 */
	public static String IMEInumber=null;
	private static final int LeastServerVersion=1007; 
	/**
	 * Window brightness in percent, read once in onCreate. restoreScreen writes it back after the
	 * screen saver has dimmed the window.
	 */
	private static int OldBrightness = 0;
	private TextView lblInfo;
	private TextView lblStatus;
	private boolean sktisconnected = false;
	public Socket skt = null;
	private BufferedReader input = null;
	public static PUSS_ACallClient puss;
	public EditText licinput;
	/**
	 * Adds a random delay to the ConnectionLost reconnect, so many clients do not retry at the
	 * same moment.
	 */
	private Random reconnectrandom = new Random();
	public Editable editable;
	public static int ScreenSaverValue;
	private boolean ConnectSettingsOK = false; 
	
	
	/**
	 * Carries state across a configuration change. onRetainNonConfigurationInstance fills it, and
	 * onCreate reads it back when a saved instance exists.
	 */
	public class PussLista{
		List<PUSS_ACallClient.PUSSCallListItem> callableresurser	;
		String LicenseNumber;
		PUSSClientData FPUSSClientData;
		Socket skt;
		String LicensDatum;
		String ServerVersion;
		boolean LicensIsValid;
	}
	
	/**
	 * Dialog id of the "Ansluter..." spinner. Every path that ends a connect attempt calls
	 * removeDialog with it, so the next showDialog builds a new dialog and a new ProgressThread.
	 */
	protected static final int MAX_DATA = 0;
	
	/**
	 * ProgressThread sleeps this long per tick. With maxBarValue at 200, the count reaches zero
	 * after about 200 × 40 ms = 8 s, and the handler then closes the spinner.
	 */
	private int    delay = 40; // milliseconds
	   
    // Change this to increase/decrease number of timer ticks
    // before the progress bar completes.
    private int    maxBarValue = 200;
    private int    typeBar;
    private ProgressDialog progDialog;
	private ProgressThread progThread;
	

	/**
	 * States for ProgressThread.mState. Setting DONE stops the loop at its next check.
	 */
	private final static int DONE = 0;
	private final static int RUNNING = 1;
	public static final int ReconnectSoon=8;	
	

	protected CountDownTimer ScreenSaverTimer;  
	/**
	 * Values of Message.what that handler_ dispatches on. ReconnectSoon and StartKeepAliveTimer
	 * are public.
	 */
	private static final int DataReceivedFromPUSSServer = 1;   
	private static final int EnableSettingsSave = 2;
	private static final int DisableSettingsSave = 3;
	private static final int ConnectionLost = 4;
	private static final int UpdateProgressbar = 5;	
	private static final int ErrorInTCP= 6;
	private static final int ConnectAgain= 7;
	public static final int StartKeepAliveTimer=9;
	/**
	 * A single timer shared by the reconnect and keep-alive paths. Each path cancels the old one
	 * before creating a new one, and a KEEPALIVE reply from the server cancels it.
	 */
	private CountDownTimer reconnecttimer;

		
	//*********** LICENSE PRVISION FUNCTIONALITY ********************************************** 
	
	private boolean gCreateButtons=true;
	private boolean ScreenSaverIsON = false;
	private Button ScreenSaverbuttonView=null;
	
    static {
        // Loads the native library behind CkCrypt2 once per class load, before any license check
        // can run.
        System.loadLibrary("chilkatcrypt");
    }
	/**
	 * True only when onCreate starts without retained state. onPostCreate passes it to
	 * ConnectToSrv, so a recreated activity sends RECONNECT instead of asking for the full list.
	 */
	private boolean connectfull=false;
	
	/**
	 * Shows a dialog pre-filled with oldlic. Save runs a non-silent CheckLicense on the typed
	 * text, and if that returns false the dialog opens again with the same text. The prompt
	 * therefore repeats until the check passes or the user presses Avbryt.
	 */
	private void CreateLicense(final String IMEINumber, String oldlic) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
    	builder.setTitle("Ny licens");
        builder.setMessage("Ange licensinformationen (IMEInummer: "+IMEINumber+"):");
        this.licinput = new EditText(this);
        this.licinput.setText(oldlic);
        builder.setView(this.licinput);

	    builder.setPositiveButton("Spara", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
			//Get text from editable input	
			editable = licinput.getText();
			String aString = editable.toString();
				
			if (CheckLicense(IMEInumber,aString,false)==false){
				CreateLicense(IMEInumber, aString); //If license is not valid, ask again!
			}
		  }
		});

	    builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		    
		  }
		});

	    builder.show();
	}

	/**
	 * Decrypts the license, splits it on ':' into device id and date, and accepts it when the id
	 * matches and today is not after the date. On success it stores LicensDatum and LicenseNumber,
	 * and when silent is true it also registers the client with the server. On any other outcome
	 * it returns the earlier LicensIsValid, so a device that already had a valid license stays
	 * valid.
	 */
	private boolean CheckLicense(String IMEINumber, String encrypted, boolean silent){
		CkCrypt2 crypt = new CkCrypt2();
		boolean oldLicensIsValid = LicensIsValid;
		
		// Reset first so that each failure branch below starts from false before the earlier value
		// is restored at the end.
		LicensIsValid = false; //We assume it isn't valid.

		boolean success = crypt.UnlockComponent("CHILKAT_UNLOCK_CODE_PLACEHOLDER");
		// If the component cannot be unlocked, this shows the library's error text and returns
		// false without restoring the earlier validity flag.
		if (success != true) {
		    iBox(crypt.lastErrorText());
		    return false;
		}

		//  Set the encryption properties:
		crypt.put_CryptAlgorithm("blowfish2");
		crypt.put_CipherMode("ecb");
		crypt.put_KeyLength(128);

		crypt.put_PaddingScheme(0);

		// The license text is expected as base64.
		crypt.put_EncodingMode("base64");

		String keyHex = "LICENSE_KEY_HEX_PLACEHOLDER";
		crypt.SetEncodedKey(keyHex,"hex");

		//  The IMEI number and license date is stored in a paired :-separated string like this:
		//  IMEI:YYYY-MM-DD
		//	Encr(IMEINumber+":"+YYYY-MM-DD)

		// Decrypt the license
		String sDecrypted = crypt.decryptStringENC(encrypted);
		String Year;
		String Month;
		String Day;
		
		//Get current date in format YYYY-MM-DD (sortable)
		final Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence the +1. Month 3 becomes "03" and day 9 becomes "09",
		// so the assembled string compares character by character in date order.
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1; // 0 = January, 11 = December
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		
		//Force 4 digits to Year
		if (String.valueOf(mYear).length()<4){
			Year = "20" + String.valueOf(mYear);
		} else {
			Year = String.valueOf(mYear);
		}
		//Force 2 digits to Month
		if (String.valueOf(mMonth).length()<2){
			Month = "0" + String.valueOf(mMonth);
		} else {
			Month = String.valueOf(mMonth);
		}
		//Force 2 digits to Day
		if (String.valueOf(mDay).length()<2){
			Day = "0" + String.valueOf(mDay);
		} else {
			Day = String.valueOf(mDay);
		}
		//Assemble the date parts (YYYY-MM-DD) to a string
		String currdatum = Year+'-'+Month+'-'+Day; 
		//Retrieves the IMEI number part until :
		String sIMEI = retrieveText(sDecrypted, 0,':');
		//Retrieves the license date part after :
		String sDatum = retrieveText(sDecrypted, 1,':');

		//Check if the IMEI number is the same as the encrypted one!
		if (sIMEI.contentEquals(IMEINumber)) {
			//Check if license expired
			if (currdatum.compareTo(sDatum)>0) { 
				lblInfo.setText("Felaktig licens! Sista licensdatum " + sDatum + " passerat!");
				LicensIsValid = false;
			}			
			else {
				LicensDatum = sDatum;
				LicensIsValid=true;
				LicenseNumber = encrypted; //Licens number is always the encrypted version!
				// Silent checks come from server data, so the now-valid license is sent straight
				// back in a registration line. skt must be set and connected at that point.
				if (silent==true) UpdateClientInfo(false);
			}
		} else {
			lblInfo.setText("Felaktig licens! Felaktigt IMEInummer!");
			LicensIsValid = false;
		}
		// Keeps a license accepted earlier from being lost because a newer one failed.
		if (LicensIsValid==false) LicensIsValid=oldLicensIsValid;
		return LicensIsValid;
	}
	//*********** END OF LICENSE PROVISION FUNCTIONALITY ********************************************* 
	
	
	//*********** START OF SOCKET TCP/IP and GUI UPDATE CODE ******************************************** 
	@Override
    protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case MAX_DATA:
	      progDialog = new ProgressDialog(this);
	      progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	      progDialog.setMessage("Ansluter...");
   		  progThread = new ProgressThread(handler_);
		  progThread.start();
	      return progDialog;
	    case 1:
	      progDialog = new ProgressDialog(this);
	      progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	      progDialog.setMax(maxBarValue);
	      progDialog.setMessage("Dollars in checking account:");
   		  progThread = new ProgressThread(handler_);
		  progThread.start();
	      return progDialog;
	    default:
	      return null;
	    }
	  }
	
	/**
	 * Ticks every delay milliseconds, sending UpdateProgressbar with a count that falls from
	 * maxBarValue. It stops when its state becomes DONE, when interrupted during sleep, or once
	 * puss is null.
	 */
	private class ProgressThread extends Thread {
		  
		int mState;
		int total;
		Handler mHandler;
		
        ProgressThread(Handler h) {
            mHandler = h;
        }
     
        // Thread runs until progress is complete.
        public void run() {
            mState = RUNNING;   
            total = maxBarValue;
            while (mState == RUNNING) {
                // The thread sleeps for the amount of time specified by the
                // delay value
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Log.e("ERROR", "Thread was Interrupted");
                    break;
                }
                // puss is null after onDestroy, so the thread stops instead of posting to a
                // finished activity.
                if (puss==null) {
                	break;
                }

                // Send message (with current value  to handler, in order
                // to update an application GUI
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("total", total);
                msg.what = UpdateProgressbar;
                msg.setData(b);
                mHandler.sendMessage(msg);
                total--;
            }
        }

        // function to stop a thread
        public void setState(int state) {
            // Callers pair this with interrupt() so that a thread asleep in Thread.sleep exits at
            // once rather than after its current tick.
            mState = state;
        }
    }
	// Handler code to handle message from thread, which can "touch" the user interface.
	
	/**
	 * Called when the activity is finished
     */
    @Override 
    public void onDestroy()
    {
   	 // Settings are saved before teardown. puss is cleared before the socket is closed, so the
   	 // reader thread's resulting exception posts no ErrorInTCP and its loop ends quietly.
   	 SaveIniFileData();
   	 if (reconnecttimer != null) reconnecttimer.cancel();
   	 puss = null;
   	 
   	 if (skt!=null){
      	try 
    	{
    		skt.close();
    		skt = null;
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
   	 }
   	 if (input!=null){
        try 
    		{
    			input.close();
    			input = null;
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
   	 }
   	 if (output!= null) {
   		 output.close(); 
   		 output = null;
   	 }
   	 sktisconnected = false;
   	 
   	 
 	super.onDestroy();
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	// Saves settings on every stop as well, not only on destroy, so changes survive if the
    	// process is later killed.
    	SaveIniFileData();
    }
	
    /**
     * Writes to the activity's private preferences under the same keys onCreate reads.
     * FPUSSClientData must already be set, which onCreate always does.
     */
    public void SaveIniFileData(){
		SharedPreferences settings = getPreferences(0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ServerIPAdress", SrvIPAdress);
        editor.putInt("ServerPort", SrvPort);
        editor.putInt("ScreenSaverValue",ScreenSaverValue);
        editor.putInt("ScreenTimer",ScreenTimer);
        editor.putInt("ReconnectTimer",ReconnectTimer);
        editor.putInt("ClientColor",FPUSSClientData.Color);
        editor.putString("ClientName",FPUSSClientData.Name);
        editor.putString("FriendlyName",FPUSSClientData.FriendlyName);
        editor.commit();		
    }
    
    private Menu mainmeny=null;	
    
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.main);
	    puss = this;
	    
		SharedPreferences settings = this.getPreferences(0);
		
	    SrvIPAdress = settings.getString("ServerIPAdress", "0.0.0.0");
	    SrvPort = settings.getInt("ServerPort", 102);
	    ScreenSaverValue = settings.getInt("ScreenSaverValue",2);
	    ScreenTimer = settings.getInt("ScreenTimer",10000);
	    ReconnectTimer = settings.getInt("ReconnectTimer",10000);

	    //Hämta IMEInummer
	    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
	    IMEInumber = telephonyManager.getDeviceId();
	    
	    //Om ingen mobil, använd seriell id (android id)
	    if (IMEInumber==null){
	   		IMEInumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
	    }
	    
	    // On a configuration change the socket, list and license state are reused and the buttons
	    // are redrawn at once. connectfull stays false here.
	    if (icicle != null && getLastNonConfigurationInstance() != null){
	    	PussLista retur = (PussLista) getLastNonConfigurationInstance();
	    	callableresurser = retur.callableresurser;
	    	LicenseNumber = retur.LicenseNumber;
	    	FPUSSClientData = retur.FPUSSClientData;
	    	skt = retur.skt;
	    	LicensDatum = retur.LicensDatum;
	    	ServerVersion = retur.ServerVersion;
	    	LicensIsValid = retur.LicensIsValid;
	    	UppdateraListan();
	    } else {
	    	FPUSSClientData = new PUSSClientData();
	    	callableresurser = new ArrayList<PUSSCallListItem>();
	    	FPUSSClientData.Name = settings.getString("ClientName","");
	    	FPUSSClientData.FriendlyName = settings.getString("FriendlyName","");
	    	// Default client colour when none has been saved.
	    	FPUSSClientData.Color = settings.getInt("ClientColor",65000);
	    	LicenseNumber = "";
	    	LicensIsValid = false;
	    	LicensDatum = "(inget)";
	    	connectfull=true;
	    }
	    
    	lblStatus = findViewById(R.id.txtStatus);
    	lblInfo = findViewById(R.id.txtInfo);
	    
	    // A window left at the system default reports -1, which is stored as -100. setBrightness
	    // turns that back into -1, which returns the window to the default.
	    OldBrightness = getBrightness(); 
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		if (SrvIPAdress.contentEquals("0.0.0.0")){
			lblInfo.setText("Tryck Meny - Inställningar och välj Server och Port.");
		} else if (FPUSSClientData.Name.contentEquals("")){
			lblInfo.setText("Tryck Meny - Inställningar och ställ in Klientnamn.");
		} else {
			ConnectToSrv(connectfull);
		}
	}
	

    //only called on a configuration change
    public Object onRetainNonConfigurationInstance() {
    	PussLista retur = new PussLista();
    	retur.callableresurser = callableresurser;
    	retur.LicenseNumber = LicenseNumber;
    	retur.FPUSSClientData = FPUSSClientData;
    	retur.skt = skt;
    	retur.LicensDatum = LicensDatum;
    	retur.ServerVersion = ServerVersion;
    	retur.LicensIsValid = LicensIsValid;
    	return retur;
    } 
 
    @Override
    protected void onResume() {
    	super.onResume();
    	// Keeps the screen on while the activity is visible, so the screen saver dims the window
    	// instead of the device turning the screen off.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	
	/**
	 * One row of a RETCALLLIST section, filled from ten '~'-separated fields in this order. A
	 * nonzero IsAvbryt hides the row, a nonzero IsCalled shows it in red, and CallColor holds blue
	 * in its high byte and red in its low byte.
	 */
	public class PUSSCallListItem
	{
		String CallNamn;
		int CallLOPNR;
		String CallFullname;
		int CallColor;
		int IsAvbryt;
		int IsCalled;
		String CallTime;
		String ComingName;
		String ComingTime;
		int ComingLopnr;
	}	
		
	/**
	 * Name is sent as the client identity in every request line. Color is held as an Android
	 * colour int and converted for the server in UpdateClientInfo.
	 */
	public class PUSSClientData
	{
		String Name;
		String FriendlyName;
		int Color; 
	};

	/**
	 * One entry of a RETALLCALLABLES section, appended to the lists in PUSS_Resurser.
	 */
	public class PUSSCallable
	{
			String Name;
			int Lopnr;
			int Index;
	}
	

	/**
	 * Runs on the main thread and receives everything ClientThread and ProgressThread post. One
	 * received line can hold several tagged sections, which are checked in fixed order. A version,
	 * error or license failure breaks out and skips the sections after it.
	 */
	public Handler handler_ = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
			  switch (msg.what){
			  case DataReceivedFromPUSSServer:
				  removeDialog(MAX_DATA);
				  if (progThread != null) {
					    progThread.setState(DONE);
						progThread.interrupt();
				  } 
				String incomestring = (String) msg.obj;
				lblInfo.setText("");
				
				
				// A keep-alive reply cancels the watchdog that StartKeepAliveTimer started, so no
				// reconnect follows.
				if (incomestring.contains("¤KEEPALIVE:")){
					//Reset timer
					if (reconnecttimer != null) {
						reconnecttimer.cancel();
					}
				}
				
				String datastring;
				int datastringstart;
				int datastringend;
				
				if (incomestring.contains("¤RETSERVERVERSION:")){
					datastringstart = incomestring.indexOf("¤RETSERVERVERSION:");
					datastringend = incomestring.indexOf(":RETSERVERVERSION¤");
					datastring = incomestring.substring(datastringstart,datastringend-(datastringstart-1)); //Cut out data
					ServerVersion = retrieveText(datastring, 1,':');
					// Dots are removed before parsing, as shown at LeastServerVersion. A version
					// that is too old closes the socket, which makes the reader thread's blocked
					// read end with an error.
					int svrver = Integer.parseInt(ServerVersion.replace(".", ""));
					if (svrver < LeastServerVersion) {
						restoreScreen(false); 
						iBox("Fel serverversion: " + ServerVersion + "! Minst " + String.valueOf(LeastServerVersion) + " behövs.");
						try {
							skt.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
				}

				// Any line containing "ERROR:" ends processing here, with "ERROR: 001" reported as
				// a client name the server does not know.
				if (incomestring.contains("ERROR:")){
					restoreScreen(false);
					if (incomestring.contains("ERROR: 001")){
						lblInfo.setText("Klienten finns inte i databasen! Tryck Meny - Inställningar och ställ in ett giltigt Klientnamn.");
					} else {
						lblInfo.setText("Servern returnerade följande fel: " + incomestring.substring(10, incomestring.length()-11));
					}
					break;
				}

				
				// The section holds groups of seven ':'-separated fields after the tag field.
				// Entry i has its name at field i*7+1 and its number at i*7+2, so entry 1's name
				// is field 8. The loop continues while that name field is not empty, and it
				// appends without clearing the lists first.
				if (incomestring.contains("¤RETALLCALLABLES:")){
					datastringstart = incomestring.indexOf("¤RETALLCALLABLES:");
					datastringend = incomestring.indexOf(":RETALLCALLABLES¤");
					datastring = incomestring.substring(datastringstart,datastringend-(datastringstart-1)); //Cut out data
					int i=0;
					while (retrieveText(datastring, i*7+1,':').length()>0)
					{
						PUSSCallable ps = puss.new PUSSCallable(); 
						ps.Name = retrieveText(datastring, i*7+1,':');
						ps.Lopnr = Integer.parseInt(retrieveText(datastring, i*7+2,':'));
						ps.Index = Integer.parseInt(retrieveText(datastring, i*7+2,':'));
						PUSS_Resurser.resurser.add(ps);
						PUSS_Resurser.resurserStr.add(ps.Name);
						i++;
					}
					PUSS_Resurser.prs.UpdateListan();
				} 
				
				// Fields 1 and 2 are the names, field 3 is the colour with red in its low byte,
				// and field 5 is the license. A value of 255 therefore gives red 255, green 0,
				// blue 0.
				if (incomestring.contains("¤PUSSCLIENTDATA:")){
					datastringstart = incomestring.indexOf("¤PUSSCLIENTDATA:");
					datastringend = incomestring.indexOf(":PUSSCLIENTDATA¤");
					datastring = incomestring.substring(datastringstart,datastringend-(datastringstart-1)); //Cut out data
					FPUSSClientData.Name = retrieveText(datastring, 1,':');
					FPUSSClientData.FriendlyName = retrieveText(datastring, 2,':');
					int clr = Integer.parseInt(retrieveText(datastring, 3,':'));
					LicenseNumber = retrieveText(datastring, 5,':');
					FPUSSClientData.Color = Color.BLACK + Color.rgb(clr & 0xFF, ((clr >> 8) & 0xFF), ((clr >> 16) & 0xFF));
					if (LicenseNumber.contentEquals("")) {
						LicensIsValid = false;
					} else {
						LicensIsValid = CheckLicense(IMEInumber,LicenseNumber,true);
					}
					
					// Because CheckLicense keeps an earlier valid result, this fires only when no
					// license has passed yet. The socket is closed and the user is asked for a
					// license.
					if (!LicensIsValid){
						restoreScreen(false); 
						try {
							skt.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						CreateLicense(IMEInumber, LicenseNumber);
						break;						
					}
					
				}
				
				// The call list uses '~' and ten fields per item, so item 1's name is field 11.
				// The list is always cleared, but it is only refilled and drawn when licensed.
				// With at least one item the screen saver timer starts; otherwise the timer is
				// stopped and the screen stays bright.
				if (incomestring.contains("¤RETCALLLIST~"))
				{
					datastringstart = incomestring.indexOf("¤RETCALLLIST~");
					datastringend = incomestring.indexOf("~RETCALLLIST¤");
					datastring = incomestring.substring(datastringstart,datastringend-(datastringstart-1)); //Cut out data
					int i=0;
					callableresurser.clear();
					if (LicensIsValid){
						while (retrieveText(datastring, i*10+1,'~').length()>0)
						{
							PUSSCallListItem fps = puss.new PUSSCallListItem(); 
							fps.CallNamn = retrieveText(datastring, i*10+1,'~');
							fps.CallLOPNR = Integer.parseInt(retrieveText(datastring, i*10+2,'~'));
							fps.CallFullname = retrieveText(datastring, i*10+3,'~');
							fps.CallColor = Integer.parseInt(retrieveText(datastring, i*10+4,'~'));
							fps.IsAvbryt = Integer.parseInt(retrieveText(datastring, i*10+5,'~'));
							fps.IsCalled = Integer.parseInt(retrieveText(datastring, i*10+6,'~'));
							// GetTimeOnly keeps only the last eight characters, which is the time
							// part of a longer timestamp.
							fps.CallTime = GetTimeOnly(retrieveText(datastring, i*10+7,'~'));
							fps.ComingName = retrieveText(datastring, i*10+8,'~');
							fps.ComingTime = GetTimeOnly(retrieveText(datastring, i*10+9,'~'));
							fps.ComingLopnr = Integer.parseInt(retrieveText(datastring, i*10+10,'~'));
							callableresurser.add(fps);
							i++;
						}
						UppdateraListan();
					}
					if (i>0){
						restoreScreen(true);
					} else {
						restoreScreen(false);
					}
				} 
				break;
			  // Posted as soon as the socket connects. Setting ConnectSettingsOK makes later
			  // connect failures count as a lost connection with retries, rather than as bad
			  // settings.
			  case EnableSettingsSave:
				  ConnectSettingsOK = true;
				  removeDialog(MAX_DATA);
				  if (progThread != null) {
					    progThread.setState(DONE);
						progThread.interrupt();
				  } 
				  if (SettingsVisible) {
					  PUSS_Settings.pss.btnResurser.setEnabled(true);
					  PUSS_Settings.pss.btnSave.setEnabled(true);
					  PUSS_Settings.pss.btnConnect.setText("Ansluten");
				  }  
					lblInfo.setText("");
					lblStatus.setText(FPUSSClientData.FriendlyName + " ansluten till " + SrvIPAdress);
				break;
			  // Posted when a connect fails before any connect has worked. It reports the failure
			  // in the settings screen if that is visible, otherwise here.
			  case DisableSettingsSave:
				  restoreScreen(false);
				  removeDialog(MAX_DATA);
				  if (progThread != null) {
					    progThread.setState(DONE);
						progThread.interrupt();
				  } 
				  ConnectSettingsOK = false;
				  if (SettingsVisible) {
					  PUSS_Settings.pss.btnResurser.setEnabled(false);
					  PUSS_Settings.pss.btnSave.setEnabled(false);
					  PUSS_Settings.pss.btnConnect.setText("Anslut");
					  PUSS_Settings.pss.iBox("Det gick inte att ansluta med de angivna uppgifterna!");
				  }
				  else
				  {
					  iBox("Det gick inte att ansluta med de angivna uppgifterna!");
				  }
					lblInfo.setText("");
					lblStatus.setText("Ej ansluten!");
				break;	
			  // Reconnects without a spinner and sends RECONNECT instead of asking for the full
			  // list.
			  case ConnectAgain:
				  puss.ConnectToServer(false);
				break;				
			  // Clears the buttons and the list. When licensed, it retries after a random delay
			  // with a per-second countdown in the status label; when unlicensed, it does not
			  // retry.
			  case ConnectionLost:
				    sktisconnected = false;  
					if (skt!=null){
						try {
							skt.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					restoreScreen(false);
					removeDialog(MAX_DATA);
					  if (progThread != null) {
						    progThread.setState(DONE);
							progThread.interrupt();
					  } 
  				     TableLayout layout = findViewById(R.id.tableLayout1);
				     layout.removeAllViews();
				     callableresurser.clear();
						lblInfo.setText("");
				     if (LicensIsValid){
						if (reconnecttimer != null) reconnecttimer.cancel();
						// For example, nextInt returning 4000 gives 7000 ms, so the label counts
						// down from 6 to 1 and the timer then calls ConnectToSrv(true). The delay
						// always lies between 3000 and 17999 ms.
						reconnecttimer = new CountDownTimer(3000+reconnectrandom.nextInt(15000), 1000) {
						     public void onTick(long millisUntilFinished) {
						    	 lblStatus.setText("Ej ansluten, nästa försök om " + String.valueOf(millisUntilFinished/1000) + "s");
						     }
						     public void onFinish() {
						    	 reconnecttimer.cancel();
						    	 puss.ConnectToSrv(true);
						     }
						  };
						reconnecttimer.start();	 
				     } else {
					   lblStatus.setText("Ej ansluten!");
				     }
				break;
			  // Closes the socket and reconnects with a full list after a fixed 3 s countdown.
			  case ReconnectSoon:
    				if (reconnecttimer!=null) reconnecttimer.cancel();
					sktisconnected = false;  
					if (skt!=null){
						try {
							skt.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					
					  reconnecttimer = new CountDownTimer(3000, 1000) {
					     public void onTick(long millisUntilFinished) {
					    	 lblStatus.setText("Återansluter om " + String.valueOf(millisUntilFinished/1000) + "s");
					     }
					     public void onFinish() {
					    	 reconnecttimer.cancel();
					    	 puss.ConnectToSrv(true);
					     }
					  };
					reconnecttimer.start();

				break;
			  // Posted after a read timeout has sent KEEPALIVE. If no reply cancels it within 3 s,
			  // the client shows "Connection lost" and reconnects with a full list.
			  case StartKeepAliveTimer:
    				if (reconnecttimer!=null) reconnecttimer.cancel();
					
					  reconnecttimer = new CountDownTimer(3000, 1000) {
					     public void onTick(long millisUntilFinished) {
					     }
					     public void onFinish() {
					    	 reconnecttimer.cancel();
					    	 lblInfo.setText("Connection lost");
					    	 puss.ConnectToSrv(true);
					     }
					  };
					reconnecttimer.start();

				break;				
			  // Updates the spinner. At zero, which is about 8 s after showDialog, it closes the
			  // dialog and stops the thread even if the connect has not finished.
			  case UpdateProgressbar:
    			int total = msg.getData().getInt("total");
    			if (progThread != null) {
	    			progDialog.setProgress(total);
	    				if (total <= 0){
	    					removeDialog(MAX_DATA);
	    					progThread.setState(DONE);
	    					progThread.interrupt();
	    				}
    			}
    			break;
			  // Shows the exception text from the reader thread.
			  case ErrorInTCP:
				  removeDialog(MAX_DATA);
				  if (progThread != null) {
					    progThread.setState(DONE);
						progThread.interrupt();
				  } 
    			String errmsg = msg.getData().getString("ErrorMessage");
    			lblInfo.setText(errmsg);
			  }
		  }
	};
	
	/**
	 * Rebuilds every button from callableresurser. Each button carries its PUSSCallListItem as its
	 * tag, which CallNow uses. The notification sound plays once if any shown item is marked as
	 * called.
	 */
	private void UppdateraListan()
	{
		boolean playsound=false;
	    TableLayout layout = findViewById(R.id.tableLayout1);
	    layout.removeAllViews();

		Button buttonView;
		for (int counter = 0; counter < callableresurser.size(); counter++){
			PUSSCallListItem fps = callableresurser.get(counter);
			if (fps.IsAvbryt == 0){
					buttonView = new Button(puss);
					buttonView.setTag(fps);
				    
				   buttonView.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	PUSS_ACallClient.this.CallNow((Button) v);  
				        }
				    });
				   if (fps.IsCalled == 0){
					   	buttonView.setTextColor(Color.WHITE);
						buttonView.setText(fps.CallNamn);
					    buttonView.setTextSize(34);
				   }
				   else {
					   playsound=true;
				    	if (fps.ComingLopnr != 0){
				    		buttonView.setTextColor(Color.RED);
				    		buttonView.setText(fps.CallNamn + " kallad " + fps.CallTime + ", " + fps.ComingName + " på väg " + fps.ComingTime);
				    		buttonView.setTextSize(24);
				    	}
				    	else
				    	{
				    		buttonView.setTextColor(Color.RED);
				    		buttonView.setText(fps.CallNamn + " kallad " + fps.CallTime);
				    		buttonView.setTextSize(24);
				    	}
				   }
					// Swaps the byte order. A CallColor of 0xFF0000 (blue in its high byte)
					// becomes rgb(0, 0, 255). The multiply filter then tints the button's
					// background with that colour.
					buttonView.getBackground().setColorFilter(Color.BLACK + Color.rgb((fps.CallColor & 0xFF), (fps.CallColor >> 8) & 0xFF, (fps.CallColor >> 16) & 0xFF), PorterDuff.Mode.MULTIPLY);
					// Each call button fills the width and is 120 pixels high.
					layout.addView(buttonView,TableLayout.LayoutParams.MATCH_PARENT,120);
			}
		}
		if (playsound) {
	        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        if (notification!=null){
	        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
	        if (r != null) {
		        r.play();
		        }
	        } 			
		}
	}
	
	/**
	 * Closes any old socket, stores the request choice in gCreateButtons for the new thread, and
	 * starts ClientThread. It always returns true, and the actual result comes back later as
	 * handler_ messages.
	 */
	private boolean ConnectToServer(boolean CreateButtons)
	{
		if (skt != null){
			try {
				skt.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		gCreateButtons = CreateButtons;
		  Thread cThread = new Thread(new ClientThread());
		  cThread.start();

		return true;
	}

	private void setBrightness(int brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Converts percent to the window's 0..1 range, so a ScreenSaverValue of 2 gives 0.02.
		lp.screenBrightness = brightness / 100f;
		getWindow().setAttributes(lp);
		}
	
	private int getBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		return (int)(lp.screenBrightness * 100);
	}
	
	/**
	 * Clears the screen saver state, its button and its timer. When starttimer is true, it then
	 * arms a timer that dims the window after ScreenTimer ms and adds a large button. A tap on
	 * that button reaches CallNow while ScreenSaverIsON is set, so it only wakes the screen.
	 */
	private void RestartScreenSaverTimer(boolean starttimer){
		ScreenSaverIsON = false;
	    TableLayout layout = findViewById(R.id.tableLayout1);
		if (ScreenSaverbuttonView != null){
		     layout.removeView(ScreenSaverbuttonView);
		}
		if (ScreenSaverTimer!=null){
			ScreenSaverTimer.cancel();
		}
	    if (starttimer==true){
			ScreenSaverTimer = new CountDownTimer(ScreenTimer, ScreenTimer) {
			     public void onTick(long millisUntilFinished) {
			     }
			     public void onFinish() {
			 		ScreenSaverTimer.cancel();
	   		     	setBrightness(ScreenSaverValue);
			 		ScreenSaverIsON = true;
					ScreenSaverbuttonView = new Button(PUSS_ACallClient.this);
					ScreenSaverbuttonView.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	PUSS_ACallClient.this.CallNow((Button) v);  
				        }
				    });
			        ScreenSaverbuttonView.setTextColor(Color.WHITE);
			        ScreenSaverbuttonView.setText("Stäng av skärmsläckare");
			        ScreenSaverbuttonView.setTextSize(24);
			        ScreenSaverbuttonView.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
			   	    TableLayout layout = findViewById(R.id.tableLayout1);
			   	    layout.addView(ScreenSaverbuttonView, TableLayout.LayoutParams.MATCH_PARENT,1024);
			     }
			  };
			  ScreenSaverTimer.start();
	    }
	}
	

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Opening the menu wakes the screen and restarts the idle timer.
		restoreScreen(true); //Luftar upp skärmsläckaren
		return true;
	}

	 public boolean onCreateOptionsMenu(Menu menu) {
		 	restoreScreen(true); //Luftar upp skärmsläckaren
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.mainmenu, menu);
	        mainmeny = menu;
	        menu.findItem(R.id.settings).setEnabled(true);
	        menu.findItem(R.id.reconnect).setEnabled(true);
	        return true;
	 }
	 
	    /**
	     * Settings and About open other activities, reconnect runs a full connect with spinner,
	     * and updatelicense reopens the license prompt with the current license.
	     */
	    public boolean onOptionsItemSelected(MenuItem item) {
	        Intent i;
	        switch (item.getItemId()) {
	        case R.id.settings:
	             i = new Intent(this, PUSS_Settings.class); 
	             startActivity(i);
	       	  	 restoreScreen(true); //Luftar upp skärmsläckaren
	            return true;
	        case R.id.reconnect:
	             ConnectToSrv(true);
	            return true;
	        case R.id.updatelicense:
	            CreateLicense(IMEInumber, LicenseNumber);
	        	return true;
	        case R.id.about:
	             i = new Intent(this, PUSS_About.class); 
	             startActivity(i);
	       	  	 restoreScreen(true); //Luftar upp skärmsläckaren
	             return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }

	public String GetClientName() {
		return FPUSSClientData.Name;
	}	
	
	/**
	 * Returns field number index, counting from 0, of s split on limiter, trimmed. A limiter is
	 * appended so the last field also ends with one. For example, "A: b :C" with index 1 yields
	 * "b".
	 */
	public String retrieveText(String s, int index, char limiter)
	{
		s+=limiter;
		int times=0;
		int uIndex=1;
		for(int counter=0; counter<s.length(); counter++)
		{
		    if(times==index)
		   {
		        uIndex=counter;
		       break;
		    }
		    else
		    {
		        if(s.charAt(counter)==limiter)
		      {
		           times++;
		        }
		    }
		} 

		String temp;
		if(uIndex==s.length())
		{
		    return "";
		}
		else
		{
			temp=s.substring(uIndex,s.length());
			String result;
			if (temp.indexOf(limiter)!=-1)
				result = temp.substring(0,temp.indexOf(limiter));
			else
				result = temp;
			

			return result.trim();
		}
	}
	
	/**
	 * Restarts or stops the idle timer and restores the brightness saved in onCreate.
	 */
	private void restoreScreen(boolean starttimer)
	{
		RestartScreenSaverTimer(starttimer); //Startar timer för skärmsläckare
		setBrightness(OldBrightness);
	}
	
	/**
	 * Converts the client colour to the server's order with red in the low byte, so pure red
	 * becomes 255 and pure blue 16711680. It then sends a registration line with the device id and
	 * license. With reconnect true it also posts ConnectionLost to drop and rebuild the list. skt
	 * must not be null.
	 */
	public boolean UpdateClientInfo(boolean reconnect)
	{
		boolean retval = false;
		if (skt.isConnected()){
			  int bl = Color.blue(FPUSSClientData.Color);
			  int re = Color.red(FPUSSClientData.Color);
			  int gr = Color.green(FPUSSClientData.Color);
			  int clr = (bl << 16) + (gr << 8) + re; //Convert from RGB to BGR
			  output.println("¤REGISTERUPATEMACHINE:" + GetClientName() + ":0:" + FPUSSClientData.FriendlyName + ":" + String.valueOf(clr) + ":" + IMEInumber + ":" + LicenseNumber +":REGISTERUPATEMACHINE¤");
			  output.flush();
			  if (reconnect==true){
				  handler_.sendMessage(Message.obtain(handler_, ConnectionLost, null));
			  }
			  retval = true;
		}
		else
		{
		  restoreScreen(false); //Luftar upp skärmsläckaren
		  lblStatus.setText("Ej ansluten!");
		}
		return retval;
	}
	
	/**
	 * Wakes the screen, stops any running ProgressThread, shows the spinner (which starts a new
	 * one), then starts the connect thread.
	 */
	public boolean ConnectToSrv(boolean CreateButtons)
	{
		restoreScreen(false); //Luftar upp skärmsläckaren
		lblStatus.setText("Ansluter...");

	    typeBar=0;
	    if (progThread!=null && progThread.isAlive()) {
	    	progThread.setState(DONE);
			progThread.interrupt();
	    }
		
		showDialog(MAX_DATA);
		return ConnectToServer(CreateButtons);
	}
	
	/**
	 * Keeps the last eight characters of a longer value, so "x 12:34:56" becomes "12:34:56".
	 * Shorter input is returned unchanged.
	 */
	private String GetTimeOnly(String datetime) {
		String timestr;
		if (datetime.length()>8){
			timestr = datetime.substring(datetime.length()-8);
		} else 	{
			timestr = datetime;
		}
		return timestr;
	}
	
	/**
	 * Runs on its own thread and touches the UI only through handler_ messages. It owns the
	 * connect, the stream setup and the blocking read loop for one connection.
	 */
	public class ClientThread implements Runnable {
		
		public void run() {

			if (skt!=null){
				try {
					skt.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			SocketAddress sockaddr = new InetSocketAddress(SrvIPAdress, SrvPort);
			skt = new Socket();
			try {
				// Gives up after 4000 ms. A failed connect is only logged, and the isConnected
				// check below then takes the failure branch.
				skt.connect(sockaddr, 4000);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			if (skt.isConnected()==true){
				handler_.sendMessage(Message.obtain(handler_, EnableSettingsSave, null));

				try {
					skt.setKeepAlive(true);
				} catch (SocketException e) {
					e.printStackTrace();
				}
								
				try {
					if (ReconnectTimer==0) ReconnectTimer=10000;
					// The read timeout drives the keep-alive: each silent period of this length
					// sends KEEPALIVE and starts the 3 s watchdog.
					skt.setSoTimeout(ReconnectTimer);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				
				if (output != null) {
					output.close();
				}
				try {
					// Both directions use ISO-8859-1, so the '¤' tag character is one byte in each
					// direction.
					output = new PrintWriter(new OutputStreamWriter(skt.getOutputStream(),"ISO-8859-1"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				
				if (input != null) {
		        	try 
		    		{
		    			input.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
				}
				try {
					input = new BufferedReader(new InputStreamReader(skt.getInputStream(),"ISO-8859-1"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (gCreateButtons==true){
					  output.println("¤GETSERVERVERSION:" + GetClientName() + ":0:GETSERVERVERSION¤");
					  output.flush();

					output.println("¤GETCALLLIST:" + GetClientName() + ":0:GETCALLLIST¤");
					output.flush();
				} else {
					output.println("¤RECONNECT:" + GetClientName() + ":0:RECONNECT¤");
					output.flush();
				}
				String incomestring;
				boolean timeoutbiddedet = false;
				
				sktisconnected = true;
				// readLine returning null means the server closed the stream, which is reported as
				// ConnectionLost so the handler can schedule a retry.
				while (true == skt.isConnected())
				{
					try {
						incomestring = input.readLine();
					  if (incomestring != null) {
						handler_.sendMessage(Message.obtain(handler_, DataReceivedFromPUSSServer, incomestring));
					  } else {
						handler_.sendMessage(Message.obtain(handler_, ConnectionLost, null));
						break;
					  }
					} catch (SocketTimeoutException ignore) {
						timeoutbiddedet = true;
						  output.println("¤KEEPALIVE:" + GetClientName() + ":0:KEEPALIVE¤");
						  output.flush();
						handler_.sendMessage(Message.obtain(handler_, StartKeepAliveTimer, null));
					  } catch (IOException e) {
						e.printStackTrace();
						if (puss != null){
					    Message msg = handler_.obtainMessage();
					    Bundle b = new Bundle();
					    b.putString("ErrorMessage", e.getMessage());
					    msg.what = ErrorInTCP;
					    msg.setData(b);
					    handler_.sendMessage(msg);
						} 
						break;
					  }
				} //End while

				if ((puss==null) || timeoutbiddedet) {
					//Do nothing
				} else {
					Message msg = handler_.obtainMessage();
					Bundle b = new Bundle();
					b.putString("ErrorMessage", "Socket not connected anymore");
					msg.what = ErrorInTCP;
					msg.setData(b);
					handler_.sendMessage(msg);
				}
				sktisconnected = false;
			} else {
				// If a connect has worked before, the failure is treated as a lost connection and
				// retried. Otherwise the settings are reported as unusable.
				if (ConnectSettingsOK==true)
				{
					handler_.sendMessage(Message.obtain(handler_, ConnectionLost, null));
				} else {
					handler_.sendMessage(Message.obtain(handler_, DisableSettingsSave, null));
				}
			}
		}

	}
	

	/**
	 * While dimmed, a tap only wakes the screen. Otherwise it toggles the item between called and
	 * confirmed on screen, then sends CALLING with the item number and client name. The same line
	 * is sent in both cases.
	 */
	private void CallNow(Button v) {
		if (ScreenSaverIsON){ //Is in ScreenSaverMode
			RestartScreenSaverTimer(true); //Luftar upp skärmsläckaren
			setBrightness(OldBrightness);
		} else {
			RestartScreenSaverTimer(true);
			if (skt.isConnected() && !skt.isClosed())
			{

				PUSSCallListItem fps = (PUSSCallListItem)v.getTag();
				if (fps.IsCalled==0){
					lblInfo.setText("Kallar på " + fps.CallNamn);
					fps.IsCalled=1;
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					fps.CallTime = sdf.format(new Date());
				    v.setText(fps.CallNamn + " kallad " + fps.CallTime);
				    v.setTextColor(Color.RED);
				    v.setTextSize(24);
				} else {
					lblInfo.setText("Bekräftar " + fps.CallNamn);
					fps.IsCalled=0;
					v.setText(fps.CallNamn);
					v.setTextColor(Color.WHITE);
				    v.setTextSize(34);
				}
				
				  output.println("¤CALLING:" + String.valueOf(fps.CallLOPNR) + ":" + GetClientName() + ":CALLING¤");
				  output.flush();
			} else {
				restoreScreen(false); //Luftar upp skärmsläckaren
				iBox("Ej ansluten till servern! Kontrollera inställningarna och tryck på Anslut.");
				lblStatus.setText("Ej ansluten!");
			}
	}

}
	
	/**
	 * Shows a plain information dialog with an OK button that only closes it.
	 */
	private void iBox(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Information");
        alertDialog.setMessage(msg);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        return;
        } });
        alertDialog.show();
     }
}
