/*
 * Edits the connection and client settings held in static fields of PUSS_ACallClient. Values load
 * into the fields on creation, with timers shown in seconds but stored in milliseconds. Connect
 * stores address and port and calls puss.ConnectToSrv(true). Save is enabled only if the socket
 * was already open at creation; it requires every field to be non-empty, stores the values, sends
 * REGISTERUPATEMACHINE to the server and posts ReconnectSoon to puss.handler_. SettingsVisible is
 * true while the screen is open and cleared by Save or Cancel. A colour picked in
 * ColorPickerDialog stays local until Save.
 */
package se.tellenia.PUSS_ACallClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PUSS_Settings extends Activity implements ColorPickerDialog.OnColorChangedListener  
{
	private EditText edSrvIP;
	private EditText edPort;
	private EditText edScreenTimer;
	private EditText edScreenSaverValue;
	private EditText edReconnectTimer;
	private EditText edClientName;
	private EditText edPlats;
	public Button btnSave;
	public Button btnConnect;
	public Button btnResurser;
	private Button btnColour;
	/**
	 * Holds the picked colour until Save copies it to FPUSSClientData.Color; Cancel discards it.
	 */
	private int diacolor;
	
	public static PUSS_Settings pss;
	
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.settings);
		pss = this;

		btnSave = findViewById(R.id.btnSave);
		Button btnCancel = findViewById(R.id.btnCancel);
		btnConnect = findViewById(R.id.btnConnect);
		btnResurser = findViewById(R.id.btnResurser);
		btnColour = findViewById(R.id.btnColour);

		edSrvIP   = findViewById(R.id.edIPAdress);
		edClientName   = findViewById(R.id.edKlientName);
		edPlats   = findViewById(R.id.edPlace);
		edPort   = findViewById(R.id.edPort);
		edScreenTimer   = findViewById(R.id.edScreenTimer);
		edReconnectTimer   = findViewById(R.id.edReconnectTimer);
		edScreenSaverValue   = findViewById(R.id.edScreenLevel);

		edSrvIP.setText(PUSS_ACallClient.SrvIPAdress);
		edPort.setText(String.valueOf(PUSS_ACallClient.SrvPort));
		// Integer division truncates, so a stored 90500 ms shows as 90 and is saved back as 90000.
		edScreenTimer.setText(String.valueOf(PUSS_ACallClient.ScreenTimer/1000));
		edReconnectTimer.setText(String.valueOf(PUSS_ACallClient.ReconnectTimer/1000));
		edClientName.setText(PUSS_ACallClient.FPUSSClientData.Name);
		edPlats.setText(PUSS_ACallClient.FPUSSClientData.FriendlyName);
		edScreenSaverValue.setText(String.valueOf(PUSS_ACallClient.ScreenSaverValue));
		
        btnSave.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        btnSave.setTextColor(Color.WHITE);
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSave.getTextSize() * 2);

        btnCancel.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnCancel.getTextSize() * 2);

        btnColour.setTextColor(Color.WHITE);
        diacolor = PUSS_ACallClient.FPUSSClientData.Color;
        btnColour.getBackground().setColorFilter(PUSS_ACallClient.FPUSSClientData.Color, PorterDuff.Mode.MULTIPLY);

        PUSS_ACallClient.SettingsVisible = true;

        // Save and Resurser are enabled only if the socket is already connected, and not closed,
        // when the screen is created.
        btnSave.setEnabled(false);
        btnResurser.setEnabled(false);
        if (PUSS_ACallClient.puss.skt!=null)
        {
        	if (PUSS_ACallClient.puss.skt.isConnected()==true && !PUSS_ACallClient.puss.skt.isClosed())
        	{
        		btnSave.setEnabled(true);
        		btnResurser.setEnabled(true);
        		// The Connect label shows "Ansluten" when already connected; the check runs only
        		// here, at creation.
        		btnConnect.setText("Ansluten");
        	}
        }

        btnColour.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		colorpicker();
        	}
        });
        
		btnSave.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The checks run in order: socket connected and open, then address, port, client name,
				// place, screen timer, reconnect timer and screen level. The first failure shows a
				// dialog and nothing is stored.
				if (PUSS_ACallClient.puss.skt!=null)
				{
					// A socket that exists but is unconnected or closed gets the same prompt as
					// having no socket at all.
					if (PUSS_ACallClient.puss.skt.isConnected() == false || PUSS_ACallClient.puss.skt.isClosed())
					{
						iBox("Fyll i serveruppgifter och tryck på Anslut först!");
					}
					else
				    if (edSrvIP.getText().length()==0)
					{
						iBox("Server adress måste fyllas i!");
					}
					else
					if (edPort.getText().length()==0)
					{
						iBox("En port måste väljas!");
					}
					else
					if (edClientName.getText().length()==0)
					{
						iBox("Klientnamn måste väljas!");
					}
					else
					if (edPlats.getText().length()==0)
					{
						iBox("Plats måste väljas!");
					}
					else
					if (edScreenTimer.getText().length()==0)
					{
						iBox("Skärmsläckartid måste fyllas i!");
					}
					else
					if (edReconnectTimer.getText().length()==0)
					{
						iBox("Återanslutningstid måste fyllas i!");
					}
					else
					if (edScreenSaverValue.getText().length()==0)
					{
						iBox("Skärmsläckarens ljusstyrka måste fyllas i!");
					}
					else
					{
						PUSS_ACallClient.SrvIPAdress = edSrvIP.getText().toString();
						// Only emptiness is checked above; text that is not a whole number makes
						// parseInt throw before any later field is stored.
						PUSS_ACallClient.SrvPort = Integer.parseInt(edPort.getText().toString());
						// Seconds typed by the user become milliseconds, e.g. 30 becomes 30000.
						PUSS_ACallClient.ScreenTimer = Integer.parseInt(edScreenTimer.getText().toString())*1000;
						PUSS_ACallClient.ReconnectTimer = Integer.parseInt(edReconnectTimer.getText().toString())*1000;
						PUSS_ACallClient.ScreenSaverValue = Integer.parseInt(edScreenSaverValue.getText().toString());
						PUSS_ACallClient.FPUSSClientData.Name = edClientName.getText().toString();
						PUSS_ACallClient.FPUSSClientData.FriendlyName = edPlats.getText().toString();
						PUSS_ACallClient.FPUSSClientData.Color = diacolor;
						PUSS_ACallClient.SettingsVisible = false;
						int bl = Color.blue(PUSS_ACallClient.FPUSSClientData.Color);
						int re = Color.red(PUSS_ACallClient.FPUSSClientData.Color);
						int gr = Color.green(PUSS_ACallClient.FPUSSClientData.Color);
						
						// Server expects the colour packed as 0x00BBGGRR
						int clr = (bl<<16) + (gr<<8) + re;
						// Fields after the client name: 0, place, packed colour, IMEI number and
						// licence number, framed by the command name at both ends.
						PUSS_ACallClient.puss.output.println("¤REGISTERUPATEMACHINE:"+PUSS_ACallClient.puss.GetClientName()+":0:"+PUSS_ACallClient.FPUSSClientData.FriendlyName+":"+String.valueOf(clr)+":"+
						PUSS_ACallClient.IMEInumber+":"+PUSS_ACallClient.LicenseNumber+":REGISTERUPATEMACHINE¤");

						PUSS_ACallClient.puss.output.flush();
						// The registration is written and flushed first, so it leaves on the
						// current connection before the ReconnectSoon message is handled.
						PUSS_ACallClient.puss.handler_.sendMessage(Message.obtain(PUSS_ACallClient.puss.handler_, PUSS_ACallClient.ReconnectSoon, null));
						setResult(RESULT_OK);
						finish();
					}
				}
				else
				{
					iBox("Fyll i serveruppgifter och tryck på Anslut först!");
				}
				
			}
		});

        btnConnect.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Only the port is required here; an empty address is stored and passed on as it
				// is.
				if (edPort.getText().length()==0)
				{
					iBox("En port måste väljas!");
					return;
				}
        		btnConnect.setText("Ansluter...");
        		// Save is disabled while the connection is attempted, and this screen itself never
        		// enables it again.
        		btnSave.setEnabled(false);
				PUSS_ACallClient.SrvIPAdress = edSrvIP.getText().toString();
				PUSS_ACallClient.SrvPort = Integer.parseInt(edPort.getText().toString());
				// Address and port are stored before connecting, so they stay in effect even if
				// Save is never pressed.
				PUSS_ACallClient.puss.ConnectToSrv(true);
				
				
			}
		});
        
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				// Cancel clears SettingsVisible but keeps any address and port already stored by
				// Connect.
				PUSS_ACallClient.SettingsVisible = false;
				setResult(RESULT_OK);
				finish();				
			}
		});

		btnResurser.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				 // startActivity is used rather than startActivityForResult, so this screen does
				 // not handle the resource screen's result.
				 Intent i = new Intent(PUSS_Settings.this, PUSS_Resurser.class);
                 startActivity(i);
			}
		});

        
	}

	/**
	 * The dialog does not block, so code after an iBox call keeps running; in each listener iBox
	 * is the last step of its branch.
	 */
	public void iBox(String msg)
	{
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Information");
		alertDialog.setMessage(msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener()
							    			   {
										          public void onClick(DialogInterface dialog, int which)
										          {
										              return;
										          }
										       }
							 ); 

		
		alertDialog.show();
	}
	
    public void colorpicker()
    {
        // The picker starts from the saved colour, not diacolor, so reopening it before Save does
        // not show an earlier unsaved choice.
        new ColorPickerDialog(this, this, PUSS_ACallClient.FPUSSClientData.Color).show();
    }	
	

    /**
     * Called by ColorPickerDialog when a colour is picked; it updates only diacolor and the button
     * tint.
     */
    public void colorChanged(int color) 
    {
        diacolor = color;
        btnColour.getBackground().setColorFilter(diacolor, PorterDuff.Mode.MULTIPLY);
    }
	
}
