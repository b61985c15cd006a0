/*
 * Keeps integer counts grouped first by a string key and then by an int key, and converts them to
 * and from nested JSON objects. Callers add to counts with increment, read them through
 * getCounter, and the inner IntCounter sums or reads single entries. Parsing drops int keys below
 * a monthCount threshold. Serializing skips empty counters, so a parse after toJson yields only
 * counters that have entries at or above the threshold.
 */
package com.torrobex.sdk.model;

import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.Logger;

public class CounterMap {
    /**
     * Holds int-to-int counts in a SparseIntArray. A missing key reads as 0, and keyAt and valueAt
     * walk the keys in ascending order.
     */
    public static class IntCounter {
        private SparseIntArray counts = null;
        
        /**
         * Every JSON key must parse as an int, and each value must be readable as an int. One bad
         * key or value throws, and the whole counter becomes null. Example: with monthCount 5 and
         * keys "3", "5" and "7", only 5 and 7 are kept.
         */
        public static IntCounter parse(JSONObject raw, int monthCount) {
            IntCounter counter = null;
            
            try {
                counter = new IntCounter();
                Iterator<?> it = raw.keys();
                while(it.hasNext()) {
                    String key = (String)it.next();
                    int date = Integer.parseInt(key);
                    if(date >= monthCount) {
                        counter.counts.put(date, raw.getInt(key));
                    }
                }
            } catch (Exception ex) {
                if(SdkSettings.isDevelop) {
                    Logger.error(ex);
                }
                counter = null;
            }
            return counter;
        }
        
        /**
         * Returns null for a missing or empty counter. CounterMap.toJson relies on this to leave
         * such counters out.
         */
        public static JSONObject toJson(IntCounter data) {
            JSONObject json = null;
            
            if(data == null || data.counts == null || data.counts.size() == 0) {
                return null;
            }
            
            try {
                json = new JSONObject();
                for(int i = 0; i < data.counts.size(); ++i) {
                    int key = data.counts.keyAt(i);
                    int val = data.counts.valueAt(i);
                    json.put(String.valueOf(key), val);
                }
            } catch (Exception ex) {
                if(SdkSettings.isDevelop) {
                    Logger.error(ex);
                }
                json = null;
            }
            return json;
        }
        
        public IntCounter() {
            counts = new SparseIntArray();
        }
        
        /**
         * Missing keys read as 0, so the first add stores count as it is. For example, add(7, 2)
         * followed by add(7, 3) leaves 5 under key 7.
         */
        public void add(int date, int count) {
            int origCount = counts.get(date);
            counts.put(date, origCount + count);
        }
        
        public int get(int date) {
            return counts.get(date);
        }

        /**
         * Sums every stored value. An empty counter gives 0.
         */
        public int total() {
            int count = 0;
            
            if(counts == null) {
                return count;
            }
            
            for(int i = 0; i < counts.size(); ++i) {
                count += counts.valueAt(i);
            }
            return count;
        }
        
        @Override
        public String toString() {
            if(counts == null) {
                return "";
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for(int i = 0; i < counts.size(); ++i) {
                int key = counts.keyAt(i);
                int val = counts.valueAt(i);
                sb.append(String.format("{%d : %d}", key, val));
            }
            sb.append("]");
            
            return sb.toString();
        }
    }
    
    /**
     * Maps each string key to its counter. The constructor creates the map, and no shown code sets
     * it to null.
     */
    private Map<String, IntCounter> counters = null;
    
    /**
     * A nested counter that fails its own parse is skipped. A value that is not a JSON object
     * makes getJSONObject throw instead, and the entire map becomes null.
     */
    public static CounterMap parse(JSONObject raw, int monthCount) {
        CounterMap map = null;
        
        try {
            map = new CounterMap();
            Iterator<?> it = raw.keys();
            while(it.hasNext()) {
                String key = (String)it.next();
                IntCounter counter = IntCounter.parse(raw.getJSONObject(key), monthCount);
                if(counter != null) {
                    map.counters.put(key, counter);
                }
            }
        }  catch (Exception ex) {
            if(SdkSettings.isDevelop) {
                Logger.error(ex);
            }
            map = null;
        }
        return map;
    }
    
    /**
     * Counters that are null or empty are left out of the result, and any exception during
     * building makes the method return null.
     */
    public static JSONObject toJson(CounterMap data) {
        JSONObject json = null;
        
        if(data == null) {
            return null;
        }
        
        try {
            json = new JSONObject();
            if(data.counters != null) {
                Iterator<String> it = data.counters.keySet().iterator();
                while(it.hasNext()) {
                    String key = it.next();
                    IntCounter counter = data.counters.get(key);
                    if(counter == null) {
                        continue;
                    }
                    
                    JSONObject rawCounter = IntCounter.toJson(counter);
                    if(rawCounter == null) {
                        continue;
                    }
                    json.put(key, rawCounter);
                }
            }
        } catch (Exception ex) {
            if(SdkSettings.isDevelop) {
                Logger.error(ex);
            }
            json = null;
        }
        return json;
    }
    
    public CounterMap() {
        counters = new HashMap<String, IntCounter>();
    }
    
    public Set<String> getKeys() {
        return counters == null ? null : counters.keySet();
    }
    
    public IntCounter getCounter(String key) {
        return counters == null ? null : counters.get(key);
    }
    
    /**
     * Creates the counter for a key the first time it is used, so callers do not need to register
     * keys first.
     */
    public void increment(String key, int date, int count) {
        if(counters == null) {
            return;
        }
        
        if(!counters.containsKey(key)) {
            counters.put(key, new IntCounter());
        }
        counters.get(key).add(date, count);
    }
}
