/*
 * Hooks into layout inflation to put translated text on TextView, Button and Switch widgets. For
 * TextView and Button, the android:tag attribute serves as the translation key: the widget is
 * built by reflection and its text set to the translation. With no tag, null is returned and the
 * inflater creates the view itself. For a Switch, the on and off labels are always translated.
 * Constructors found by reflection are cached in a static map keyed by widget name.
 */
package adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.mivalin.nemofive.NemoApplication;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public final class NemoLayoutFactory implements LayoutInflater.Factory {

	/**
	 * Shared by all instances, so each widget class name is resolved by reflection once and the
	 * constructor reused afterwards.
	 */
	private final static HashMap<String, Constructor> sConstructorMap = new HashMap<String, Constructor>();

	private final static Class[] mConstructorSignature = new Class[] {Context.class, AttributeSet.class};

	/**
	 * Argument array reused for every call: slot 0 is fixed to this factory's context, and slot 1
	 * is overwritten with the attributes on each CreateView call.
	 */
	private final Object[] mConstructorArgs = new Object[2];

	private final Context mContext;

	public NemoLayoutFactory(Context context) {
		this.mContext = context;
		mConstructorArgs[0] = mContext;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		
		// Tag attribute from the Android namespace; for TextView and Button it holds the
		// translation key.
		String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");

		try {
			switch(name) {
				case "TextView":
					if(text != null) {
						text = getTagTranslation(text);
						TextView tv = (TextView) CreateView(name, "android.widget.", attrs);
						tv.setText(text);
						return tv;
					}
					break;
				case "Button":
					if(text != null) {
						text = getTagTranslation(text);
						Button btn = (Button) CreateView(name, "android.widget.", attrs);
						btn.setText(text);
						return btn;
					}
					break;
				case "Switch":
					Switch sw = (Switch) CreateView(name, "android.widget.", attrs);
					if (sw.getTextOn() != null) {
						sw.setTextOn(getTagTranslation((String) sw.getTextOn()));
					}
					if (sw.getTextOff() != null) {
						sw.setTextOff(getTagTranslation((String) sw.getTextOff()));
					}
					return sw;
			}
		}
		catch(Exception e) {
			// Any failure, such as an "@" key that is not a number, is printed and falls through
			// to return null, which leaves creation to the inflater.
			e.printStackTrace();
		}
		return null;
	}

	private String getTagTranslation(String text) {
		// An "@" followed by a number, such as "@42", looks up translation id 42 with the context;
		// any other tag is looked up as a text key.
		if(text.startsWith("@")) {
			int textid = Integer.parseInt(text.substring(1));
			return NemoApplication.getTranslations().getTranslation(mContext, textid);
		}
		return NemoApplication.getTranslations().getTranslation(text);
	}

	private View CreateView(String name, String prefix, AttributeSet attrs) throws ClassNotFoundException, InflateException {
		Constructor constructor = sConstructorMap.get(name);
		String fullName = (prefix != null) ? (prefix + name) : name;

		try {
			if (constructor == null) {
				// Class not found in the cache, see if it's real, and try to add it

				Class clazz = mContext.getClassLoader().loadClass(fullName);
				constructor = clazz.getConstructor(mConstructorSignature);
				sConstructorMap.put(name, constructor);
			}
			Object [] args = mConstructorArgs;
			args[1] = attrs;
			// Each view is built with mContext, not the context passed to onCreateView.
			return (View)constructor.newInstance(args);
		} catch (NoSuchMethodException e) {
			throw new InflateException(attrs.getPositionDescription() + ": Error inflating class " + fullName, e);
		} catch (ClassNotFoundException e) {
			// loadClass failures are propagated to the caller
			throw e;
		} catch (Exception e) {
			throw new InflateException(attrs.getPositionDescription() + ": Error inflating class " + (constructor == null ? "<unknown>" : constructor.getClass().getName()), e);
		}
	}

}
