package com.PrileTo.ChainReaction;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.List;

/**
 * Header-based settings screen. The headers come from preference_headers, and the per-player
 * fragments below supply the individual screens.
 */
public class PrefFrags extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle("Chain Reaction Preferences");
	}
	
	 @Override
	 public void onBuildHeaders(List<Header> target) 
	 {
		 // Rebuilds the header list from XML each time the framework asks for it.
		 loadHeadersFromResource(R.xml.preference_headers, target);	 }

	 @Override
	 protected boolean isValidFragment(String fragmentName) {
	       return true;
	 }
	 /**
	  * P1Prefs to P8Prefs differ only in their XML resource, p1prefs to p8prefs. Adding a player
	  * means adding another class and its XML file. The warning suppression covers the deprecated
	  * PreferenceFragment API.
	  */
	 @SuppressWarnings("deprecation")
	public static class P1Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p1prefs);
	        }
	 }
	 @SuppressWarnings("deprecation")
	public static class P2Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p2prefs);
	        }
	 }
	 @SuppressWarnings("deprecation")
	public static class P3Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p3prefs);
	        }
	 }
	 @SuppressWarnings("deprecation")
	public static class P4Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p4prefs);
	        }
	 }
	 @SuppressWarnings("deprecation")
	public static class P5Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p5prefs);
	        }
	 }
	 @SuppressWarnings("deprecation")
	public static class P6Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p6prefs);
	        }
	 }
	 @SuppressWarnings("deprecation")
	public static class P7Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p7prefs);
	        }
	 }
	 @SuppressWarnings("deprecation")
	public static class P8Prefs extends PreferenceFragment 
	 {
	        @Override
	        public void onCreate(Bundle savedInstanceState) 
	        {
	            super.onCreate(savedInstanceState);
	          //Create the preferences from the XML preferences document
		  		addPreferencesFromResource(R.xml.p8prefs);
	        }
	 }
}
