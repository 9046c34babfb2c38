/*
 * Shows a read-only information screen built from static fields of PUSS_ACallClient: IMEI, licence
 * status, client name and place, server address, port and version, plus a fixed client version
 * string. The licence line is green with its expiry date when puss.LicensIsValid is true, and red
 * otherwise. The only button closes the screen with RESULT_OK.
 */
package se.tellenia.PUSS_ACallClient;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PUSS_About extends Activity
{
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.about);
		
		Button  btnCancel 	   = findViewById(R.id.btnCancel);
		TextView txtVersion    = findViewById(R.id.txtVersion);
		TextView txtServerIP   = findViewById(R.id.txtServerIP);
		TextView txtServerPort = findViewById(R.id.txtServerPort);
		TextView txtServerVersion = findViewById(R.id.txtServerVersion);
		TextView txtDeviceInfo = findViewById(R.id.txtDeviceInfo);
		TextView txtLicensDatum = findViewById(R.id.txtLicensDatum);
		TextView txtIMEUnumber = findViewById(R.id.txtIMEUnumber);
	
		txtIMEUnumber.setText("IMEInummer: "+PUSS_ACallClient.IMEInumber);
		// PUSS_ACallClient.puss must be set before this screen opens, because it is dereferenced
		// here without a check.
		if (PUSS_ACallClient.puss.LicensIsValid==true)
		{
			txtLicensDatum.setText("Licens: Giltig till " + PUSS_ACallClient.puss.LicensDatum);
			txtLicensDatum.setTextColor(Color.GREEN);

		}
		else
		{
			txtLicensDatum.setText("Licens: Ogiltig!");
			txtLicensDatum.setTextColor(Color.RED);

		}
		txtDeviceInfo.setText("Klientinformation: "+PUSS_ACallClient.FPUSSClientData.Name+", " + PUSS_ACallClient.FPUSSClientData.FriendlyName);
		txtServerIP.setText("Server IP: "+PUSS_ACallClient.SrvIPAdress);
		txtVersion.setText("Version: 1.00.5");
		txtServerPort.setText("Server Port: "+String.valueOf(PUSS_ACallClient.SrvPort));
		txtServerVersion.setText("Server version: "+PUSS_ACallClient.ServerVersion);
		
		// MULTIPLY tints the button's existing background drawable rather than replacing it, so
		// its shape and pressed states stay.
		btnCancel.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		btnCancel.setTextColor(Color.WHITE);
		// getTextSize returns pixels, so the doubled size is given in pixels too.
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnCancel.getTextSize() * 2);

		
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				// The result is RESULT_OK even though nothing here can change, so a caller cannot
				// tell this close apart from any other.
				setResult(RESULT_OK);
				finish();
				
			}
		});
	}
}
