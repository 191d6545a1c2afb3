/*
 * Hosts a local HTML page in a WebView and gives its JavaScript an "Android" object. Through that
 * object the page runs SQL, reads its own size and stores strings in shared preferences. The page
 * sends a statement to perform_action, which picks table_select, table_export or table_exec by the
 * statement's text. Each of those closes the previous helper, opens database "a" with a new one
 * carrying the statement, and hands back the helper's text result. The size strings and the
 * preferences object are set in onCreate before the page is loaded.
 */
package com.quarara.tablebuild;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class tablebuild extends AppCompatActivity {
	//region // constants and variables -------------------------------------------------
		protected static final int MENU_RESTART = 1;
		protected static final int MENU_HELP = 2;
		protected static final int MENU_QUIT = 3;
		
		private String cal_width, cal_height;						// current web area
		WebView myWebView;											// edit area
		
		private SharedPreferences prefs;				// shared prefs must set to private or protected !
		
		/**
		 * At most one helper stays open, because every database method closes this one before
		 * replacing it.
		 */
		private table_db_helper table_helper;			// a very generic database table
	//endregion
	
	//region // main activity --------------------------------------------------------
  		@Override
  		public void onCreate(Bundle savedInstanceState) 
  		{
  			super.onCreate(savedInstanceState);
  			setContentView(R.layout.main);
  			myWebView = findViewById(R.id.webview);								// to access the WebView widget
  			myWebView.getSettings().setJavaScriptEnabled(true);								// enable javascript on the WebView.

  			WebAppInterface webAppInterface = new tablebuild.WebAppInterface(this);		// create an appinterface object
  			// The page reaches the bridge as the global JavaScript object Android.
  			myWebView.addJavascriptInterface(webAppInterface, "Android");					// add the appinterface into the javascript
  			
  			DisplayMetrics displaymetrics = new DisplayMetrics();
  		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
  		    
  		    // Pixels divided by density give dp, less a margin, rounded up, and String.valueOf of
  		    // the double keeps ".0". Example: 1080 px at density 3.0 gives 360 - 15 = 345, so
  		    // "345.0"; a height of 1920 px gives 640 - 60, so "580.0".
  		    cal_width=String.valueOf(Math.ceil((displaymetrics.widthPixels / displaymetrics.density) -15));
  		    cal_height=String.valueOf(Math.ceil((displaymetrics.heightPixels / displaymetrics.density) -60));			    
  		    
  		    prefs = getSharedPreferences("Mypref", Context.MODE_PRIVATE); 
  		    
  		    myWebView.loadUrl("file:///android_asset/tablebuild_3.html");

  		}
  		
		@Override
  		public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Check if the key event was the Back button and if there's history
    		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
        		myWebView.goBack();
        		return true;
    		}
    	// If it wasn't the Back key or there's no web page history, bubble up to default //
		    return super.onKeyDown(keyCode, event);
  		}
  		
  		@Override
  		public boolean onCreateOptionsMenu(Menu menu) { 
  			menu.add(0, MENU_RESTART, 0, "Restart"); 
  			menu.add(0, MENU_HELP, 0, "Help");
  			menu.add(0, MENU_QUIT, 0, "Quit");
  			return super.onCreateOptionsMenu(menu);
  		}
  		@Override
  		public boolean onOptionsItemSelected(MenuItem item) {
  			switch(item.getItemId())
  			{
  				case MENU_RESTART:
  					myWebView.loadUrl("file:///android_asset/tablebuild_3.html");
  					break;
  				case MENU_HELP:
  					myWebView.loadUrl("file:///android_asset/tablebuild_help.html");
  					break;
  				case MENU_QUIT:
  					finish();
  					break;
  				default:
  					break;
  			}					
  			return super.onOptionsItemSelected(item);
    	}
	
		
	//endregion
		
	//region // database functions -----------------------------------------------
	public String table_exec(String s)
    {
		// Every call opens the database named "a" at version 1 through a new helper, which
		// replaces the previous one in table_helper after closing it.
		if (table_helper != null) table_helper.close();
		table_helper = new table_db_helper(this,"a",null,1,s);
		// Opens or creates the database file; because the helper's onCreate is empty, a new file
		// has no tables until a CREATE statement runs here.
		SQLiteDatabase db=table_helper.getWritableDatabase();
		return table_helper.exec_sql(db);
    }
    
    public String table_select(String s)
    {
		if (table_helper != null) table_helper.close();
		table_helper = new table_db_helper(this,"a",null,1,s);
		SQLiteDatabase db=table_helper.getWritableDatabase();
		return table_helper.query_table(db);
    }
    
    public String table_export(String s)
    {
    	// expected input "select pa_id,pa_name from passenger and export to file 'result.txt'"
    	String[] temp_input = s.split(" and export to file ");
    	if (table_helper != null) table_helper.close();
    	table_helper = new table_db_helper(this,"a",null,1,temp_input[0]);
		SQLiteDatabase db=table_helper.getWritableDatabase();
		String temp_result = table_helper.query_table_for_export(db);
		// A failed query returns before any file is touched.
		if (temp_result.equals("Error in query"))
			return temp_result;
		// With no name after the phrase the file is the folder itself, which is refused below.
		String filename = temp_input.length > 1 ? temp_input[1].replace("'","") : "";
		
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!dir.exists() )
        {
                dir.mkdirs();
        }
        File file = new File(dir,filename);
        try 
        {
               // Resolving both paths keeps the file inside the Documents folder; a name such as
               // "../x" resolves outside the base and is refused with an IOException.
               String base = dir.getCanonicalPath() + File.separator;
               if (!file.getCanonicalPath().startsWith(base))
                   throw new IOException("invalid file name");
               // An existing file is removed so the new export replaces it whole.
               if(file.exists())
                  file.delete();
               FileOutputStream fOut = new FileOutputStream(file);
               // getBytes uses the platform default charset, and the stream is closed even if the
               // write throws.
               try { fOut.write(temp_result.getBytes()); }
               finally { fOut.close(); }
        }
        catch (IOException e) 
        {
            show_toast("Error in save");
            return "save error: " + e.getMessage();
        }
        return "Export OK";
    }
    
    public void export_table(String s)
    {
    	// s becomes the raw argument text of back_export_table, so a string value must already
    	// carry its JavaScript quotes.
    	myWebView.loadUrl("javascript:back_export_table("+s+")");
    }
		
    public void show_dialog(String msg) 
    {
		new AlertDialog.Builder(tablebuild.this)
 			.setTitle("Alert")
 		    .setMessage(msg)
 		    .setNeutralButton("Close", new DialogInterface.OnClickListener()	{ 
 		    	public void onClick(DialogInterface dialog, int which) 	{ 	 
 		        }
 		    })
 			.show();
	}
		
	public void show_toast(String s)
	{
		Toast.makeText(tablebuild.this, s, Toast.LENGTH_SHORT).show();		
	}

 	//endregion
		
	//region // interface --------------------------------------------------------
  	public class WebAppInterface {						// JS interface
	   	Context mContext;
	   /* Instantiate the interface and set the context */
	   	WebAppInterface(Context c) 
	   	{
	       mContext = c;
	   	}
  	  
  	  	@JavascriptInterface 
  	  	public void end()
  	  	{
  	  		finish();
  	  	}
	   	
  	  	@JavascriptInterface 
  	  	public String get_width()
  	  	{
  	  		return cal_width;
  	  	}
  	 
  	  	@JavascriptInterface 
  	  	public String get_height()
  	  	{
  	  		return cal_height;
  	  	}
  	  		  	  	  	
  	  	@JavascriptInterface 
  	  	public String perform_action(String sql)
  	  	{
  	  		// "cancel task" is answered with the success text without touching the database.
  	  		if (sql.equals("cancel task"))
  	  			return "Action Done";
  	  		if (sql.equals("list all tables"))
  	  		{
  	  			String result = "";
  	  			String tables = table_select("select tbl_name from sqlite_master");				
  	  			// Split drops the trailing empty piece, and the loop also leaves out the last
  	  			// remaining one; because rows arrive bottom first, that is the first sqlite_master
  	  			// row. Example: "tbl_name:::///t2:::///t1:::///" gives "tbl_name:::///t2:::///".
  	  			String [] rows = tables.split("///"); 
  	  			
  	  			for (int i=0;i< rows.length-1; i++)
  	  				result = result+rows[i]+"///";
  	  			return result;
  	  		}
  	  		// The prefix test is case-sensitive, so "SELECT ..." falls through to table_exec.
  	  		if (sql.startsWith("select"))
  	  		{
  	  			if (sql.contains("and export to file"))
  	  				return table_export(sql);
  	  			else  	  				
  	  				return table_select(sql);
  	  		}
  	  		// Every statement that is not a select, insert or otherwise, runs through execSQL and
  	  		// gets back only "Action Done" or the error text.
  	  		if (sql.startsWith("insert"))
  	  			return table_exec(sql);
  	  		else
  	  			return table_exec(sql);
  	  	}
  	  	
  	  	@JavascriptInterface 
  	  	public String check_table_exist(String table_name)
  	  	{
  	  		// The reply is the full tbl_name list in query_table's format.
  	  		return table_select("select tbl_name from sqlite_master");			
  	  	}
  	  	
  	  	@JavascriptInterface 
  	  	public String save_to_prefs(String key_value)
  	  	{
  	  		SharedPreferences.Editor prefsEditor = prefs.edit();
  	  		// Always writes under the fixed key "xml_tree", which load_from_prefs("xml_tree")
  	  		// reads back.
  	  		prefsEditor.putString("xml_tree", key_value);
  	  		// commit writes synchronously, but its boolean result is not checked, so "Save OK" is
  	  		// returned either way.
  	  		prefsEditor.commit();
  	  		return "Save OK";
    	}
  	  	@JavascriptInterface 
  	  	public String save_to_prefs_with_name(String key,String value)
  	  	{
  	  		SharedPreferences.Editor prefsEditor = prefs.edit();
  	  		prefsEditor.putString(key, value);
  	  		prefsEditor.commit();
  	  		return "Save OK";
    	}
  	  	
  	  	@JavascriptInterface 
  	  	public String load_from_prefs(String key_name)
  	  	{
  	  		// A key that was never saved yields "0000".
  	  		return (prefs.getString(key_name,"0000"));
  	  	}
  	  	
  	  	@JavascriptInterface 
  	  	public void quit_the_app()
  	  	{
  	  		finish();
  	  	}

  		@JavascriptInterface 
  	  	public void show_dialog(String msg) 
  	  	{
  			new AlertDialog.Builder(tablebuild.this)
  	 			.setTitle("Alert")
  	 		    .setMessage(msg)
  	 		    .setNeutralButton("Close", new DialogInterface.OnClickListener()	{ 
  	 		    	public void onClick(DialogInterface dialog, int which) 	{ 	 
  	 		        }
  	 		    })
  	 			.show();
  		
  	  	}

		@JavascriptInterface 
  	  	public void show_toast(String s)
  	  	{
  			Toast.makeText(tablebuild.this, s, Toast.LENGTH_SHORT).show();		
  	  	}


  	}
	//endregion
}
