/*
 * Keeps entries in insertion order in a list plus an index map, and answers lookups by matching
 * the whole input against one compiled alternation of all key patterns. put first removes any
 * entry with the same key text and appends the new one at the end. If the cached pattern text is
 * current, put extends it; remove shifts the indexes of later entries and discards the cached
 * text. The pattern is compiled on the next lookup, so a run of puts costs a single compile.
 */
package oracle.ord.dicom.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map whose keys are regular expressions. get and containsKey match a string against all keys at
 * once; remove, put and keySet use the exact key text. Keys are joined into one alternation such
 * as "(?<g0>k1)|(?<g1>k2)", which is compiled only when needed.
 */
public class RegexMap<V> implements Map<String, V> {

    /**
     * keyMap holds each key's index in pairs. The two must stay in step, because group "g" + i of
     * the compiled pattern maps to pairs.get(i).
     */
    private final LinkedHashMap<String, Integer > keyMap;
    /**
     * Insertion order decides which entry wins: with keys "a.*" then "ab", input "ab" fits both
     * branches, and the earlier one, group g0, is taken.
     */
    private final ArrayList<Map.Entry<String, V>> pairs;
    private final StringBuffer composite_regex_buf = new StringBuffer();
    /**
     * rebuildBuf set means the buffer text no longer fits pairs and must be regenerated;
     * rebuildPattern alone means only a compile is needed. Both start true, so the first lookup
     * builds from scratch.
     */
    private boolean rebuildPattern = true;
    private boolean rebuildBuf = true;
    private Pattern composite_regex = null;

    public RegexMap()
    {
        keyMap = new LinkedHashMap<String, Integer>();
        pairs = new ArrayList<Map.Entry<String, V>>();
    }

    public RegexMap(int i)
    {
        keyMap = new LinkedHashMap<String, Integer>(i);
        pairs = new ArrayList<Map.Entry<String, V>>(i);
    }

    public void clear()
    {
        invalidatePattern(true);
        keyMap.clear();
        pairs.clear();
    }

    public boolean containsKey(Object obj)
    {
        // The argument is matched as input, not looked up as key text: with key "a.*",
        // containsKey("abc") is true although keySet holds only "a.*". A non-String argument
        // throws ClassCastException.
        return getValueForKey((String)obj) != null;
    }

    public boolean containsValue(Object obj)
    {
        for(java.util.Map.Entry entry : pairs)
            if(java.util.Objects.equals(entry.getValue(), obj))
                return true;
        return false;
    }

    public Set<Map.Entry<String, V>> entrySet()
    {
        // A copy, so adding to or removing from the returned set leaves the map unchanged.
        return new LinkedHashSet<Map.Entry<String, V>>(pairs);
    }

    public V get(Object obj)
    {
        return get((String)obj);
    }

    public V get(String key) {
        Map.Entry entry = getValueForKey(key);
        if (entry == null) return null;
        else return (V) entry.getValue();
    }
    public java.util.Map.Entry<String, V> getValueForKey(String key)
    {
        // With no entries there is nothing to build or match, so the lookup ends before any
        // compile.
        if(isEmpty()) return null;
        if(isPatternInvalid()) rebuildPattern();
        Matcher m = composite_regex.matcher(key);
        // matches() needs the whole input to fit one branch; key "ab" does not match input "abc".
        if(!m.matches()) return null;
        int ngroups = pairs.size();
        int i = 0;
        // The first non-null named group is the branch that matched. The groups are named, so
        // capturing groups inside a key do not shift the numbers of later keys.
        do {
            if (i >= ngroups) break;
            if (m.group("g" + i) != null) return pairs.get(i);
            i++;
        } while(true);
        return null;
    }

    public boolean isEmpty()
    {
        return pairs.isEmpty();
    }

    public Set<String> keySet()
    {
        return java.util.Collections.unmodifiableSet(keyMap.keySet());
    }

