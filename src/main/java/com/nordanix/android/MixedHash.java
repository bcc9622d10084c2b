/*
 * Stores values under string keys, where each key holds exactly one kind of value: an int, a
 * string, a nested MixedHash, or a vector of MixedHash. Every put replaces the whole entry, so
 * storing a string under a key that held an int erases the int. Getters return BOGUS_INT or null
 * for missing keys and for values of a different kind, and the is* methods test the same
 * condition.
 */
package com.nordanix.android;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MixedHash
{
	// Marks an int value that was never set.
	public static final int	BOGUS_INT = 0x80000000;
	
	/**
	 * Each entry uses one of these fields; the others keep their defaults, which is how the is*
	 * checks tell the kinds apart.
	 */
	static private class MixedHashContents {
		private String		m_string = null;
		private int			m_int = BOGUS_INT;
		private MixedHash		m_hash = null;
		private Vector<MixedHash>	m_hashVector = null;
	}

	/**
	 * Each instance gets its own table, despite the field's static-style prefix.
	 */
	public MixedHash()
	{
		sm_trueHash = new Hashtable<String, MixedHashContents>();
	}
	
    public int getInt(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	return contents == null ? BOGUS_INT : contents.m_int;
    }
    
    /**
     * Returns a new vector of the current keys, in the Hashtable's enumeration order, which has no
     * defined sequence.
     */
    public Vector<String>	getKeysAsStringVector()
    {
    	Vector<String>	vec = new Vector<String>();
    	for (Enumeration e = sm_trueHash.keys(); e.hasMoreElements();) {
    		vec.addElement((String)e.nextElement());
    	}
    	return vec;
    }
    
    public MixedHash	getMixedHash(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	return contents == null ? null : contents.m_hash;
    }

    public Vector<MixedHash>	getMixedHashVector(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	return contents == null ? null : contents.m_hashVector;
    }

    public String getString(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	return contents == null ? null : contents.m_string;
    }
 
    public boolean isInteger(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	// An int stored as BOGUS_INT is indistinguishable from no int, so isInteger returns false
    	// for it.
    	return contents != null && contents.m_int != BOGUS_INT;
    }
    
    public boolean isMixedHash(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	return contents != null && contents.m_hash != null;
    }

    public boolean isString(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	// putString with a null value still creates an entry, but isString then reports false.
    	return contents != null && contents.m_string != null;
    }

    public boolean isVector(String key)
    {
    	MixedHashContents	contents = sm_trueHash.get(key);
    	return contents != null && contents.m_hashVector != null;
    }

	public void putInt(String key, int value)
	{
		MixedHashContents	contents = null;
		contents = new MixedHashContents();
		contents.m_int = value;
		// Hashtable rejects a null key with NullPointerException, and the same holds for every
		// put.
		sm_trueHash.put(key, contents);
	}
	
	public void putMixedHash(String key, MixedHash hash)
	{
		MixedHashContents	contents = null;
		contents = new MixedHashContents();
		contents.m_hash = hash;
		sm_trueHash.put(key, contents);		
	}

	public void putMixedHashVector(String key, Vector<MixedHash> vector)
	{
		MixedHashContents	contents = null;
		contents = new MixedHashContents();
		contents.m_hashVector = vector;
		sm_trueHash.put(key, contents);		
	}
	
	public void putString(String key, String value)
	{
		MixedHashContents	contents = null;
		contents = new MixedHashContents();
		contents.m_string = value;
		sm_trueHash.put(key, contents);
	}
	
	private Hashtable<String, MixedHashContents> sm_trueHash = null;
}
