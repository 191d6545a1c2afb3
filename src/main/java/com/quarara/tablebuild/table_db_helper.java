/*
 * Runs one SQL string, fixed when the helper is built, against an SQLite database and returns the
 * outcome as text. The helper creates no schema itself, so tables exist only through statements
 * passed to exec_sql. The two query methods render a result set as one delimited string:
 * query_table uses ":::" and "///", and query_table_for_export uses "/" and newlines.
 */
package com.quarara.tablebuild;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class table_db_helper extends SQLiteOpenHelper {
	
	/**
	 * Every method below runs this statement, so running a different one needs a new helper.
	 */
	private String table_sql;
    
    public table_db_helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int v, String t_sql) {
       super(context,name,factory,v); //a very generic database table !!!!!!
       table_sql = t_sql;
     }

	/**
	 * Left empty, so a newly created database file starts with no tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
//		This function is invoked if we change the version of the database.
	}
	public String query_table(SQLiteDatabase db)
	{
		String result="";
		Cursor c = null;
		try
		{
			c = db.rawQuery(table_sql,null); 	
			int t = c.getColumnCount();
			for(int i=0; i< t; i++)
				  {
					  result=result+c.getColumnName(i)+":::";
				  }
			result=result+"///";
			// Rows are emitted bottom first: moveToLast, then moveToPrevious walks back to row 0,
			// and an empty result gives only the header. Example: columns id,v with rows
			// (1,x),(2,y) give "id:::v:::///2:::y:::///1:::x:::///".
			if (c.moveToLast())			// push to bottom
			{
				for(int i=0; i< t; i++)
					  {
						  result=result+c.getString(i)+":::";
					  }
				result=result+"///";
			}
			while (c.moveToPrevious()) 
			{
				for(int i=0; i< t; i++)
				  {
					  result=result+c.getString(i)+":::";
				  }
				result=result+"///";
			}
			c.close();
			return result;
		}
		catch(SQLException e) {if (c != null) c.close(); return "Error in query";}
		
	}
	public String query_table_for_export(SQLiteDatabase db)
	{
		String result="";
		Cursor c = null;
		try
		{
			c = db.rawQuery(table_sql,null); 	
			int t = c.getColumnCount();
			for(int i=0; i< t; i++)
				  {
					  result=result+c.getColumnName(i)+"/";
				  }
			result=result+"\n";			// Unique separator between row !!!!
			if (c.moveToLast())			// push to bottom!!!!
			{
				for(int i=0; i< t; i++)
					  {
						  result=result+c.getString(i)+"/";
					  }
				result=result+"\n";			// Unique separator between row !!!!
			}
			while (c.moveToPrevious()) 
			{
				for(int i=0; i< t; i++)
				  {
					  result=result+c.getString(i)+"/";
				  }
				result=result+"\n";			// Unique separator between row !!!!
			}
			c.close();
			return result;
		}
		catch(SQLException e) {if (c != null) c.close(); return "Error in query";}
		
	}
	
	public String exec_sql(SQLiteDatabase db)
	{
		try
		{
			// execSQL returns nothing, so success is reported only by the fixed text.
			db.execSQL(table_sql);
			return "Action Done";	
		}
		catch(SQLException e) {return "Error in action execution";}
		
	}
}
