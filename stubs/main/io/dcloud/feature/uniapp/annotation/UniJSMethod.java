// 替身：uni-app 插件 SDK（任何仓库都不提供）。标出宿主 JS 可调用的模块方法。
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** 宿主是否在主线程调用该方法。 */
    boolean uiThread() default true;
}
