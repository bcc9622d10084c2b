package com.nordanix.android.magnet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * String-keyed map where each key holds one typed value. Any put replaces the whole entry, so a
 * key that held an int loses it when a string is put. Keys must be non-null, since Hashtable
 * throws NullPointerException for a null key on get and put.
 */
public class MixedHash
{
	/**
	 * Special "bogus" int that is returned for the nonexistent keys.
	 */
	public static final int BOGUS_INT = Integer.MIN_VALUE;
	private Hashtable<String, MixedHashContents> m_trueHash = new Hashtable<String, MixedHashContents>();
	/**
	 * Holds one value. Only the field set by the matching put differs from its default, and that
	 * is how the is* checks tell the type.
	 */
	private static class MixedHashContents
	{
		private MixedHash m_hash = null;
		private Vector<MixedHash> m_hashVector = null;
		/**
		 * BOGUS_INT also marks "no int stored". After putInt(key, Integer.MIN_VALUE), isInteger
		 * returns false and getInt cannot be told apart from a missing key.
		 */
		private int m_int = BOGUS_INT;
		private String m_string = null;
		private boolean m_boolean = false;
		/**
		 * Needed because m_boolean defaults to false, which is also a value a caller can store.
		 */
		private boolean m_booleanHasBeenSet = false;
	}
	
	/**
	 * Remove all of the entries in this hash.
	 */
	public void clear()
	{
		m_trueHash.clear();
	}
	
	/**
	 * Return the value of the boolean with the given key.  If the key in question does not exist
	 * in the hash, then return <code>false</code>.  The way to distinguish whether the key exists
	 * or not is to call the <code>isBoolean</code> method.
	 * @param key the key in question
	 * @return the value of the boolean with the given key
	 * @see isBoolean
	 */
	public boolean getBoolean(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		// Also returns false when the key holds a value of another type.
		return contents == null ? false : contents.m_boolean;
	}
	/**
	 * Return the value of the integer with the given key.  If the key in question does not exist in
	 * the hash, then return the special value BOGUS_INT.
	 * @param key the key in question
	 * @return the value of the integer with the given key
	 */
	public int getInt(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		// Also returns BOGUS_INT when the key holds a value of another type.
		return contents == null ? BOGUS_INT : contents.m_int;
	}
	/**
	 * Return a vector containing all of the keys in this part of the hash.  The returned object will contain zero
	 * (nonnull) elements if there are no keys in the hash.
	 * @return the hash table of keys, as a vector
	 */
	public Vector<String> getKeysAsStringVector()
	{
		// The returned vector is a copy of the keys: later puts and clears do not change it. Its
		// order follows Hashtable enumeration, not insertion.
		final Vector<String> vect = new Vector<String> ();
		final Enumeration<String> enumeration = m_trueHash.keys();
		while(enumeration.hasMoreElements())
		{
			vect.addElement(enumeration.nextElement());
		}
		return vect;
	}
	/**
	 * Return the mixed hash object with the given key.  If the key does not exist 
	 * in the object, the return <code>null</code>
	 * @param key the key in question
	 * @return the mixed hash object with the given key
	 * @see isMixedHash
	 */
	public MixedHash getMixedHash(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		// Returns the stored object itself, so changes to it show up inside this hash.
		return contents == null ? null : contents.m_hash;
	}
	/**
	 * Return the mixed hash vector with the given key.  If the key does not exist
	 * in the object, then return <code>null</code>
	 * @param key the key in question
	 * @return the mixed hash vector with the given key.
	 */
	public Vector<MixedHash> getMixedHashVector(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		return contents == null ? null : contents.m_hashVector;
	}
	/**
	 * Return the string with the given key.  If the key does not exist
	 * in the object, then return null
	 * @param key the key in question
	 * @return the string with the given key
	 */
	public String getString(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		return contents == null ? null : contents.m_string;
	}
	/**
	 * Is the key in question associated with some kind of Boolean value in the hash?
	 * @param key the key in question
	 * @return true if it is a Boolean
	 */
	public boolean isBoolean(String key)
	{
		final MixedHashContents contents = m_trueHash.get(key);
		return contents == null ? false : contents.m_booleanHasBeenSet;
	}
	/**
	 * Is the key in question associated with some kind of integer value in the hash?
	 * @param key the key in question
	 * @return true if it is an integer
	 */
	public boolean isInteger(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		return contents == null ? false : contents.m_int != BOGUS_INT;
	}
	/**
	 * Is the key in question associated with some kind of mixed hash in the hash?
	 * @param key the key in question
	 * @return true if it is a mixed hash
	 */
	public boolean isMixedHash(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		return contents == null ? false : contents.m_hash != null;
	}
	/**
	 * Is the key in question associated with any string in the hash?
	 * @param key the key in question
	 * @return true if it is associated with a string
	 */
	public boolean isString(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		return contents == null ? false : contents.m_string != null;
	}
	/**
	 * Is the key in question associated with some kind of vector of mixed hashes?
	 * @param key the key in question
	 * @return true if it is associated with a vector of mixed hashes
	 */
	public boolean isVector(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		return contents == null ? false : contents.m_hashVector != null;
	}
	/**
	 * Associate a particular boolean with the key in question.
	 * @param key the key
	 * @param value the value
	 */
	public void putBoolean(String key, boolean value)
	{
		MixedHashContents contents = new MixedHashContents();
		contents.m_boolean = value;
		contents.m_booleanHasBeenSet = true;
		m_trueHash.put(key, contents);
	}
	/**
	 * Associate a particular integer with the key in question.
	 * @param key the key
	 * @param value the value
	 */
	public void putInt(String key, int value)
	{
		MixedHashContents contents = new MixedHashContents();
		contents.m_int = value;
		m_trueHash.put(key, contents);
	}
	/**
	 * Associate a particular mixed hash value with the key in question
	 * @param key the key
	 * @param value the value
	 */
	public void putMixedHash(String key, MixedHash value)
	{
		MixedHashContents contents = new MixedHashContents();
		// Stored by reference. Putting null keeps the key in size() and the key list, but
		// isMixedHash then returns false.
		contents.m_hash = value;
		m_trueHash.put(key, contents);
	}
	/**
	 * Associate a particular mixed hash vector with the key in question
	 * @param key the key
	 * @param value the value
	 */
	public void putMixedHashVector(String key, Vector<MixedHash> value)
	{
		MixedHashContents contents = new MixedHashContents();
		contents.m_hashVector = value;
		m_trueHash.put(key, contents);
	}
	/**
	 * Associate a particular string with the key in question
	 * @param key the key
	 * @param value the value
	 */
	public void putString(String key, String value)
	{
		MixedHashContents contents = new MixedHashContents();
		// Putting a null string keeps the key counted by size(), but isString returns false for
		// it.
		contents.m_string = value;
		m_trueHash.put(key, contents);
	}
	/**
	 * Return the number of elements in the hash.
	 * @return the number of elements
	 */
	public int size()
	{
		return m_trueHash.size();
	}
}
