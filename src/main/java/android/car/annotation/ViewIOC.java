/*
 * Marks a field for ViewIOCHelper to fill at runtime with the view of the given id, filtered by
 * group and optionally wired to listeners.
 */
package android.car.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ViewIOC {
	int id() ;
	int group() default 0x00 ;
	boolean click() default false ; // 是否注册点击事件
	boolean longClick() default false ; // 是否注册长按点击事件
	boolean touch() default false ; // 是否注册touch 事件
}
