/*
 * LinkedHashMap with string keys that lowercases keys with Locale.US on put, get, containsKey and
 * remove. Name and NAME therefore reach one entry, insertion order is kept, and stored keys are
 * lowercase.
 */
package businessobjects;

import java.util.LinkedHashMap;
import java.util.Locale;

public class LinkedCaseInsensitiveMap<V> extends LinkedHashMap<String, V> {

	private static final long serialVersionUID = -3405195618868937874L;

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(((String) key).toLowerCase(Locale.US));
	}

	@Override
	public V put(String key, V value) {
		return super.put(key.toLowerCase(Locale.US), value);
	}

	@Override
	public V remove(Object key) {
		return super.remove(((String) key).toLowerCase(Locale.US));
	}

	@Override
	public V get(Object key) {
		return super.get(((String) key).toLowerCase(Locale.US));
	}

}
