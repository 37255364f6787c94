// Stand-in for the host platform (not part of this plug-in): marks a bean property shown in the
// host's property editors.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    String name() default "";

    String description() default "";

    int order() default Integer.MAX_VALUE;

    boolean optional() default false;

    boolean required() default false;

    boolean password() default false;

    String features() default "";

    String requiredFeatures() default "";

    String hideExpr() default "";

    Class<? extends IPropertyValueListProvider> listProvider() default IPropertyValueListProvider.class;
}
