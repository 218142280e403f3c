/*
 * Copies the text of a few known XML elements into the app's default SharedPreferences while a SAX
 * parser walks a document, one committed edit per element. startElement resets a shared text
 * buffer, characters appends to it, and endElement reads it and writes it under a key chosen by
 * the element's local name; elements with other names are ignored.
 */
package com.calmedex.newapp.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHandler extends DefaultHandler {
	/**
	 * Used only to reach the default preferences each time an element ends.
	 */
	Context mContext;
	
	public SAXHandler(Context context){
		super();
		mContext=context;
	}
	
	/**
	 * Compared against the local name in endElement; note that TAG_NUMBER matches the element
	 * "adnumber".
	 */
	public final static String TAG_TITLE ="title";
	public final static String TAG_TEXT ="text";
	public final static String TAG_LINK ="link";
	public final static String TAG_TIMES ="times";
	public final static String TAG_DELAY ="delay";
	public final static String TAG_NUMBER ="adnumber";
	
	/**
	 * Holds the text seen since the most recent start tag, so only leaf elements end with just
	 * their own text.
	 */
	StringBuilder tagContentBuilder = new StringBuilder();
	
	   public void startElement(String uri, String localName, String qName, 
	 		       Attributes attributes) throws SAXException {        
	 		       super.startElement(uri, localName, qName, attributes);
	 		       // A fresh builder per start tag keeps the previous element's text out of this
	 		       // one.
	 		       tagContentBuilder = new StringBuilder();
	 		  }
	 
	 		  public void characters(char ch[], int start, int length) 
	 		       throws SAXException {
	 		       super.characters(ch, start, length);
	 		       // The parser may deliver one element's text in several chunks, so chunks are
	 		       // appended rather than replacing each other.
	 		       tagContentBuilder.append(ch, start, length);
	 		  }
	 
	 		  public void endElement(String uri, String localName, String qName) 
	 		       throws SAXException {
	 		       super.endElement(uri, localName, qName);
	 		       // Store each tag's text content in the default preferences
	 		    SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(mContext);
	 		   // The numeric branches parse the raw text, so text like " 3" or "abc" makes
	 		   // parseInt or parseLong throw NumberFormatException, which leaves endElement and
	 		   // ends the parse.
	 		   if (localName.equals(TAG_TITLE)) 
	 		       {   sp.edit().putString("newapp_title", tagContentBuilder.toString()).commit();
	 		           
	 		       }
	 		       else if (localName.equals(TAG_TEXT)) 
	 		       {   sp.edit().putString("newapp_text", tagContentBuilder.toString()).commit();
	 		           
	 		       }
	 		       else if (localName.equals(TAG_LINK)) 
	 		       {   sp.edit().putString("newapp_link", tagContentBuilder.toString()).commit();
	 		           
	 		       }
	 		       else if (localName.equals(TAG_TIMES)) 
	 		       {   sp.edit().putInt("newapp_times", Integer.parseInt(tagContentBuilder.toString())).commit();
	 		           
	 		       }
	 		       else if (localName.equals(TAG_DELAY)) 
	 		       {   sp.edit().putLong("newapp_delay", Long.parseLong(tagContentBuilder.toString())).commit();
	 		           
	 		       }
	 		       else if (localName.equals(TAG_NUMBER)) 
	 		       {  if (Integer.parseInt(tagContentBuilder.toString())==0)  
	 		           {   sp.edit().putBoolean("disable_newapp", true).commit();
	 		           }
	 		           else if (sp.getInt("newapp_number", -1)<Integer.parseInt(tagContentBuilder.toString()))
	 		           {  sp.edit().putInt("newapp_number", Integer.parseInt(tagContentBuilder.toString())).commit();
	 		              // Reached only for a non-zero number greater than the stored one, which
	 		              // defaults to -1: stored 3 and incoming 5 saves 5 and clears
	 		              // disable_newapp, while incoming 5 again or 2 changes neither key; an
	 		              // incoming 0 instead sets disable_newapp to true and keeps the stored
	 		              // number.
	 		              sp.edit().putBoolean("disable_newapp", false).commit();
	 		           
	 		           }
	 		           
	 		           
	 		       }
	 
	 	
	 		  }
}
