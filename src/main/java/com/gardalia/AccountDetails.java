package com.gardalia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Wraps one account's stored field values together with the service the account belongs to.
 */
public class AccountDetails {
	
	// member variables
	private String accountName;
	// <field_id, <field_name, value>>
	private LinkedHashMap<Integer, HashMap<String,String>> accountDetails;
	private AccountsDb accountsDb;
	private CloudServiceDb csDb;
	private String serviceApiId;
	private Context context;
	
	/**
	 * When acct is null, serviceApiId stays null until setServiceId is called, and field loading
	 * depends on it.
	 */
	@SuppressLint("UseSparseArrays") public AccountDetails(Context ctx, String acct)
	{
		context = ctx;
		accountName = acct;
		
		accountsDb = new AccountsDb(((ZenvaRa)context.getApplicationContext()).getDbHelper());
		csDb = new CloudServiceDb(((ZenvaRa)context.getApplicationContext()).getDbHelper());
		// creating a new account doesn't have an account name yet
		if(accountName != null)
		{
			// get this account's service
			serviceApiId = csDb.getServiceId(accountName);
		}
		// Keyed by field id, with each value a one-entry map of field name to value; insertion
		// order is kept for display.
		accountDetails = new LinkedHashMap<Integer, HashMap<String,String>>();
	}
	
	public void saveAccount(boolean new_account)
	{
		if(new_account)
		{
			accountsDb.createAccount(this);			
			
		}
		else
		{
			// update this account
			// call the db update using the current field values
			accountsDb.updateAccount(this);						
		}
		
	}
	
	public boolean accountExists()
	{
		return accountsDb.accountExists(accountName);
	}
	
	public LinkedHashMap<Integer, HashMap<String,String>> getFields()
	{
		// if there are no account details, try populating them again
		if(accountDetails.isEmpty())
		{
			loadAccountFields();
		}
		
		return accountDetails;
	}
	
	public String getServiceId()
	{
		return serviceApiId;
	}

	public String getAccountName() {
		return accountName;
	}
	
	
	// setter methods
	
	public void setFields(LinkedHashMap<Integer,HashMap<String,String>> account_details)
	{
		accountDetails = account_details;
	}
	
	public void setAccountName(String name)
	{
		accountName = name;
	}
	
	public void setServiceId(String id)
	{
		serviceApiId = id;
	}
	
	
	/**
	 * Entries are added to the map without clearing it first. A new map is made per row, so no two
	 * ids share one.
	 */
	private void loadAccountFields()
	{
		HashMap<String,String> value_map = new HashMap<String,String>();
		
		Cursor acctFields = accountsDb.getAccountInfo(accountName == null ? "" : accountName);		
		
		// if there are no existing field values, pull the field names from the 
		// service's login fields and use a blank value
		if(acctFields.getCount() == 0)
		{
			// With no saved values, the service's login fields are used with blank values, keyed
			// by the login field's _id.
			Cursor csFields  = csDb.getLoginFields(serviceApiId);
			while(csFields.moveToNext())
			{
				value_map = new HashMap<String, String>();
				int id = csFields.getInt(csFields.getColumnIndexOrThrow("_id"));
				String key = csFields.getString(csFields.getColumnIndexOrThrow("field_name"));
				value_map.put(key, "");
				
				accountDetails.put(id, value_map);
			}
			csFields.close();
		}
		else
		{
			// there are field values
			while(acctFields.moveToNext())
			{
				value_map = new HashMap<String, String>();
				int id = acctFields.getInt(acctFields.getColumnIndexOrThrow("field_id"));
				String key = acctFields.getString(acctFields.getColumnIndexOrThrow("field_name"));
				String val = acctFields.getString(acctFields.getColumnIndexOrThrow("field_value"));
				value_map.put(key,val);											
				
				accountDetails.put(id, value_map);
			}	
			acctFields.close();
		}
	}
	

	
}
