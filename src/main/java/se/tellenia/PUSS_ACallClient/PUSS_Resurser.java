/*
 * Lets the user choose which resources this client may call. On creation it empties the static
 * lists and, if the socket is connected, sends a GETALLCALLABLES request naming this client.
 * Because the lists are static and prs exposes this instance, UpdateListan can show whatever
 * resurser and resurserStr hold as a multiple-choice list, pre-checking rows already present in
 * PUSS_ACallClient.callableresurser. Save sends the checked rows in one POSTCALLABLESLIST message;
 * both buttons close with RESULT_OK.
 */
package se.tellenia.PUSS_ACallClient;

import android.app.ListActivity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class PUSS_Resurser extends ListActivity 
{
	/**
	 * resurser and resurserStr are parallel lists: row i of the list view shows resurserStr entry
	 * i and is looked up as resurser entry i, so both must be filled in the same order.
	 */
	public static List<PUSS_ACallClient.PUSSCallable> resurser;
	public static List<String> resurserStr;
	public static PUSS_Resurser prs;
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.resurser);
		prs = this;
        
        Button btnSave = findViewById(R.id.btnSave);
		Button btnCancel = findViewById(R.id.btnCancel);

		// Fresh lists on each creation drop entries from an earlier visit before the new request
		// is sent.
		resurser = new ArrayList<PUSS_ACallClient.PUSSCallable>();
		resurserStr = new ArrayList<String>();
		
		
        btnSave.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        btnSave.setTextColor(Color.WHITE);
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSave.getTextSize() * 2);

		
        btnCancel.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnCancel.getTextSize() * 2);

		if (PUSS_ACallClient.puss.skt.isConnected() == true)
		{
			PUSS_ACallClient.puss.output.println("¤¤GETALLCALLABLES:"+
					PUSS_ACallClient.puss.GetClientName()+":GETALLCALLABLES¤¤");
			PUSS_ACallClient.puss.output.flush();
		}

		btnSave.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				String stringtosend="";
				ListView listview = getListView();
				SparseBooleanArray checked = listview.getCheckedItemPositions();
				// This is null while no choice mode is set, that is before UpdateListan has run;
				// then nothing is sent and the screen just closes.
				if (checked!=null)
				{
					stringtosend="¤POSTCALLABLESLIST:"+PUSS_ACallClient.puss.GetClientName()+":0:";
					
					int max = listview.getCount();
					for (int i=0;i<max;i++)
					{
						if  (checked.get(i)==true)
						{
							// Each checked row adds its Lopnr and its row index. Example: rows 0
							// and 2 with Lopnr 15 and 27 give
							// "¤POSTCALLABLESLIST:name:0:15:0:27:2:POSTCALLABLESLIST¤". With none
							// checked, only the header and trailer are sent.
							stringtosend=stringtosend+resurser.get(i).Lopnr+":"+String.valueOf(i)+":";
						}
					}
					
					PUSS_ACallClient.puss.output.println(stringtosend+"POSTCALLABLESLIST¤");
					PUSS_ACallClient.puss.output.flush();
				}
				setResult(RESULT_OK);
				finish();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				setResult(RESULT_OK);
				finish();
				
			}
		});		

    }



    /**
     * Must run after resurser and resurserStr are filled, since the adapter and the pre-check loop
     * both read them.
     */
    public void UpdateListan()
    {
		   ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_multiple_choice,resurserStr);
		   setListAdapter(adapter);
		   ListView listview = getListView();
		   listview.setItemsCanFocus(false);
		   listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	        int callcount = PUSS_ACallClient.callableresurser.size();
	        int max = listview.getCount();
	        // Pre-check every resource that is already registered as callable
	        for (int i=0;i<max;i++)
	        {
	        	// Compares the row's Lopnr with each registered CallLOPNR; the break stops at the
	        	// first match, so a duplicate in callableresurser just checks the same row once.
	        	for (int j=0;j<callcount;j++)
	        	{
	        		if (PUSS_ACallClient.callableresurser.get(j).CallLOPNR==resurser.get(i).Lopnr)
	        		{
	        			listview.setItemChecked(i, true);
	        			break;
	        		}
	        	}	        	
	        }
	        
    }

}
