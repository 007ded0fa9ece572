/*
 * Injects views into annotated fields by reflection. Each overload resolves a root view, using an
 * activity's decor view when given an Activity, and passes it to the six-argument apply. That
 * method finds each ViewIOC field of the matching group, looks up its view under the root, checks
 * the type, assigns the view and attaches the requested listeners.
 */
package android.car.annotation;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class ViewIOCHelper {
	final static String TAG = ViewIOCHelper.class.getSimpleName() ;
	
	public static void apply(Object obj, View root) {
		apply(obj, root, 0);
	}
	
	public static void apply(Object obj, Activity root) {
		apply(obj, root.getWindow().getDecorView(), 0);
	}
	
	public static void apply(Object obj, Activity root, int group,
			View.OnClickListener click, View.OnLongClickListener longClick, View.OnTouchListener touch) {
		apply(obj, root.getWindow().getDecorView(), group, click, longClick, touch);
	}

	public static void apply(Object obj, View rootView, int group) {
		apply(obj, rootView, group, null, null, null);
	}
	
	/**
	 * Only fields declared directly on obj's own class are scanned, not inherited ones. A missing
	 * view or a wrong field type is logged and skipped, so the remaining fields still bind.
	 */
	public static void apply(Object obj, View rootView, int group, 
			View.OnClickListener click, View.OnLongClickListener longClick, View.OnTouchListener touch) {
		if (obj == null) {
			throw new IllegalArgumentException("obj is null!");
		}
		
		if (rootView == null) {
			throw new IllegalArgumentException("rootView is null!");
		}
		
		Class<?> clazz = obj.getClass();
		Field[] fields = clazz.getDeclaredFields();
		if (fields == null ) {
			return;
		}
		
		for (Field f : fields) {
			Annotation annotation = f.getAnnotation(ViewIOC.class);
			if (annotation != null) {
				ViewIOC iocA = (ViewIOC)annotation;
				
				int id = iocA.id();
				// Fields whose group differs are skipped, so with group 0 only fields left at the
				// default group bind.
				if (iocA.group() != group) {
					continue;
				}
				
				View v = rootView.findViewById(id);
				if (v == null) {
					Log.e(TAG, "IOC Apply:" + f.getName() + " not find view!");
					continue;
				}
				
				Class<?> fT = f.getType();
				if (!fT.isInstance(v)) {
					Log.e(TAG, "IOC Apply:" + f.getName() + " type can not cast!");
					continue;
				}
				
				if (!f.isAccessible()) {
					f.setAccessible(true);
				}
				
				try {
					f.set(obj, v);
					// A listener is attached only when the annotation asks for it and a non-null
					// listener was passed; the shorter overloads pass none.
					if (iocA.click() && click != null) {
						v.setOnClickListener(click);
					}
					
					if (iocA.longClick() && longClick != null) {
						v.setOnLongClickListener(longClick);
					}
					
					if (iocA.touch() && touch != null) {
						v.setOnTouchListener(touch);
					}
					
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}				
			}
		}
	}
}
