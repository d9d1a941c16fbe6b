/*
 * Wraps one named private SharedPreferences file with a single Editor created up front. The put
 * and clear calls only stage changes on that editor until commit writes them. The get methods read
 * the committed file, so staged values are not visible before commit.
 */
package jp.torrario.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;

public class PreferenceEditManager {
    private SharedPreferences _pref;
    private Editor _editor;
     
    public PreferenceEditManager(String name, Context context) {
        _pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        _editor = _pref.edit();
    }

    /**
     * Returns the shared editor so calls can be chained, but the changes still need commit.
     */
    public Editor putString (String key, String value) {
    
        return _editor.putString(key, value);
    }   
    /**
     * Boxed parameters are unboxed on the call, so a null Boolean, Float or Long throws
     * NullPointerException.
     */
    public Editor putBoolean (String key, Boolean value) {
    
        return _editor.putBoolean(key, value);
    }
    public Editor putFloat (String key, Float value) {
    
        return _editor.putFloat(key, value);
    }   
    public Editor putInt (String key, int value) {
    
        return _editor.putInt(key, value);
    }    
    public Editor putLong (String key, Long value) {
    
        return _editor.putLong(key, value);
    }      

    public Map<String, ?> getAll(){
        return _pref.getAll();
    }   
    public String getString(String key) {
        
        return getString(key, null);
    }
    public String getString(String key, String defValue) {
        
        return _pref.getString(key, defValue);
    }
    public Boolean getBoolean(String key) {
        
        // Defaults are false here, NaN for floats, 0 for int and long, and null for strings; a key
        // stored with another type throws ClassCastException.
        return getBoolean(key, false);
    }
    public Boolean getBoolean(String key, Boolean defValue) {
        
        return _pref.getBoolean(key, defValue);
    }
    public Float getFloat(String key) {
        
        return getFloat(key, Float.NaN);
    }
    public Float getFloat(String key, Float defValue) {
        
        return _pref.getFloat(key, defValue);
    }
    public int getInt(String key) {
        
        return getInt(key, 0);
    }
    public int getInt(String key, int defValue) {
        
        return _pref.getInt(key, defValue);
    }
    public Long getLong(String key) {
        
        return getLong(key, 0L);
    }
    public Long getLong(String key, Long defValue) {
        
        return _pref.getLong(key, defValue);
    }
    public Editor clear() {
    
        // On commit, a staged clear is applied before the staged puts, whatever order they were
        // called in.
        return _editor.clear();
    }
    public Boolean commit() {
       
        // Writes synchronously and returns true if the new values reached storage.
        return _editor.commit();
    }
    
}