    public V put(final String key, final V value)
    {
        // Removing first keeps key text unique and moves a re-put key to the end, making it the
        // last branch tried. If the key existed, remove has already cleared the buffer, so the
        // append below is skipped.
        Object obj = remove(key);
        keyMap.put(key, pairs.size());
        pairs.add(new Map.Entry<String, V>() {

            public String getKey()
            {
                return key;
            }

            public V getValue()
            {
                return value;
            }

            public V setValue(V obj)
            {
                throw new UnsupportedOperationException();
            }

            public boolean equals(Object obj)
            {
                if(obj != null && (obj instanceof java.util.Map.Entry))
                {
                    java.util.Map.Entry entry = (java.util.Map.Entry)obj;
                    return getKey().equals(entry.getKey()) && java.util.Objects.equals(getValue(), entry.getValue());
                } else
                {
                    return false;
                }
            }

            public int hashCode()
            {
                return getKey().hashCode() ^ java.util.Objects.hashCode(getValue());
            }
        });
        // Appending is right only while the buffer holds branches 0 to size-2; the third entry,
        // for example, adds "|(?<g2>key)".
        if(isPatternBufferValid())
        {
            appendPattern(key, pairs.size() - 1);
            // false keeps the extended buffer but drops the compiled pattern, so the next lookup
            // compiles from the buffer without regenerating it.
            invalidatePattern(false);
        }
        return (V)obj;
    }

    public void putAll(Map<? extends String, ? extends V> map1)
    {
        for(Map.Entry entry : map1.entrySet())
            put((String)entry.getKey(), (V)entry.getValue());

    }

    public V remove(Object obj)
    {
        return remove((String)obj);
    }

    public V remove(String key)
    {
        if(!keyMap.containsKey(key)) return null;
        int index = keyMap.remove(key).intValue();
        Map.Entry entry = pairs.remove(index);
        // Removing from the list shifts later entries down by one, so their indexes in keyMap are
        // rewritten; removing index 1 of [a,b,c] leaves c at index 1.
        java.util.ListIterator<Map.Entry<String, V>> it = pairs.listIterator(index);
        for(int i = index; it.hasNext(); i++) {
            key = it.next().getKey();
            keyMap.put(key, Integer.valueOf(i));
        }
        // Group numbers have changed, so the whole buffer must be regenerated, not just
        // recompiled.
        invalidatePattern(true);
        return (V)entry.getValue();
    }

    public int size()
    {
        return keyMap.size();
    }

    public Collection<V> values()
    {
        ArrayList<V> arraylist = new ArrayList<V>(pairs.size());
        for(Map.Entry entry : pairs)
            arraylist.add((V)entry.getValue());

        return arraylist;
    }

    private boolean isPatternInvalid()
    {
        return rebuildPattern;
    }

    private boolean isPatternBufferValid()
    {
        return !rebuildBuf;
    }

    private void invalidatePattern(boolean flag)
    {
        rebuildPattern = true;
        // Or-ing keeps an earlier request for a full rebuild; a later call with false cannot
        // cancel it.
        rebuildBuf |= flag;
        composite_regex = null;
        if(flag)
            composite_regex_buf.setLength(0);
    }

    private void rebuildPattern()
    {
        if(rebuildBuf)
        {
            composite_regex_buf.setLength(0);
            for(int i = 0; i < pairs.size(); i++)
                appendPattern(pairs.get(i).getKey(), i);

        }
        // A key that is not valid regex syntax makes this throw PatternSyntaxException here, at
        // lookup, since put never compiles.
        composite_regex = Pattern.compile(composite_regex_buf.toString());
        rebuildPattern = false;
        rebuildBuf = false;
    }

    private void appendPattern(String regex, int index)
    {
        // A bar goes only between branches: the first key gives "(?<g0>a)", the second turns it
        // into "(?<g0>a)|(?<g1>b)".
        String barInsertValue = composite_regex_buf.length() == 0 ? "(?<g" : "|(?<g";
        composite_regex_buf.append(barInsertValue);
        composite_regex_buf.append(index).append('>');
        composite_regex_buf.append(regex);
        composite_regex_buf.append(")");
    }

}
